/*
 * Exposes a local SQLite library of books, chapters and download records through content URIs
 * under one authority. Each CRUD method matches the URI against the shared static UriMatcher and
 * picks the table. For id- or book-scoped URIs, selectionJoin prepends "col = ?" conditions and
 * selectionArgsJoin puts the path ids first in the argument array. Writes notify observers of the
 * URI, and query cursors register for those notifications. All database access goes through the
 * DatabaseHelper made in onCreate, which creates the schema and upgrades it version by version,
 * while applyBatch runs a whole batch in one transaction and getUri builds URIs that fit the
 * patterns.
 */
package com.rallavan.androidtiendainglesa.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.rallavan.util.Constants;

import java.util.ArrayList;
import java.util.Locale;

public class LibraryProvider extends ContentProvider
{
    private static final String LOG_TAG = LibraryProvider.class.getName();

	private static final String DATABASE_NAME = "library.db";

	/**
	 * Raising this makes DatabaseHelper.onUpgrade run on existing databases, so each new version
	 * needs a matching oldVersion < N block there as well as the new columns in the CREATE
	 * statements.
	 */
	private static final int DATABASE_VERSION = 8;

	private static final String BOOK_TABLE_NAME = "book";

	private static final String CHAPTER_TABLE_NAME = "chapter";

	private static final String DOWNLOAD_INFO_TABLE_NAME = "download_info";

	/**
	 * Used only for chapter-list queries whose caller passes no sort order, so those chapters come
	 * back in their stored position order.
	 */
	private static final String DEFAULT_CHAPTER_SORT_ORDER = "position ASC";
	
	private static final String AUTHORITY = "com.rallavan.androidtiendainglesa.provider.library";

    /**
     * The codes are what sURIMatcher returns and what getUri takes, so they must stay distinct:
     * BOOKS=1, BOOK_ID=2, BOOK_CHAPTERS=3, BOOK_CHAPTER_ID=4, CHAPTERS=5, CHAPTER_ID=6,
     * DOWNLOADS=7, DOWNLOAD_ID=8, BOOK_DOWNLOADS=9, BOOK_DOWNLOAD_ID=10, BOOKS_PROGRESS=11,
     * BOOKS_PROGRESS_ID=12.
     */
    private static final String BOOKS_BASE_URI = "books";
    public static final int BOOKS = 1;
    public static final int BOOK_ID = BOOKS + 1;
    private static final String BOOKS_PROGRESS_BASE_URI = BOOKS_BASE_URI + "/progress";
    public static final int BOOKS_PROGRESS = 11;
    public static final int BOOKS_PROGRESS_ID = BOOKS_PROGRESS + 1;
    /**
     * Format pattern that getStringUri fills with a book id, e.g. id 42 gives "books/42/chapters".
     */
    private static final String BOOK_CHAPTERS_BASE_URI = BOOKS_BASE_URI + "/%d/chapters";
    public static final int BOOK_CHAPTERS = BOOK_ID + 1;
    private static final int BOOK_CHAPTER_ID = BOOK_CHAPTERS + 1;
    private static final String CHAPTERS_BASE_URI = "chapters";
    public static final int CHAPTERS = BOOK_CHAPTER_ID + 1;
    private static final int CHAPTER_ID = CHAPTERS + 1;
    private static final String DOWNLOADS_BASE_URI = "downloads";
    public static final int DOWNLOADS = CHAPTER_ID + 1;
    public static final int DOWNLOAD_ID = DOWNLOADS + 1;
    private static final String BOOK_DOWNLOADS_BASE_URI = BOOKS_BASE_URI + "/%d/downloads";
    public static final int BOOK_DOWNLOADS = DOWNLOAD_ID + 1;
    private static final int BOOK_DOWNLOAD_ID = BOOK_DOWNLOADS + 1;

