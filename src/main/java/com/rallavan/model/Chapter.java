package com.rallavan.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.rallavan.util.AndroidUtils;
import com.rallavan.util.LocalBook;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;

import lombok.Getter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class Chapter represents each one of the chapters of a book.
 */
public class Chapter implements Serializable, Parcelable {
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -3757834910298563586L;
	
	/** The relative url for the chapter image. */
	private String iconUrl;
	
	/** The chapterId. */
	@Getter private String chapterId;
		
	/** The position in the book. */
	@Getter private int position;
	
	/** The title. */
	@Getter private String title;
	
	/** The subtitle. */
	@Getter private String subtitle;	
	
	/** The author. */
	@Getter private String author;
	
	/** The summary. */
	private String summary;
	
	/** The is contain audio. */
	@Getter private boolean isAudio;
	
	/** The is contain text. */
	@Getter private boolean isText;
	
	/** The is contain pdf. */
	@Getter private boolean isPdf;
	
	/** The is always read on this resource. */
	@Getter private boolean isAlwaysRead;
	
	/** The audio duration. */
	@Getter private int duration;
	
	/** The internal DB _ID. */
	private Long internalId;
	
	/** The book id the chapter belongs to */
	private Long bookId;
	
	/**
	 * Page count of the chapter, kept in the PAGES column, the parcel and the JSON.
	 */
	@Getter private int pages;

	
	/**
	 * Instantiates a new chapter.
	 * 
	 * @param chapterId the chapterId
	 * @param title the title
	 * @param subtitle the subtitle
	 * @param author the author
	 * @param summary the summary
	 * @param isAudio the is audio
	 * @param isText the is text
	 * @param isPdf the is pdf
	 * @param isAlwaysRead the is always read
	 * @param duration the duration
	 * @param position the position
	 * @param pages the pages
	 */
	public Chapter(String chapterId, String title, String subtitle, String author, String summary,
			boolean isAudio, boolean isText, boolean isPdf, boolean isAlwaysRead, int duration, int position, int pages) {
		this.chapterId = chapterId;					
		// The icon url is derived from the id, so chapterId "c7" gives iconUrl "c7_th"; a null
		// chapterId gives "null_th".
		this.iconUrl = chapterId + "_th";			
		this.title = title;
		this.author = author;
		this.summary = summary;
		this.isAudio = isAudio;
		this.isText = isText;
		this.isPdf = isPdf;
		this.isAlwaysRead = isAlwaysRead;
		this.duration = duration;
		this.position = position;
		this.subtitle = subtitle;
		//the bookId is always 1 for chapters created this way
		this.bookId = 1L;
		this.pages = pages;
	}
	
	/**
	 * Gets the summary.
	 *
	 * @return the summary
	 */
	public final String getSummary() {
		return summary;
	}
	
