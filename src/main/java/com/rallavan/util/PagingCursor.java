package com.rallavan.util;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/** Class in charge of loading cursor with paging strategy. */
public class PagingCursor implements Cursor {

	private static final String TAG = PagingCursor.class.getName();

	/**
	 * Rebuilt after every accepted page. Each rebuild is a fresh MergeCursor, so the read position
	 * goes back before the first row, and observers registered on the previous one are not moved
	 * over.
	 */
	private MergeCursor mergedCursor;

	/**
	 * The index is the page number. The list is shared by reference with PagingCursor instances
	 * built from this one.
	 */
	private final List<Cursor> cursors;

	/**
	 * Creates a paging cursor sharing the pages of an existing one and adds a
	 * new page to it.
	 * 
	 * @param oldCursor
	 *            paging cursor whose pages are reused
	 * @param newCursor
	 *            cursor loaded
	 */
	public PagingCursor(PagingCursor oldCursor, Cursor newCursor) {
		// Shares the list rather than copying it, so pages added here also appear in oldCursor's
		// list, while oldCursor's merged view is not rebuilt.
		this.cursors = oldCursor.cursors;
		addCursor(newCursor);
		// addCursor rebuilds only when the page is accepted. This call makes sure mergedCursor is
		// set even when newCursor is null or out of range.
		recreateMergedCursor();
	}

	/**
	 * Creates a paging cursor with the given cursor as first page.
	 * 
	 * @param cursor
	 *            cursor loaded
	 */
	public PagingCursor(Cursor cursor) {
		this.cursors = new ArrayList<Cursor>();
		// The first page goes to index 0 without the page-extra check that addCursor applies.
		cursors.add(cursor);
		recreateMergedCursor();
	}

	/**
	 * Adds a cursor to the merged cursor at the page given in its extras.
	 * 
	 * @param cursor
	 *            cursor loaded
	 */
	public void addCursor(Cursor cursor) {
		if (cursor == null) {
			if (Constants.DO_LOGGING) Log.w(TAG, "Cursor no added because it is null");
			return;
		}
		Bundle extras = cursor.getExtras();
		// Every later page must carry its index as an int under "page" in its extras. A cursor
		// without that key is rejected with an exception rather than dropped.
		if (!extras.containsKey(Constants.PAGE_PARAMETER)) {
			throw new IllegalArgumentException("Cursor must contain extra " + Constants.PAGE_PARAMETER
					+ " key");
		}
		final int page = extras.getInt(Constants.PAGE_PARAMETER);
		// Valid pages run from 0 to the current count: a page equal to the count appends, a lower
		// one replaces. With pages 0 and 1 loaded, page 2 appends, page 1 replaces, and page 3 or
		// -1 is logged and dropped, so the list never has gaps.
		if (page > cursors.size() || page < 0) {
			if (Constants.DO_LOGGING) Log.w(TAG, "Cursor no added to paging cursor, because it is out of bounds. Size is "
					+ cursors.size() + " and page " + page);
		} else {
			if (Constants.DO_LOGGING) Log.w(TAG, "Adding cursor at page " + page);
			if (page == cursors.size()) {
				cursors.add(cursor);
			} else {
				// The replaced cursor is not closed here.
				cursors.set(page, cursor);
			}
			recreateMergedCursor();
		}
	}

	private void recreateMergedCursor() {
		// MergeCursor joins pages in list order, so page n's rows follow page n-1's.
		mergedCursor = new MergeCursor(cursors.toArray(new Cursor[cursors.size()]));
	}

	/* (non-Javadoc)
	 * @see android.database.Cursor#close() */
	@Override
	public void close() {
		// Closing the merge closes every page in it, including pages shared with other
		// PagingCursor instances.
		mergedCursor.close();
	}

