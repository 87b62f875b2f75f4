/*
 * Holds one store book's metadata and converts it between five forms: an Android Parcel, a
 * database Cursor, a Cursor whose columns are "/"-prefixed paths, a JSON object, and ContentValues
 * for writing back. The column-name constants are shared by the Cursor, ContentValues and JSON
 * conversions. Status is stored everywhere as its enum ordinal and decoded with getfromOrdinal.
 * Equality, hashing and toString use repositoryId alone, so two objects with the same repositoryId
 * but different metadata count as equal in sets and maps.
 */
package com.rallavan.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreBook implements Serializable, Parcelable {
	private static final long serialVersionUID = 6498443672714195673L;

	/**
	 * Column names used as Cursor columns, ContentValues keys and JSON keys alike; _ID comes from
	 * BaseColumns and is read into internalId by fromCursor.
	 */
	public static class StoreBookColumns implements BaseColumns {
		public static final String REPOSITORY_ID = "repositoryId";
		public static final String TITLE = "title";
		public static final String AUTHOR = "author";
		public static final String DESCRIPTION = "description";
		public static final String ICON_URL = "iconUrl";
		public static final String IS_AUDIO = "isAudio";
		public static final String IS_FREE = "isFree";
		public static final String IS_NEW_ICON = "isNewIcon";
		public static final String IS_PROMO_ICON = "isPromoIcon";
		public static final String TEXT_TYPE = "textType";
		public static final String LANGUAGE = "language";
		public static final String STATUS = "status";
		public static final String IS_READ = "isRead";
		public static final String SIGNATURE = "signature";
		public static final String COLLECTION = "collection";
		public static final String IS_PUBLISHED = "isPublished";
		public static final String CUSTOM_ICON = "customIcon";
		public static final String PRICE = "price";
		public static final String SYNC_SOURCE = "syncSource";
		public static final String MODIFY_DATE = "modifyDate";
		public static final String POSITION = "position";
	}

	private String repositoryId;
	private String title;
	private String author;
	private String description;
	private String iconURL;
	private boolean isAudio;
	private boolean isFree;
	private boolean isNewIcon;
	private boolean isPromoIcon;
	private String textType;
	private String language;
	private boolean isRead;
	private String signature;
	private String collection;
	private String syncSource;
	/**
	 * Starts as UNKNOWN so a book built by a factory whose source has no status still holds a
	 * value, and ordinal() calls in writeToParcel and getContentValues do not hit null.
	 */
	private Status status = Status.UNKNOWN;
	private String customIcon;
	private boolean isPublished;
	/**
	 * Boxed so it can be null; writeToParcel uses writeValue and the Parcel constructor uses
	 * readValue, which carry that null through.
	 */
	private Long internalId;
	private long modifyDate;
	private long position;
	private String price;

	/**
	 * Ordinals of these constants are what the parcel, database and JSON hold, so reordering or
	 * inserting constants changes how stored values decode.
	 */
	public static enum Status {
		NO_DOWNLOAD_REQUIRED, DOWNLOAD_REQUIRED, UNKNOWN, NOT_INSTALLED, METADATA_DOWNLOAD_REQUIRED;

		/**
		 * Scans all constants for a matching ordinal; for example 1 gives DOWNLOAD_REQUIRED, while
		 * -1 or 9 match nothing and give UNKNOWN instead of throwing.
		 */
		public static Status getfromOrdinal(int ordinal) {
			for (Status s : Status.values())
				if (s.ordinal() == ordinal)
					return s;

			return Status.UNKNOWN;
		}
	}

	/**
	 * Used only by the static factories, which fill fields directly.
	 */
	private StoreBook() {

	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; any change to one side must be
	 * mirrored on the other, or later fields read the wrong bytes.
	 */
	private StoreBook(Parcel in) {
		ClassLoader classloader = getClass().getClassLoader();
		this.internalId = (Long) in.readValue(classloader);
		this.title = in.readString();
		this.author = in.readString();
		this.description = in.readString();
		this.repositoryId = in.readString();
		this.iconURL = in.readString();
		// The array length must match the four flags written by writeToParcel, because
		// readBooleanArray fills an array of the same length.
		boolean[] data = new boolean[4];
		in.readBooleanArray(data);
		this.isAudio = data[0];
		this.isFree = data[1];
		this.isNewIcon = data[2];
		this.isPromoIcon = data[3];
		this.textType = in.readString();
		this.language = in.readString();
		this.price = in.readString();
		// Restores status from the ordinal written by writeToParcel; an ordinal with no matching
		// constant gives UNKNOWN.
		this.status = Status.getfromOrdinal(in.readInt());
		this.signature = in.readString();
		// Second flag group, sized 2 to match the isRead and isPublished array in writeToParcel.
		boolean[] rpData = new boolean[2];
		in.readBooleanArray(rpData);
		this.isRead = rpData[0];
		this.isPublished = rpData[1];
		this.customIcon = in.readString();
		this.collection = in.readString();
		this.syncSource = in.readString();
        this.modifyDate = in.readLong();
        this.position = in.readLong();
	}

	/**
	 * Sets internalId to 1 and leaves the other fields at their defaults, with status UNKNOWN.
	 */
	public StoreBook(String repositoryId, boolean isAudio, String textType,
			String title) {
		this.internalId = 1L;
		this.title = title;
		this.repositoryId = repositoryId;
		this.isAudio = isAudio;
		this.textType = textType;
	}

	/**
	 * Copies only status, isRead, signature and internalId from the given book and keeps every
	 * other field of this one; a null argument throws NullPointerException.
	 */
	public void mergeWithDatabaseData(StoreBook book) {
		this.status = book.status;
		this.isRead = book.isRead;
		this.signature = book.signature;
		this.internalId = book.internalId;
	}

	public String getSignature() {
		return signature;
	}

	public String getCollection() {
		return collection;
	}

    public String getSyncSource() {
        return syncSource;
    }

	public long getPosition() {
		return position;
	}

	public Long getModifyDate() {
		return modifyDate;
	}

	public Long getInternalId() {
		return internalId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public boolean isPublished() {
		return isPublished;
	}

	public void setPublished(boolean isPublished) {
		this.isPublished = isPublished;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Status getStatus() {
		return status;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getRepositoryId() {
		return repositoryId;
	}

	public void setRepositoryId(String repositoryId) {
		this.repositoryId = repositoryId;
	}

	public String getIconURL() {
		return iconURL;
	}

	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}

	public boolean isAudio() {
		return isAudio;
	}

	public void setAudio(boolean isAudio) {
		this.isAudio = isAudio;
	}

	public String getTextType() {
		return textType;
	}

	public void setTextType(String textType) {
		this.textType = textType;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public boolean isFree() {
		return isFree;
	}

	public void setFree(boolean isFree) {
		this.isFree = isFree;
	}

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

	public boolean isNewIcon() {
		return isNewIcon;
	}

	public void setNewIcon(boolean isNewIcon) {
		this.isNewIcon = isNewIcon;
	}

	public boolean isPromoIcon() {
		return isPromoIcon;
	}

	public void setPromoIcon(boolean isPromoIcon) {
		this.isPromoIcon = isPromoIcon;
	}

	public boolean isRead() {
		return isRead;
	}

	public void setIsRead(boolean isRead) {
		this.isRead = isRead;
	}

	public String getCustomIcon() {
		return customIcon;
	}

	public void setCustomIcon(String customIcon) {
		this.customIcon = customIcon;
	}

    public void setSyncSource(String syncSource) {
		this.syncSource = syncSource;
    }

	public int describeContents() {
		return 0;
	}

	/**
	 * Write order defines the parcel layout read back by the private Parcel constructor.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(this.internalId);
		dest.writeString(this.title);
		dest.writeString(this.author);
		dest.writeString(this.description);
		dest.writeString(this.repositoryId);
		dest.writeString(this.iconURL);
		dest.writeBooleanArray(new boolean[] { this.isAudio, this.isFree,
				this.isNewIcon, this.isPromoIcon });
		dest.writeString(this.textType);
		dest.writeString(this.language);
		dest.writeString(this.price);
		// Status goes out as its ordinal, so a null status would throw here.
		dest.writeInt(this.status.ordinal());
		dest.writeString(this.signature);
		dest.writeBooleanArray(new boolean[] { this.isRead, this.isPublished });
		dest.writeString(this.customIcon);
		dest.writeString(this.collection);
		dest.writeString(this.syncSource);
		dest.writeLong(this.modifyDate);
		dest.writeLong(this.position);
	}

	/**
	 * Builds a book from the cursor's current row. Title and author are required, and
	 * getColumnIndexOrThrow throws IllegalArgumentException if either column is absent. Every
	 * other column is optional: when getColumnIndex returns -1 the field keeps its default. Price
	 * and customIcon are not read.
	 */
	public static StoreBook fromCursor(Cursor cursor) {
		StoreBook book = new StoreBook();
		int ndx = 0;

		ndx = cursor.getColumnIndexOrThrow(StoreBookColumns.TITLE);
		book.title = cursor.getString(ndx);
        ndx = cursor.getColumnIndexOrThrow(StoreBookColumns.AUTHOR);
        book.author = cursor.getString(ndx);

		ndx = cursor.getColumnIndex(StoreBookColumns.DESCRIPTION);
		if (ndx > -1) book.description = cursor.getString(ndx);

        ndx = cursor.getColumnIndex(StoreBookColumns.REPOSITORY_ID);
        if (ndx > -1) book.repositoryId = cursor.getString(ndx);

        ndx = cursor.getColumnIndex(StoreBookColumns.ICON_URL);
        if (ndx > -1) book.iconURL = cursor.getString(ndx);

        ndx = cursor.getColumnIndex(StoreBookColumns.IS_AUDIO);
        // Flags are stored as integers; only exactly 1 means true, so 0, 2 or any other value
        // gives false.
        if (ndx > -1) book.isAudio = cursor.getShort(ndx) == 1;

        ndx = cursor.getColumnIndex(StoreBookColumns.IS_FREE);
        if (ndx > -1) book.isFree = cursor.getShort(ndx) == 1;

        ndx = cursor.getColumnIndex(StoreBookColumns.IS_NEW_ICON);
        if (ndx > -1) book.isNewIcon = cursor.getShort(ndx) == 1;

        ndx = cursor.getColumnIndex(StoreBookColumns.IS_PROMO_ICON);
        if (ndx > -1) book.isPromoIcon = cursor.getShort(ndx) == 1;

        ndx = cursor.getColumnIndex(StoreBookColumns.TEXT_TYPE);
        if (ndx > -1) book.textType = cursor.getString(ndx);

        ndx = cursor.getColumnIndex(StoreBookColumns.LANGUAGE);
        if (ndx > -1) book.language = cursor.getString(ndx);

        ndx = cursor.getColumnIndex(StoreBookColumns.STATUS);
        // An out-of-range stored ordinal decodes to UNKNOWN.
        if (ndx > -1) book.status = Status.getfromOrdinal(cursor.getInt(ndx));

        ndx = cursor.getColumnIndex(StoreBookColumns.SIGNATURE);
        if (ndx > -1) book.signature = cursor.getString(ndx);

        ndx = cursor.getColumnIndex(StoreBookColumns.COLLECTION);
        if (ndx > -1) book.collection = cursor.getString(ndx);

        ndx = cursor.getColumnIndex(StoreBookColumns.SYNC_SOURCE);
        if (ndx > -1) book.syncSource = cursor.getString(ndx);

        ndx = cursor.getColumnIndex(StoreBookColumns.MODIFY_DATE);
        if (ndx > -1) book.modifyDate = cursor.getLong(ndx);

        ndx = cursor.getColumnIndex(StoreBookColumns.POSITION);
        if (ndx > -1) book.position = cursor.getLong(ndx);

        ndx = cursor.getColumnIndex(StoreBookColumns.IS_READ);
        if (ndx > -1) book.isRead = cursor.getShort(ndx) == 1;

		// The BaseColumns _ID column, when present, becomes internalId; otherwise internalId stays
		// null.
		ndx = cursor.getColumnIndex(StoreBookColumns._ID);
		if (ndx > -1) book.internalId = cursor.getLong(ndx);
		// Every book from this factory is marked published, whatever the row holds.
		book.isPublished = true;
		return book;
	}
	
    /**
     * Builds a book from a cursor whose column names are "/"-prefixed paths. All columns through
     * "/language" are required and throw if missing; only "/isPublished" and "/customIcon" may be
     * absent.
     */
    public static StoreBook fromXmlCursor(Cursor cursor) {
    	StoreBook book = new StoreBook();
    	int ndx = cursor.getColumnIndexOrThrow("/title");
    	book.title = cursor.getString(ndx);

    	ndx = cursor.getColumnIndexOrThrow("/author");
    	book.author = cursor.getString(ndx);

    	ndx = cursor.getColumnIndexOrThrow("/description");
    	book.description = cursor.getString(ndx);

    	ndx = cursor.getColumnIndexOrThrow("/repositoryId");
    	book.repositoryId = cursor.getString(ndx);

    	ndx = cursor.getColumnIndexOrThrow("/iconUrl");
    	book.iconURL = cursor.getString(ndx);

    	ndx = cursor.getColumnIndexOrThrow("/isAudio");
    	// Booleans here are text, and only the exact string "true" counts; "True" or "1" give
    	// false.
    	book.isAudio = cursor.getString(ndx).equals("true");

    	ndx = cursor.getColumnIndexOrThrow("/isFree");
    	book.isFree = cursor.getString(ndx).equals("true");

    	ndx = cursor.getColumnIndexOrThrow("/isNewIcon");
    	book.isNewIcon = cursor.getString(ndx).equals("true");

    	ndx = cursor.getColumnIndexOrThrow("/isPromoIcon");
    	book.isPromoIcon = cursor.getString(ndx).equals("true");

    	ndx = cursor.getColumnIndexOrThrow("/textType");
    	book.textType = cursor.getString(ndx);

    	ndx = cursor.getColumnIndexOrThrow("/language");
    	book.language = cursor.getString(ndx);

    	// A missing "/isPublished" column means published; when present, only "true" sets it.
    	ndx = cursor.getColumnIndex("/isPublished");
    	book.isPublished = (ndx < 0 || cursor.getString(ndx).equals("true"));

    	ndx = cursor.getColumnIndex("/customIcon");
    	if (ndx >= 0) {
	    	book.customIcon = cursor.getString(ndx);
    	}

    	return book;
    }

	/**
	 * Produces the values written back to the database, with flags as 1 or 0 shorts and status as
	 * its ordinal, matching what fromCursor decodes.
	 */
	public ContentValues getContentValues() {
		ContentValues map = new ContentValues();
		map.put(StoreBookColumns.TITLE, this.title);
		map.put(StoreBookColumns.AUTHOR, this.author);
		map.put(StoreBookColumns.DESCRIPTION, this.description);
		map.put(StoreBookColumns.REPOSITORY_ID, this.repositoryId);
		map.put(StoreBookColumns.ICON_URL, this.iconURL);
		map.put(StoreBookColumns.IS_AUDIO, (this.isAudio ? (short) 1 : 0));
		map.put(StoreBookColumns.IS_FREE, (this.isFree ? (short) 1 : 0));
		map.put(StoreBookColumns.IS_NEW_ICON, (this.isNewIcon ? (short) 1 : 0));
		map.put(StoreBookColumns.IS_PROMO_ICON,
				(this.isPromoIcon ? (short) 1 : 0));
		map.put(StoreBookColumns.TEXT_TYPE, this.textType);
		map.put(StoreBookColumns.LANGUAGE, this.language);
		map.put(StoreBookColumns.STATUS, this.status.ordinal());
		map.put(StoreBookColumns.IS_READ, (this.isRead ? (short) 1 : 0));
		// Signature, collection and syncSource are added only when non-null. With ContentValues an
		// absent key leaves that column unchanged in an update, whereas the strings above are put
		// even when null and so write NULL.
		if (this.signature != null)
			map.put(StoreBookColumns.SIGNATURE, this.signature);
		if (this.collection != null)
			map.put(StoreBookColumns.COLLECTION, this.collection);
        if (this.syncSource != null)
            map.put(StoreBookColumns.SYNC_SOURCE, this.syncSource);
        // Position and modifyDate are always written; for a book whose source lacked them they are
        // 0.
        map.put(StoreBookColumns.MODIFY_DATE, modifyDate);
        map.put(StoreBookColumns.POSITION, position);
		return map;
	}

	/**
	 * Title, author, repositoryId, iconUrl, the four flags, textType and language are required,
	 * and getString or getBoolean throws JSONException if one is missing. The remaining keys are
	 * read only when has() finds them.
	 */
	public static StoreBook createFromJSON(JSONObject jsonBook)
			throws JSONException {
		StoreBook book = new StoreBook();
		book.title = jsonBook.getString(StoreBookColumns.TITLE);
		book.author = jsonBook.getString(StoreBookColumns.AUTHOR);
		if (jsonBook.has(StoreBookColumns.DESCRIPTION)) {
			book.description = jsonBook.getString(StoreBookColumns.DESCRIPTION);
		}
		book.repositoryId = jsonBook.getString(StoreBookColumns.REPOSITORY_ID);
		book.iconURL = jsonBook.getString(StoreBookColumns.ICON_URL);
		book.isAudio = jsonBook.getBoolean(StoreBookColumns.IS_AUDIO);
		book.isFree = jsonBook.getBoolean(StoreBookColumns.IS_FREE);
		book.isNewIcon = jsonBook.getBoolean(StoreBookColumns.IS_NEW_ICON);
		book.isPromoIcon = jsonBook.getBoolean(StoreBookColumns.IS_PROMO_ICON);
		book.textType = jsonBook.getString(StoreBookColumns.TEXT_TYPE);
		book.language = jsonBook.getString(StoreBookColumns.LANGUAGE);
		if (jsonBook.has(StoreBookColumns.IS_READ))
			book.isRead = jsonBook.getBoolean(StoreBookColumns.IS_READ);
		// optInt returns 0 for a value that is not a number, which decodes to NO_DOWNLOAD_REQUIRED
		// rather than UNKNOWN.
		if (jsonBook.has(StoreBookColumns.STATUS))
			book.status = Status.getfromOrdinal(jsonBook
					.optInt(StoreBookColumns.STATUS));
		if (jsonBook.has(StoreBookColumns.SIGNATURE))
			book.signature = jsonBook.getString(StoreBookColumns.SIGNATURE);
		if (jsonBook.has(StoreBookColumns.COLLECTION))
			book.collection = jsonBook.getString(StoreBookColumns.COLLECTION);
		if (jsonBook.has(StoreBookColumns.SYNC_SOURCE))
			book.syncSource = jsonBook.getString(StoreBookColumns.SYNC_SOURCE);
		if (jsonBook.has(StoreBookColumns.MODIFY_DATE))
			book.modifyDate = jsonBook.getLong(StoreBookColumns.MODIFY_DATE);
		if (jsonBook.has(StoreBookColumns.POSITION))
			book.position = jsonBook.getLong(StoreBookColumns.POSITION);
		// A missing isPublished key defaults to true, as in the two cursor factories.
		if (jsonBook.has(StoreBookColumns.IS_PUBLISHED)) {
			book.isPublished = jsonBook.getBoolean(StoreBookColumns.IS_PUBLISHED);
		} else {
			book.isPublished = true;
		}
		if (jsonBook.has(StoreBookColumns.CUSTOM_ICON)) {
			book.customIcon = jsonBook.getString(StoreBookColumns.CUSTOM_ICON);
		}
		return book;
	}

	/**
	 * Required by the Parcelable contract; createFromParcel delegates to the private Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<StoreBook> CREATOR = new Parcelable.Creator<StoreBook>() {
		public StoreBook createFromParcel(Parcel parcel) {
			return new StoreBook(parcel);
		}

		public StoreBook[] newArray(int size) {
			return new StoreBook[size];
		}
	};

	/**
	 * Hashes only repositoryId, consistent with equals; a null id hashes to 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((repositoryId == null) ? 0 : repositoryId.hashCode());
		return result;
	}

	/**
	 * Two books are equal when they are of the same class and their repositoryIds are equal or
	 * both null; all other fields are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		StoreBook other = (StoreBook) obj;
		if (repositoryId == null) {
			if (other.repositoryId != null)
				return false;
		} else if (!repositoryId.equals(other.repositoryId))
			return false;
		return true;
	}

	/**
	 * Returns the id alone, so a book with no repositoryId prints as null.
	 */
	@Override
	public String toString() {
		return repositoryId;
	}
}