	/**
	 * "#" matches only a numeric segment, so "books/progress" cannot be taken as "books/#". In
	 * every book-scoped pattern, path segment 1 is the book id, which the handlers read with
	 * getPathSegments().get(1).
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static
	{
        sURIMatcher.addURI(AUTHORITY, BOOKS_BASE_URI, BOOKS);
		sURIMatcher.addURI(AUTHORITY, BOOKS_BASE_URI + "/#", BOOK_ID);

        sURIMatcher.addURI(AUTHORITY, BOOKS_BASE_URI + "/#/chapters", BOOK_CHAPTERS);
		sURIMatcher.addURI(AUTHORITY, BOOKS_BASE_URI + "/#/chapters/#", BOOK_CHAPTER_ID);

		sURIMatcher.addURI(AUTHORITY, CHAPTERS_BASE_URI, CHAPTERS);
		sURIMatcher.addURI(AUTHORITY, CHAPTERS_BASE_URI + "/#", CHAPTER_ID);
		
		sURIMatcher.addURI(AUTHORITY, DOWNLOADS_BASE_URI, DOWNLOADS);
		sURIMatcher.addURI(AUTHORITY, DOWNLOADS_BASE_URI + "/#", DOWNLOAD_ID);

		sURIMatcher.addURI(AUTHORITY, BOOKS_BASE_URI + "/#/downloads", BOOK_DOWNLOADS);
		sURIMatcher.addURI(AUTHORITY, BOOKS_BASE_URI + "/#/downloads/#", BOOK_DOWNLOAD_ID);
		
		sURIMatcher.addURI(AUTHORITY, BOOKS_PROGRESS_BASE_URI, BOOKS_PROGRESS);
		sURIMatcher.addURI(AUTHORITY, BOOKS_PROGRESS_BASE_URI + "/#", BOOKS_PROGRESS_ID);
	}

	/**
	 * Created in onCreate; every CRUD method and applyBatch opens its database through this
	 * helper.
	 */
	private SQLiteOpenHelper mOpenHelper;

	/**
	 * Returns the condition clause for the given columns with no extra selection, e.g. {"bookId",
	 * "_id"} gives "bookId = ?  AND _id = ? ".
	 */
	public String columnsAndSelection(String[] selectionCols)
	{
		return selectionJoin(selectionCols, null);
	}
	
	// Builds "col = ?" conditions for the given columns, ANDed with the optional selection
	private String selectionJoin(String[] selectionCols, String selection)
	{
		StringBuilder selectionNames = new StringBuilder();
		// selectionCols must hold at least one name, or this index throws. Example: {"_id"} with
		// selection "status = ?" gives "_id = ?  AND (status = ?)".
		selectionNames.append(selectionCols[0]).append(" = ? ");
		for (int i = 1; i < selectionCols.length; i++)
		{
			selectionNames.append(" AND ").append(selectionCols[i]).append(" = ? ");
		}
		if (TextUtils.isEmpty(selection))
		{
			return selectionNames.toString();
		}
		else
		{
			// The parentheses keep an OR inside the caller's selection from escaping the id
			// condition.
			return selectionNames.append(" AND (").append(selection).append(')')
					.toString();
		}
	}

	/**
	 * Puts the path-derived arguments before the caller's, matching selectionJoin, whose path
	 * columns come first. For example, {"7"} and {"2"} give {"7", "2"}; a null optSelectArgs
	 * returns selectArgs unchanged.
	 */
	private String[] selectionArgsJoin(String[] selectArgs,
			String[] optSelectArgs)
	{
		if (optSelectArgs != null)
		{
			String[] resultSel = new String[selectArgs.length
					+ optSelectArgs.length];
			System.arraycopy(selectArgs, 0, resultSel, 0, selectArgs.length);
			System.arraycopy(optSelectArgs, 0, resultSel, selectArgs.length,
					optSelectArgs.length);
			selectArgs = resultSel;
		}
		return selectArgs;
	}

