/*
 * Loads one book's chapters from the library provider into an in-memory playlist. prepare queries
 * the book's chapter URI and turns each row into a Chapter and a playable Item whose audio URI
 * comes from LocalBook. Callers then walk the list by index through getItem, hasNext and
 * hasPrevious. Until a prepare finds rows, the item list is empty and getChapters returns null.
 */
package com.rallavan.androidtiendainglesa.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.rallavan.model.Chapter;
import com.rallavan.model.StoreBook;
import com.rallavan.util.Constants;
import com.rallavan.util.LocalBook;

import java.util.ArrayList;
import java.util.List;

public class MusicManager
{
	public static class Item
	{
		final long id, duration;
		final String artist, title, album;
		final Uri uri;
        /**
         * Not final: only the chapter-based constructor sets it, and the six-argument one leaves
         * it null.
         */
        String subtitle;

		public Item(long id, String artist, String title, String book, long duration,
				Uri uri)
		{
			this.id = id;
			this.artist = artist;
			this.title = title;
			this.album = book;
			this.duration = duration;
			this.uri = uri;
		}

		/**
		 * id is the chapter's position, not its row id, and album is the book title. artist falls
		 * back to the book's author when the chapter has none.
		 */
		public Item(Context context, Chapter chapter, StoreBook storeBook)
		{
			id = chapter.getPosition();
			artist = chapter.getAuthor() == null ? storeBook.getAuthor() : chapter.getAuthor();

			title = chapter.getTitle();
            subtitle = chapter.getSubtitle();

			album = storeBook.getTitle();
			duration = chapter.getDuration();
			uri = LocalBook.getInstance(context).getAudioUri(chapter, storeBook);
		}

		public long getId()
		{
			return id;
		}

		public String getArtist()
		{
			return artist;
		}

		public String getTitle()
		{
			return title;
		}

        public String getSubtitle()
        {
            return subtitle;
        }

		public String getAlbum()
		{
			return album;
		}

		public long getDuration()
		{
			return duration;
		}

		public Uri getURI()
		{
			return uri;
		}

	}

    final String TAG = "MusicRetriever";

	final ContentResolver mContentResolver;

	// the items (chapters) we have queried
	List<Item> mItems = new ArrayList<>();
    /**
     * Null until a prepare call finds at least one chapter row.
     */
    private ArrayList<Chapter> chapters;

	public MusicManager(ContentResolver cr)
	{
		mContentResolver = cr;
	}

    /**
     * Makes a blocking provider query, so it belongs off the main thread, as
     * PrepareMusicRetrieverTask runs it. The sort order is null, so the provider returns the
     * chapters ordered by position. On a null cursor or no rows it returns early and keeps the
     * previous lists.
     */
    public void prepare(Context context, StoreBook storeBook)
	{
		Uri uri = LibraryProvider.getUri(LibraryProvider.BOOK_CHAPTERS, storeBook.getInternalId());
        if(Constants.DO_LOGGING) Log.i(TAG, "Querying media...");
        if(Constants.DO_LOGGING) Log.i(TAG, "URI: " + uri.toString());

		Cursor cur = null;
		try
		{
			// Query all chapters of the book
			cur = mContentResolver.query(uri, // Uri
					null, // Projection
					null, // Selection
					null, // Selection args (none).
					null); // Sort order (none).

	        if(Constants.DO_LOGGING) Log.i(TAG, "Query finished. "
					+ (cur == null ? "Returned NULL." : "Returned a cursor."));

			if (cur == null)
			{
	            // Query failed...
	            if(Constants.DO_LOGGING) Log.e(TAG, "Failed to retrieve music: cursor is null :-(");
				return;
			}
			if (!cur.moveToFirst())
			{
	            // The book has no chapters
	            if(Constants.DO_LOGGING) Log.e(TAG, "Failed to move cursor to first row (no query results).");
				return;
			}

	        if(Constants.DO_LOGGING) Log.i(TAG, "Listing...");
			// build one item per chapter row
			mItems = new ArrayList<>(cur.getCount());
	        chapters = new ArrayList<>(cur.getCount());
			do
			{
				Chapter chapter = Chapter.fromCursor(cur);
				chapters.add(chapter);
				mItems.add(new Item(context, chapter, storeBook));
			} while (cur.moveToNext());
		}
		finally
		{
			if (cur != null)
			{
				cur.close();
			}
		}
        if(Constants.DO_LOGGING) Log.i(TAG, "Done querying media. MusicRetriever is ready with items " + mItems.size());
	}

    public ArrayList<Chapter> getChapters() {
        return chapters;
    }

    public ContentResolver getContentResolver()
	{
		return mContentResolver;
	}

	/**
	 * An out-of-range index returns null instead of throwing.
	 */
	public Item getItem(int index)
	{
		if (index >= mItems.size() || index < 0)
		{
			return null;
		}
		else
		{
			return mItems.get(index);
		}
	}

	/**
	 * With 3 items, index 1 gives true and index 2 gives false; with none, size - 1 is -1, so it
	 * is false for any index of zero or above.
	 */
	public boolean hasNext(int index)
	{
		return index < mItems.size() - 1;
	}

	public boolean hasPrevious(int index)
	{
		// Checks only the lower bound and does not look at the list size.
		return index > 0;
	}

	public boolean isEmpty()
	{
		return mItems.isEmpty();
	}
}