	/**
	 * Initialize the text version of the chapter.
	 *
	 * @param ctx the current application context 
	 * @param book the book the chapter belongs to
	 * @return returns the text resource of the chapter 
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public String initializeText(Context ctx, StoreBook book) throws IOException {
		String bookText = null;
		BufferedReader inputStream = null;
		
        try {        	
            StringBuilder buff = new StringBuilder();
            // A missing file surfaces as the declared IOException, since FileNotFoundException is
            // one; the text is read through an 8192-character buffer.
            inputStream = new BufferedReader( new FileReader(LocalBook.getInstance(ctx).getBookTextFileForAppStoreId(book.getRepositoryId(), chapterId)), 8192);
            String line;
            boolean firstLine = true;
            while ((line = inputStream.readLine()) != null) {
            	// Lines are joined with '\n' and no newline follows the last one, so "a\r\nb\r\n"
            	// comes back as "a\nb"; an empty file gives an empty string.
            	if ( !firstLine ) {
            		buff.append('\n');
            	}            	
                buff.append(line);
                firstLine = false;
            }
            bookText = buff.toString();
        } finally {
        	if ( inputStream != null ) {
        		// A failure on close is dropped so it cannot replace an exception already thrown
        		// from the read loop.
        		try {
        			inputStream.close();
        		} catch (IOException e) {
        			/* ignores this exception */
        		}
        	}
        }	
		return bookText;
	}	

	/**
	 * Creates a chapter from a JSON object
	 * @param jChapter The JSON object containing the chapter information
	 * @return The created Chapter
	 * @throws JSONException
	 */
	public static Chapter createFromJSON(JSONObject jChapter) throws JSONException  {
		// Chapters built from JSON keep internalId and bookId null, so equals and hashCode match
		// them by position alone among chapters with a null bookId.
		Chapter chapter = new Chapter();
		chapter.iconUrl = AndroidUtils.getString(jChapter, "iconUrl");
		chapter.chapterId = AndroidUtils.getString(jChapter, "chapterId");
		// getInt and getBoolean throw JSONException when a key is missing, so position, the four
		// flags, duration and pages are required; subtitle and summary are the text fields read
		// with optString.
		chapter.position = jChapter.getInt("position");
		chapter.title = AndroidUtils.getString(jChapter, "title");
		chapter.subtitle = AndroidUtils.optString(jChapter, "subtitle");
		chapter.author = AndroidUtils.getString(jChapter, "author");
		chapter.summary = AndroidUtils.optString(jChapter, "summary");
		chapter.isAudio = jChapter.getBoolean("isAudio");
		chapter.isText = jChapter.getBoolean("isText");
		chapter.isPdf = jChapter.getBoolean("isPdf");
		chapter.isAlwaysRead = jChapter.getBoolean("isAlwaysRead");
		chapter.duration = jChapter.getInt("duration");
		chapter.pages = jChapter.getInt("pages");		
		return chapter;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		// No file descriptors are written to the parcel.
		return 0;
	}
	
	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order here is the read order in the Parcel constructor; a field added, removed
		// or moved must change in both places at once. internalId and bookId go through writeValue
		// because they are nullable Long objects, which writeInt cannot carry.
		out.writeValue(internalId);
		out.writeString(iconUrl);		
		out.writeString(chapterId);
		out.writeInt(position);
		out.writeString(title);
		out.writeString(subtitle);
		out.writeString(author);
		out.writeString(summary);
		// The four flags travel as one array in this fixed order: audio, text, pdf, always read.
		out.writeBooleanArray(new boolean[] { isAudio, isText, isPdf, isAlwaysRead });
		out.writeInt(duration);				
		out.writeValue(bookId);
		out.writeInt(pages);
	}	
	
	/**
	 * Instantiates a new chapter. This constructor is only for the parcelable
	 * creator method.
	 * 
	 * @param in the source parcel
	 */
    private Chapter( Parcel in ) {
    	// readValue needs a class loader to rebuild values written with writeValue; here it serves
    	// only the nullable Long ids.
    	ClassLoader classloader = getClass().getClassLoader();
    	internalId = (Long) in.readValue(classloader);
    	iconUrl = in.readString();
    	chapterId = in.readString();
    	position = in.readInt();
    	title = in.readString();
    	subtitle = in.readString();
    	author = in.readString();
    	summary = in.readString();
		// The length must stay four, as written by writeToParcel; Parcel.readBooleanArray throws
		// when the stored length differs from the array passed in.
		boolean[] boolValues = new boolean[4];
		in.readBooleanArray(boolValues);
		isAudio = boolValues[0];
		isText = boolValues[1];
		isPdf = boolValues[2];
		isAlwaysRead = boolValues[3];
		duration = in.readInt();				
		bookId = (Long) in.readValue(classloader);
		pages =in.readInt();
	}
    
    /**
     * Used by the factory methods, which fill the fields directly.
     */
    private Chapter() {}
	
	/**
	 * Creates a Parcelable object instance for transport between processes.
	 */
	public static final Parcelable.Creator<Chapter> CREATOR = new Parcelable.Creator<Chapter>() {
		
		/* (non-Javadoc)
		 * @see android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
		 */
		@Override
		public Chapter createFromParcel(Parcel in) {
			return new Chapter(in);
		}
		
		/* (non-Javadoc)
		 * @see android.os.Parcelable.Creator#newArray(int)
		 */
		@Override
		public Chapter[] newArray(int size) {
			return new Chapter[size];
		}
	};
	
	/**
	 * This method transforms a SQLite cursor to a chapter.
	 * 
	 * @param cursor the SQLite cursor
	 * @return the chapter with the cursor's data
	 */
	public static Chapter fromCursor(Cursor cursor) {
		Chapter chapter = new Chapter();
		chapter.iconUrl = cursor.getString(cursor.getColumnIndexOrThrow(ChapterColumns.ICON_URL));
		chapter.chapterId = cursor.getString(cursor.getColumnIndexOrThrow(ChapterColumns.CHAPTER_ID));
		chapter.position = cursor.getInt(cursor.getColumnIndexOrThrow(ChapterColumns.POSITION));
		chapter.title = cursor.getString(cursor.getColumnIndexOrThrow(ChapterColumns.TITLE));
		chapter.subtitle = cursor.getString(cursor.getColumnIndexOrThrow(ChapterColumns.SUBTITLE));
		chapter.author = cursor.getString(cursor.getColumnIndexOrThrow(ChapterColumns.AUTHOR));
		chapter.summary = cursor.getString(cursor.getColumnIndexOrThrow(ChapterColumns.SUMMARY));
		// Flags are stored as 1 and 0; any other stored value reads as false.
		chapter.isAudio = cursor.getShort(cursor.getColumnIndexOrThrow(ChapterColumns.IS_AUDIO)) == 1;
		chapter.isText = cursor.getShort(cursor.getColumnIndexOrThrow(ChapterColumns.IS_TEXT)) == 1;
		chapter.isPdf = cursor.getShort(cursor.getColumnIndexOrThrow(ChapterColumns.IS_PDF)) == 1;
		chapter.isAlwaysRead = cursor.getShort(cursor.getColumnIndexOrThrow(ChapterColumns.IS_ALWAYS_READ)) == 1;
		chapter.duration = cursor.getInt(cursor.getColumnIndexOrThrow(ChapterColumns.DURATION));
		// Cursor rows are the source of internalId here; the parcel only copies it.
		chapter.internalId = cursor.getLong(cursor.getColumnIndexOrThrow(ChapterColumns._ID));		
		chapter.bookId = cursor.getLong(cursor.getColumnIndexOrThrow(ChapterColumns.BOOK_ID));
		chapter.pages = cursor.getInt(cursor.getColumnIndexOrThrow(ChapterColumns.PAGES));
		return chapter;
	}
	
	/**
	 * Gets the content values to insert in the DB
	 * 
	 * @return The content values with the chapter data
	 */
	public ContentValues getContentValues() {		
		// internalId is not put, so _ID is left out of the values; every other column mirrors
		// fromCursor.
		ContentValues chapterDb = new ContentValues();		
		
		chapterDb.put(ChapterColumns.ICON_URL, iconUrl);
		chapterDb.put(ChapterColumns.CHAPTER_ID, chapterId);
		chapterDb.put(ChapterColumns.POSITION, position);
		chapterDb.put(ChapterColumns.TITLE, title);
		chapterDb.put(ChapterColumns.SUBTITLE, subtitle);
		chapterDb.put(ChapterColumns.AUTHOR, author);
		chapterDb.put(ChapterColumns.SUMMARY, summary);
		chapterDb.put(ChapterColumns.IS_AUDIO, isAudio ? (short) 1 : (short) 0);
		chapterDb.put(ChapterColumns.IS_TEXT, isText ? (short) 1 : (short) 0);
		chapterDb.put(ChapterColumns.IS_PDF, isPdf ? (short) 1 : (short) 0);
		chapterDb.put(ChapterColumns.IS_ALWAYS_READ, isAlwaysRead ? (short) 1 : (short) 0);
		chapterDb.put(ChapterColumns.DURATION, duration);					
		chapterDb.put(ChapterColumns.BOOK_ID, bookId);
		chapterDb.put(ChapterColumns.PAGES, pages);
		
		return chapterDb;
	}
	
	@Override
	public int hashCode() {
		// Built from the same fields as equals. For bookId 1 and position 3: (31 + 1) * 31 + 3 =
		// 995. A null bookId counts as 0.
		int result = 31 + (bookId == null ? 0 : bookId.hashCode());
		return result * 31 + position;
	}
	
	/**
	 * Two chapters are equal when they share the book id and the position.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		Chapter other = (Chapter) obj;
		if (bookId == null ? other.bookId != null : !bookId.equals(other.bookId)) {
			return false;
		}
		return position == other.position;
	}
	
	@Override
	public String toString() {
		// Prints position then bookId, for example "3:1", or "3:null" for a chapter built from
		// JSON.
		return String.valueOf(position) + ":" + bookId;
	}
	
	/**
	 * The Class ChapterColumns contains the columns of the SQLite DB for the {@link Chapter}
	 */
	public static class ChapterColumns implements BaseColumns {
	
		/** The Constant ICON_URL. */
		public static final String ICON_URL = "iconUrl";
		
		/** The Constant CHAPTER_ID. */
		public static final String CHAPTER_ID = "chapterId";
		
		/** The Constant POSITION. */
		public static final String POSITION = "position";
		
		/** The Constant TITLE. */
		public static final String TITLE = "title";
		
		/** The Constant SUBTITLE. */
		public static final String SUBTITLE = "subtitle";

		/** The Constant AUTHOR. */
		public static final String AUTHOR = "author";
		
		/** The Constant SUMMARY. */
		public static final String SUMMARY = "summary";
		
		/** The Constant IS_AUDIO. */
		public static final String IS_AUDIO = "isAudio";
		
		/** The Constant IS_TEXT. */
		public static final String IS_TEXT = "isText";
		
		/** The Constant IS_PDF. */
		public static final String IS_PDF = "isPdf";

		/** The Constant IS_ALWAYS_READ. */
		public static final String IS_ALWAYS_READ = "isAlwaysRead";
		
		/** The Constant DURATION. */
		public static final String DURATION = "duration";
		
		/** The Constant BOOK_ID. */		
		public static final String BOOK_ID = "bookId";
		
		public static final String PAGES = "pages";
	}	
}