	/* (non-Javadoc)
	 * @see android.database.Cursor#copyStringToBuffer(int,
	 * android.database.CharArrayBuffer) */
	@Override
	public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
		mergedCursor.copyStringToBuffer(columnIndex, buffer);
	}

	/* (non-Javadoc)
	 * @see android.database.Cursor#deactivate() */
	@Override
	public void deactivate() {
		mergedCursor.deactivate();
	}

	/* (non-Javadoc)
	 * @see android.database.Cursor#getBlob(int) */
	@Override
	public byte[] getBlob(int columnIndex) {
		return mergedCursor.getBlob(columnIndex);
	}

	/* (non-Javadoc)
	 * @see android.database.Cursor#getColumnCount() */
	@Override
	public int getColumnCount() {
		return mergedCursor.getColumnCount();
	}

	/* (non-Javadoc)
	 * @see android.database.Cursor#getColumnIndex(java.lang.String) */
	@Override
	public int getColumnIndex(String columnName) {
		return mergedCursor.getColumnIndex(columnName);
	}

	/* (non-Javadoc)
	 * @see android.database.Cursor#getColumnIndexOrThrow(java.lang.String) */
	@Override
	public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
		return mergedCursor.getColumnIndexOrThrow(columnName);
	}

	/* (non-Javadoc)
	 * @see android.database.Cursor#getColumnName(int) */
	@Override
	public String getColumnName(int columnIndex) {
		return mergedCursor.getColumnName(columnIndex);
	}

	/* (non-Javadoc)
	 * @see android.database.Cursor#getColumnNames() */
	@Override
	public String[] getColumnNames() {
		return mergedCursor.getColumnNames();
	}

	/* (non-Javadoc)
	 * @see android.database.Cursor#getCount() */
	@Override
	public int getCount() {
		return mergedCursor.getCount();
	}

	/* (non-Javadoc)
	 * @see android.database.Cursor#getDouble(int) */
	@Override
	public double getDouble(int columnIndex) {
		return mergedCursor.getDouble(columnIndex);
	}

	/* (non-Javadoc)
	 * @see android.database.Cursor#getExtras() */
	@Override
	public Bundle getExtras() {
		return mergedCursor.getExtras();
	}

	/* (non-Javadoc)
	 * @see android.database.Cursor#getFloat(int) */
	@Override
	public float getFloat(int columnIndex) {
		return mergedCursor.getFloat(columnIndex);
	}

	/* (non-Javadoc)
	 * @see android.database.Cursor#getInt(int) */
	@Override
	public int getInt(int columnIndex) {
		return mergedCursor.getInt(columnIndex);
	}

	/* (non-Javadoc)
	 * @see android.database.Cursor#getLong(int) */
	@Override
	public long getLong(int columnIndex) {
		return mergedCursor.getLong(columnIndex);
	}

	/* (non-Javadoc)
	 * @see android.database.Cursor#getPosition() */
	@Override
	public int getPosition() {
		return mergedCursor.getPosition();
	}

	/* (non-Javadoc)
	 * @see android.database.Cursor#getShort(int) */
	@Override
	public short getShort(int columnIndex) {
		return mergedCursor.getShort(columnIndex);
	}

	/* (non-Javadoc)
	 * @see android.database.Cursor#getString(int) */
	@Override
	public String getString(int columnIndex) {
		return mergedCursor.getString(columnIndex);
	}

	/* (non-Javadoc)
	 * @see android.database.Cursor#getType(int) */
	@Override
	public int getType(int columnIndex) {
		// getType exists from API 11. Below that, 0 is returned, the value of
		// Cursor.FIELD_TYPE_NULL.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return getTypeApi11(columnIndex);
		}
		return Cursor.FIELD_TYPE_NULL;
	}
	
	/**
	 * TargetApi only silences lint; the SDK_INT check in getType is what keeps older devices from
	 * reaching this call.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private int getTypeApi11(int columnIndex) {
		return mergedCursor.getType(columnIndex);
	}

	/* (non-Javadoc)
	 * @see android.database.Cursor#setExtras(android.os.Bundle) */
	@Override
	public void setExtras(Bundle extras) {
		// setExtras exists from API 23; on older versions the call does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			setExtrasApi23(extras);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	private void setExtrasApi23(Bundle extras) {
		mergedCursor.setExtras(extras);
	}

	/* (non-Javadoc)
	 * @see android.database.Cursor#getWantsAllOnMoveCalls() */
	@Override
	public boolean getWantsAllOnMoveCalls() {
		return mergedCursor.getWantsAllOnMoveCalls();
	}

	/* (non-Javadoc)
	 * @see android.database.Cursor#isAfterLast() */
	@Override
	public boolean isAfterLast() {
		return mergedCursor.isAfterLast();
	}

	/* (non-Javadoc)
	 * @see android.database.Cursor#isBeforeFirst() */
	@Override
	public boolean isBeforeFirst() {
		return mergedCursor.isBeforeFirst();
	}

	/* (non-Javadoc)
	 * @see android.database.Cursor#isClosed() */
	@Override
	public boolean isClosed() {
		return mergedCursor.isClosed();
	}

	/* (non-Javadoc)
	 * @see android.database.Cursor#isFirst() */
	@Override
	public boolean isFirst() {
		return mergedCursor.isFirst();
	}

	/* (non-Javadoc)
	 * @see android.database.Cursor#isLast() */
	@Override
	public boolean isLast() {
		return mergedCursor.isLast();
	}

	/* (non-Javadoc)
	 * @see android.database.Cursor#isNull(int) */
	@Override
	public boolean isNull(int columnIndex) {
		return mergedCursor.isNull(columnIndex);
	}

	/* (non-Javadoc)
	 * @see android.database.Cursor#move(int) */
	@Override
	public boolean move(int offset) {
		return mergedCursor.move(offset);
	}

	/* (non-Javadoc)
	 * @see android.database.Cursor#moveToFirst() */
	@Override
	public boolean moveToFirst() {
		return mergedCursor.moveToFirst();
	}

	/* (non-Javadoc)
	 * @see android.database.Cursor#moveToLast() */
	@Override
	public boolean moveToLast() {
		return mergedCursor.moveToLast();
	}

	/* (non-Javadoc)
	 * @see android.database.Cursor#moveToNext() */
	@Override
	public boolean moveToNext() {
		return mergedCursor.moveToNext();
	}

	/* (non-Javadoc)
	 * @see android.database.Cursor#moveToPosition(int) */
	@Override
	public boolean moveToPosition(int position) {
		return mergedCursor.moveToPosition(position);
	}

	/* (non-Javadoc)
	 * @see android.database.Cursor#moveToPrevious() */
	@Override
	public boolean moveToPrevious() {
		return mergedCursor.moveToPrevious();
	}

	/* (non-Javadoc)
	 * @see android.database.Cursor#registerContentObserver(android.database.ContentObserver) */
	@Override
	public void registerContentObserver(ContentObserver observer) {
		mergedCursor.registerContentObserver(observer);
	}

	/* (non-Javadoc)
	 * @see android.database.Cursor#registerDataSetObserver(android.database.DataSetObserver) */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mergedCursor.registerDataSetObserver(observer);
	}

	/* (non-Javadoc)
	 * @see android.database.Cursor#requery() */
	@Override
	public boolean requery() {
		return mergedCursor.requery();
	}

	/* (non-Javadoc)
	 * @see android.database.Cursor#respond(android.os.Bundle) */
	@Override
	public Bundle respond(Bundle extras) {
		return mergedCursor.respond(extras);
	}

	/* (non-Javadoc)
	 * @see android.database.Cursor#setNotificationUri(android.content.ContentResolver,
	 * android.net.Uri) */
	@Override
	public void setNotificationUri(ContentResolver cr, Uri uri) {
		mergedCursor.setNotificationUri(cr, uri);
	}

	/* (non-Javadoc)
	 * @see android.database.Cursor#unregisterContentObserver(android.database.ContentObserver) */
	@Override
	public void unregisterContentObserver(ContentObserver observer) {
		mergedCursor.unregisterContentObserver(observer);
	}

	/* (non-Javadoc)
	 * @see android.database.Cursor#unregisterDataSetObserver(android.database.DataSetObserver) */
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mergedCursor.unregisterDataSetObserver(observer);
	}

	/* (non-Javadoc)
	 * @see android.database.Cursor#getNotificationUri() */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public Uri getNotificationUri() {
		return mergedCursor.getNotificationUri();
	}
}