	/**
	 * Path-scoped cases combine the URI ids with the caller's selection. Collection cases pass the
	 * selection straight through, so a null selection removes every row of that table. With
	 * foreign keys on, deleting a book also cascades to its chapter and download rows. Cases not
	 * listed, such as DOWNLOADS and DOWNLOAD_ID, throw.
	 */
	@Override
	public int delete(@NonNull Uri uri, String selection, String[] selectionArgs)
	{
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		switch (sURIMatcher.match(uri))
		{
		case BOOKS:
			count = db.delete(BOOK_TABLE_NAME, selection, selectionArgs);
			break;

		case BOOK_ID:
			count = db.delete(BOOK_TABLE_NAME,
					selectionJoin(new String[] { "_id" }, selection),
					selectionArgsJoin(
							new String[] { Long.toString(ContentUris
									.parseId(uri)) }, selectionArgs));
			break;

		case CHAPTERS:
			count = db.delete(CHAPTER_TABLE_NAME, selection, selectionArgs);
			break;

		case CHAPTER_ID:
			count = db.delete(CHAPTER_TABLE_NAME,
					selectionJoin(new String[] { "_id" }, selection),
					selectionArgsJoin(
							new String[] { Long.toString(ContentUris
									.parseId(uri)) }, selectionArgs));
			break;

		// E.g. "books/7/chapters" deletes chapter rows whose bookId is '7', further narrowed by
		// any caller selection.
		case BOOK_CHAPTERS:
			count = db.delete(CHAPTER_TABLE_NAME,
					selectionJoin(new String[] { "bookId" }, selection),
					selectionArgsJoin(new String[] { uri.getPathSegments().get(1) },
							selectionArgs));
			break;

        case BOOK_DOWNLOADS:
            count = db.delete(DOWNLOAD_INFO_TABLE_NAME, selectionJoin(
                    new String[] { "bookId" }, selection), selectionArgsJoin(
                    new String[] { uri.getPathSegments().get(1) }, selectionArgs));
            break;

        case BOOK_CHAPTER_ID:
            count = db.delete(CHAPTER_TABLE_NAME, selectionJoin(
                    new String[] { "bookId", "_id" }, selection), selectionArgsJoin(
                    new String[] { uri.getPathSegments().get(1), Long.toString(ContentUris.parseId(uri)) }, selectionArgs));
            break;

		default:
			throw new UnsupportedOperationException(
					"Uri does not support query operation " + uri);
		}
		// getContext can be null before the provider is attached, and then no notification is
		// sent.
		Context ctx = getContext();
		if (ctx != null)
		{
			ctx.getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	/**
	 * Collection patterns get a "dir" type and single-row patterns an "item" type. The global and
	 * book-scoped forms of chapters and downloads share one MIME type each. URIs without a case
	 * here throw IllegalArgumentException.
	 */
	@Override
	public String getType(@NonNull Uri uri)
	{
		String contentType;
		switch (sURIMatcher.match(uri))
		{
		case BOOKS:
			contentType = "vnd.android.cursor.dir/vnd.com.rallavan.provider.book";
			break;
			
		case BOOK_ID:
			contentType = "vnd.android.cursor.item/vnd.com.rallavan.provider.book";
			break;

		case CHAPTERS:
			contentType = "vnd.android.cursor.dir/vnd.com.rallavan.provider.chapter";
			break;

		case CHAPTER_ID:
			contentType = "vnd.android.cursor.item/vnd.com.rallavan.provider.chapter";
			break;

		case BOOK_CHAPTERS:
			contentType = "vnd.android.cursor.dir/vnd.com.rallavan.provider.chapter";
			break;

		case BOOK_CHAPTER_ID:
			contentType = "vnd.android.cursor.item/vnd.com.rallavan.provider.chapter";
			break;

		case DOWNLOADS:
			contentType = "vnd.android.cursor.dir/vnd.com.rallavan.provider.download";
			break;

		case DOWNLOAD_ID:
			contentType = "vnd.android.cursor.item/vnd.com.rallavan.provider.download";
			break;

		case BOOK_DOWNLOADS:
			contentType = "vnd.android.cursor.dir/vnd.com.rallavan.provider.download";
			break;

		case BOOK_DOWNLOAD_ID:
			contentType = "vnd.android.cursor.item/vnd.com.rallavan.provider.download";
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return contentType;
	}

	/**
	 * Only the three collection URIs accept inserts. The returned URI is the collection URI plus
	 * the new row id, e.g. row 5 inserted into ".../books" gives ".../books/5".
	 */
	@Override
	public Uri insert(@NonNull Uri uri, ContentValues values)
	{
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		String tableName;
		switch (sURIMatcher.match(uri))
		{
		case CHAPTERS:
			tableName = CHAPTER_TABLE_NAME;
			break;

		case BOOKS:
			tableName = BOOK_TABLE_NAME;
			break;
			
		case DOWNLOADS:
			tableName = DOWNLOAD_INFO_TABLE_NAME;
			break;

		default:
			throw new UnsupportedOperationException(
					"Uri does not support insert operation " + uri);
		}

		long rowId = db.insert(tableName, null, values);
		// SQLiteDatabase.insert returns -1 on failure, such as a duplicate repositoryId on the
		// unique index, so no positive id means a SQLException.
		if (rowId > 0)
		{
			Uri insertUri = ContentUris.withAppendedId(uri, rowId);
			Context ctx = getContext();
			if (ctx != null)
			{
				// Notifies the collection URI, not the new row's URI.
				ctx.getContentResolver().notifyChange(uri, null);
			}
			return insertUri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public boolean onCreate()
	{
		// Only builds the helper; the database file is opened later, on the first
		// getWritableDatabase call. Returning true reports that the provider loaded.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * BOOKS and BOOKS_PROGRESS run the same query on the book table. Chapter-list cases fall back
	 * to position order when no sort order is given, and the id- and book-scoped cases add
	 * conditions through selectionJoin.
	 */
	@Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder)
	{
		Cursor c;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		switch (sURIMatcher.match(uri))
		{
		case BOOKS:
			c = db.query(BOOK_TABLE_NAME, projection, selection, selectionArgs,
					null, null, sortOrder);
			break;

		case BOOKS_PROGRESS:
			c = db.query(BOOK_TABLE_NAME, projection, selection, selectionArgs,
					null, null, sortOrder);
		break;		

		case BOOK_ID:
			c = db
					.query(BOOK_TABLE_NAME, projection,
							selectionJoin(new String[] { "_id" }, selection),
							selectionArgsJoin(new String[] { Long
									.toString(ContentUris.parseId(uri)) },
									selectionArgs), null, null, sortOrder);
            if(Constants.DO_LOGGING) Log.v(LOG_TAG,"Query on table " + BOOK_TABLE_NAME + " with where clause _id="
                    + Long.toString(ContentUris.parseId(uri)));
			break;

		case CHAPTERS:
			c = db.query(CHAPTER_TABLE_NAME, projection, selection,
					selectionArgs, null, null, TextUtils
							.isEmpty(sortOrder) ? DEFAULT_CHAPTER_SORT_ORDER
							: sortOrder);
			break;

		case CHAPTER_ID:
			c = db.query(CHAPTER_TABLE_NAME, projection, selectionJoin(
					new String[] { "_id" }, selection), selectionArgsJoin(
					new String[] { Long.toString(ContentUris.parseId(uri)) },
					selectionArgs), null, null, sortOrder);
			break;

		case BOOK_CHAPTERS:
			c = db.query(CHAPTER_TABLE_NAME, projection, selectionJoin(
					new String[] { "bookId" }, selection),
					selectionArgsJoin(
							new String[] { uri.getPathSegments().get(1) },
							selectionArgs), null, null, TextUtils
							.isEmpty(sortOrder) ? DEFAULT_CHAPTER_SORT_ORDER
							: sortOrder);
			break;

		case BOOK_CHAPTER_ID:
			c = db.query(CHAPTER_TABLE_NAME, projection, selectionJoin(
					new String[] { "bookId", "_id" },
					selection), selectionArgsJoin(new String[] {
					uri.getPathSegments().get(1),
					Long.toString(ContentUris.parseId(uri)) }, selectionArgs),
					null, null, sortOrder);
			break;

		case DOWNLOAD_ID:
			c = db.query(
					DOWNLOAD_INFO_TABLE_NAME,
					projection,
					selectionJoin(new String[] { "_id" },
							selection),
					selectionArgsJoin(
							new String[] { Long.toString(ContentUris
									.parseId(uri)) }, selectionArgs), null,
					null, sortOrder);
			break;

        // SQLite column names are case-insensitive, so "BOOKID" matches the BOOKID column of
        // download_info.
        case BOOK_DOWNLOADS:
            c = db.query(DOWNLOAD_INFO_TABLE_NAME, projection, selectionJoin(
                    new String[] { "BOOKID" }, selection),
                    selectionArgsJoin(new String[] { uri.getPathSegments().get(1) },
                            selectionArgs), null, null, sortOrder);
            break;

		default:
			throw new UnsupportedOperationException(
					"Uri does not support query operation " + uri);
		}

		// Registering the URI on the cursor lets a later notifyChange on it from insert, update or
		// delete tell the cursor's observers to reload.
		Context ctx = getContext();
		if (ctx != null && c != null)
		{
			c.setNotificationUri(ctx.getContentResolver(), uri);
		}
		return c;
	}

	/**
	 * Only single-row URIs can be updated. BOOKS_PROGRESS_ID writes to the book table just as
	 * BOOK_ID does, but the change is reported on the progress URI rather than on books/<id>.
	 */
	@Override
    public int update(@NonNull Uri uri, ContentValues values, String selection,
                      String[] selectionArgs)
	{
		int count;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		switch (sURIMatcher.match(uri))
		{
		case BOOK_ID:
			count = db
					.update(BOOK_TABLE_NAME, values,
							selectionJoin(new String[] { "_id" }, selection),
							selectionArgsJoin(
									new String[] { Long.toString(ContentUris
											.parseId(uri)) }, selectionArgs));
			break;

		case BOOKS_PROGRESS_ID:
			count = db
					.update(BOOK_TABLE_NAME, values,
							selectionJoin(new String[] { "_id" }, selection),
							selectionArgsJoin(
									new String[] { Long.toString(ContentUris
											.parseId(uri)) }, selectionArgs));
			break;

		case DOWNLOAD_ID:
			count = db
					.update(
							DOWNLOAD_INFO_TABLE_NAME,
							values,
							selectionJoin(new String[] { "_id" },
											selection),
							selectionArgsJoin(
									new String[] { Long.toString(ContentUris
											.parseId(uri)) }, selectionArgs));
			break;

		default:
			throw new UnsupportedOperationException(
					"Uri does not support query operation " + uri);
		}
		Context ctx = getContext();
		if (ctx != null)
		{
			ctx.getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	/**
	 * super.applyBatch calls this provider's insert, update and delete for each operation on the
	 * helper's one connection, so they all join the open transaction. If any throws,
	 * setTransactionSuccessful is skipped and endTransaction rolls the whole batch back.
	 */
	@NonNull
	@Override
	public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException
	{
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try
		{
			ContentProviderResult[] result = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return result;
		}
		finally
		{
			db.endTransaction();
		}
	}

	private static String getStringUri(int type, Long... params)
	{
		String uri;
		switch (type)
		{
		case BOOK_CHAPTERS:
			// Locale.US keeps the %d digits ASCII whatever the device locale is, so the path still
			// matches the "#" pattern.
			uri = String.format(Locale.US, BOOK_CHAPTERS_BASE_URI, params[0]);
			break;

		case CHAPTERS:
			uri = CHAPTERS_BASE_URI;
			break;

		case BOOKS:
			uri = BOOKS_BASE_URI;
			break;

		case BOOK_ID:
			uri = BOOKS_BASE_URI + '/' + params[0];
			break;

		case DOWNLOADS:
			uri = DOWNLOADS_BASE_URI;
			break;
        case DOWNLOAD_ID:
            uri = DOWNLOADS_BASE_URI + '/' + params[0];
            break;
        case BOOK_DOWNLOADS:
            uri = String.format(Locale.US, BOOK_DOWNLOADS_BASE_URI, params[0]);
            break;

		case BOOKS_PROGRESS:
			uri = BOOKS_PROGRESS_BASE_URI;
			break;

		case BOOKS_PROGRESS_ID:
			uri = BOOKS_PROGRESS_BASE_URI + '/' + params[0];
			break;			
			
		default:
			throw new IllegalArgumentException("Type cannot be resolved to an uri: "
							+ type);
		}
		return String.format(Locale.US, "content://%s/%s", AUTHORITY,
				uri);
	}

    /*
     * Returns the content uri for the given "type" (one of the uri type
     * constants of this class). For types that need an id, the second argument
     * is that id and the uri is built to target it.
     */
	public static Uri getUri(int type, Long... params)
	{
		return Uri.parse(getStringUri(type, params));
	}

	/**
	 * bookId references the book table, so with foreign keys on, deleting a book removes its
	 * chapters.
	 */
	private static final String CHAPTER_SCHEMA = "CREATE TABLE " + CHAPTER_TABLE_NAME + " ("
			+ "_id INTEGER PRIMARY KEY, iconUrl TEXT, "
            + "chapterId TEXT, position INTEGER, "
            + "title TEXT, subtitle TEXT, "
            + "author TEXT, summary TEXT, "
			+ "isAudio SHORT, isText SHORT, " +
            "isPdf SHORT, " +
            "isAlwaysRead SHORT, " +
			"duration INTEGER, pages INTEGER, "
			+ "bookId LONG REFERENCES " + BOOK_TABLE_NAME
			+ " ON DELETE CASCADE);";

	/**
	 * Indexes bookId for per-book chapter queries and for the lookups that cascading deletes make.
	 */
	private static final String CHAPTER_INDEX = "CREATE INDEX fkCBookIndex ON "
			+ CHAPTER_TABLE_NAME + "(bookId);";

	private static final String BOOK_SCHEMA = "CREATE TABLE " + BOOK_TABLE_NAME + " ("
			+ "_id INTEGER PRIMARY KEY, title TEXT, author"
			+ " INTEGER, description TEXT, repositoryId"
			+ " TEXT, iconUrl TEXT, "
			+ "isAudio SHORT, isFree SHORT, "
            + "isNewIcon SHORT, isPromoIcon SHORT, "
            + "textType TEXT, language TEXT, "
            + "price TEXT, "
            + "isRead SHORT, " +
            "totalBytes LONG, " +
            "currentBytes LONG, " +
            "timeRemaining LONG, " +
            "currentSpeed FLOAT, " +
            "status INTEGER, " +
            "collection TEXT, " +
            "modifyDate LONG, " +
            "position LONG, " +
            "syncSource TEXT, " +
            "signature TEXT " +
            ");";

    /**
     * The unique index rejects a second book row with the same repositoryId.
     */
    private static final String BOOK_INDEX_U = "CREATE UNIQUE INDEX " + "repositoryUIndex ON "
			+ BOOK_TABLE_NAME + "(repositoryId);";

    private static final String BOOK_INDEX_STATUS = "CREATE INDEX " + "statusIndex ON "
            + BOOK_TABLE_NAME + "(status);";

    private static final String BOOK_INDEX_SYNC_SOURCE = "CREATE INDEX " + "syncSourceIndex ON "
            + BOOK_TABLE_NAME + "(syncSource);";

    private static final String BOOK_INDEX_COLLECTION = "CREATE INDEX " + "collectionIndex ON "
                    + BOOK_TABLE_NAME + "(collection);";

    /**
     * Download rows reference both a chapter and a book, and are removed when either one is
     * deleted.
     */
    private static final String DOWNLOAD_INFO_SCHEMA =
			"CREATE TABLE "
					+ DOWNLOAD_INFO_TABLE_NAME
					+ " ("
					+ "_id INTEGER PRIMARY KEY, "
					+ "FILE TEXT, "
					+ "URI TEXT, "
					+ "ETAG STRING, "
					+ "REDIRECTCOUNT INTEGER, "
					+ "RETRYAFTER INTEGER, "
					+ "FAILCOUNT INTEGER, "
					+ "CONTROL INTEGER, "
					+ "STATUS INTEGER, "
					+ "LASTMOD LONG, "
					+ "CURRENTBYTES LONG, "
					+ "TOTALBYTES LONG, "
					+ "FILETYPE INTEGER, "

					+ "CHAPTERID LONG REFERENCES "
					+ CHAPTER_TABLE_NAME + " ON DELETE CASCADE, "
					+ "BOOKID LONG REFERENCES "
					+ BOOK_TABLE_NAME + " ON DELETE CASCADE"
					
					+ ");";

    private static final String DOWNLOAD_INDEX_BID = "CREATE INDEX "
            + "fkDBookIndex ON " + DOWNLOAD_INFO_TABLE_NAME + "(BOOKID);";

    private static final String DOWNLOAD_INDEX_CID = "CREATE INDEX "
            + "fkDChapterIndex ON " + DOWNLOAD_INFO_TABLE_NAME + "(CHAPTERID);";

	/**
	 * onConfigure runs on each connection it opens, before onCreate or onUpgrade.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper
	{

		DatabaseHelper(Context ctx)
		{
			super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onConfigure(SQLiteDatabase db)
		{
			// The ON DELETE CASCADE clauses need foreign key enforcement on this connection.
			db.setForeignKeyConstraintsEnabled(true);
		}

		/**
		 * A fresh install gets every current column and index here, and onUpgrade is not run for
		 * it.
		 */
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(BOOK_SCHEMA);
            db.execSQL(BOOK_INDEX_U);
            db.execSQL(BOOK_INDEX_STATUS);
			db.execSQL(CHAPTER_SCHEMA);
			db.execSQL(CHAPTER_INDEX);
			db.execSQL(DOWNLOAD_INFO_SCHEMA);
            db.execSQL(DOWNLOAD_INDEX_BID);
            db.execSQL(DOWNLOAD_INDEX_CID);
		}

		/**
		 * The blocks have no early exit and run in ascending order, so a version-5 database runs
		 * all three while a version-7 one runs only the last. The UPDATE statements backfill
		 * existing rows: books become read, chapters get 0 pages, and books get position and
		 * modifyDate 0.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
            if(Constants.DO_LOGGING) Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			if(oldVersion < 6)
			{
				db.execSQL("ALTER TABLE " + BOOK_TABLE_NAME + " ADD isRead SHORT;");				
				db.execSQL("UPDATE " + BOOK_TABLE_NAME + " SET isRead = 1;");
			}
			if(oldVersion < 7)
			{
				db.execSQL("ALTER TABLE " + CHAPTER_TABLE_NAME + " ADD pages INTEGER;");				
				db.execSQL("UPDATE " + CHAPTER_TABLE_NAME + " SET pages = 0;");
			}
            if(oldVersion < 8)
            {
                db.execSQL("ALTER TABLE " + BOOK_TABLE_NAME + " ADD collection TEXT;");
                db.execSQL("ALTER TABLE " + BOOK_TABLE_NAME + " ADD modifyDate LONG;");
                db.execSQL("ALTER TABLE " + BOOK_TABLE_NAME + " ADD position LONG;");
                db.execSQL("ALTER TABLE " + BOOK_TABLE_NAME + " ADD syncSource TEXT;");
                db.execSQL("ALTER TABLE " + BOOK_TABLE_NAME + " ADD signature TEXT;");
                db.execSQL("UPDATE " + BOOK_TABLE_NAME + " SET position = 0;");
                db.execSQL("UPDATE " + BOOK_TABLE_NAME + " SET modifyDate = 0;");
                db.execSQL(BOOK_INDEX_SYNC_SOURCE);
                db.execSQL(BOOK_INDEX_COLLECTION);
            }
		}

	}

}
