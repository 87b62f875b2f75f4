/*
 * Holds the state of one file download and moves it between three forms: a database row read by
 * fromCursor and written by getContentValues under the DownloadInfoColumns names, a Parcel, and
 * public fields that the download code updates directly. The main constructor takes the file,
 * type, uri and total size, clears all progress through resetDownload and draws a random fuzz that
 * restartTime uses to spread retries. The Parcel form carries only type, byte counts, path, uri
 * and failure count. FileType is stored by its ordinal in both the row and the Parcel.
 */
package com.rallavan.util.download.service.impl;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.util.Log;

import com.rallavan.util.download.service.Helpers;

import java.io.File;

public class DownloadInfo implements Parcelable{

    private static final String EMPTY_STRING = "";

    /**
     * Implementing BaseColumns adds the inherited _ID column, which fromCursor reads into
     * internalId.
     */
    public static class DownloadInfoColumns implements BaseColumns {
        public static final String FILE = "FILE";
        public static final String FILE_TYPE = "FILETYPE";
        public static final String URI = "URI";
        public static final String TOTALBYTES = "TOTALBYTES";
        public static final String ETAG = "ETAG";
        public static final String CURRENTBYTES = "CURRENTBYTES";
        public static final String LASTMOD = "LASTMOD";
        public static final String STATUS = "STATUS";
        public static final String CONTROL = "CONTROL";
        public static final String NUM_FAILED = "FAILCOUNT";
        public static final String RETRY_AFTER = "RETRYAFTER";
        public static final String REDIRECT_COUNT = "REDIRECTCOUNT";
        public static final String BOOKID = "BOOKID";
        public static final String CHAPTERID = "CHAPTERID";
    }
    private final File file;
    private final FileType fileType;
    private final String uri;
    private final long totalBytes;
    public long mCurrentBytes;
    public String mETag;
    public long mLastMod;
    public int mStatus;
    public int mNumFailed;
    public int mControl;
    public int mRetryAfter;
    public int mRedirectCount;
    /**
     * Drawn in the range 0 to 1000 by the main constructor and never stored, so each fromCursor
     * call draws a fresh value and an unparceled object keeps 0.
     */
    public int mFuzz;
    private Long bookId;
    private Long chapterId;
    boolean mInitialized;

    /**
     * Set only by fromCursor from the row's _ID; it stays null for objects built any other way and
     * is not written back by getContentValues.
     */
    private Long internalId;

    public static final Parcelable.Creator<DownloadInfo> CREATOR
    = new Parcelable.Creator<DownloadInfo>() {
        public DownloadInfo createFromParcel(Parcel in) {
            return new DownloadInfo(in);
        }

        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor exactly, since
        // Parcel values are read back by position.
        dest.writeInt(fileType.ordinal());
        dest.writeLong(mCurrentBytes);
        dest.writeLong(totalBytes);
        dest.writeString(this.file.getAbsolutePath());
        dest.writeString(uri);
        dest.writeInt(mNumFailed);
    }
    

    /**
     * Reads the six values in the order writeToParcel wrote them; every other field keeps its Java
     * default, so mETag is null rather than empty, mFuzz is 0, and bookId, chapterId and
     * internalId are null.
     */
    public DownloadInfo(Parcel in) {
        this.fileType = FileType.getfromOrdinal(in.readInt());
        this.mCurrentBytes = in.readLong();
        this.totalBytes = in.readLong();
        this.file = new File(in.readString());
        this.uri = in.readString();
        this.mNumFailed = in.readInt();
    }
    
    public DownloadInfo(File file, FileType fileType, String uri, long totalBytes) {
        // nextInt(1001) is exclusive of its bound, so the fuzz runs from 0 to 1000 inclusive.
        mFuzz = Helpers.sRandom.nextInt(1001);
        this.file = file;
        this.fileType = fileType;
        this.uri = uri;
        this.totalBytes = totalBytes;
        // Progress fields start cleared; bookId and chapterId are left null here.
        resetDownload();
    }

    public FileType getFileType() {
        return fileType;
    }

    public File getFile() {
        return file;
    }

    public String getUri() {
        return uri;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public Long getInternalId() {
        return internalId;
    }

    /**
     * Clears only progress and retry state; file, uri, type, size, fuzz and the stored ids are
     * kept.
     */
    public void resetDownload() {
        mCurrentBytes = 0;
        mETag = "";
        mLastMod = 0;
        mStatus = 0;
        mControl = 0;
        mNumFailed = 0;
        mRetryAfter = 0;
        mRedirectCount = 0;
    }
    
    
    // Exponential backoff with a random fuzz, unless the server asked for a retry delay
    public long restartTime(long now) {
        // With no failures the download may restart at now; otherwise the delay is measured from
        // mLastMod, not from now.
        long when = now;
        if (mNumFailed != 0) {
            // A positive server-supplied delay replaces the backoff entirely.
            if (mRetryAfter > 0) {
                when = mLastMod + mRetryAfter;
            } else {
                // The base step is 30000 to 60030 depending on the fuzz and doubles per failure;
                // for example with mFuzz 500 and mNumFailed 3 it adds 1500 * 30 * 4 = 180000 to
                // mLastMod.
                when = mLastMod +
                        ((mFuzz+1000)*30) * (1<<(mNumFailed-1));
            }
        }

        return when;
    }

    public static DownloadInfo fromCursor(Cursor cursor) {
        // Passing through the main constructor resets progress and draws a new fuzz, after which
        // the stored values below overwrite the reset fields.
        DownloadInfo downloadInfo = new DownloadInfo(new File(cursor.getString(cursor.getColumnIndexOrThrow(DownloadInfoColumns.FILE)))
                                                    ,FileType.getfromOrdinal(cursor.getInt(cursor.getColumnIndexOrThrow(DownloadInfoColumns.FILE_TYPE)))
                                                    ,cursor.getString(cursor.getColumnIndexOrThrow(DownloadInfoColumns.URI))
                                                    ,cursor.getLong(cursor.getColumnIndexOrThrow(DownloadInfoColumns.TOTALBYTES)));
        downloadInfo.mETag = cursor.getString(cursor.getColumnIndexOrThrow(DownloadInfoColumns.ETAG));
        downloadInfo.mCurrentBytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadInfoColumns.CURRENTBYTES));
        downloadInfo.mLastMod = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadInfoColumns.LASTMOD));
        downloadInfo.mStatus = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadInfoColumns.STATUS));
        downloadInfo.mControl = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadInfoColumns.CONTROL));
        downloadInfo.mNumFailed = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadInfoColumns.NUM_FAILED));
        downloadInfo.mRetryAfter = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadInfoColumns.RETRY_AFTER));
        downloadInfo.mRedirectCount = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadInfoColumns.REDIRECT_COUNT));
        // Each lookup uses getColumnIndexOrThrow, so a cursor missing any of these columns fails
        // with an exception instead of yielding defaults.
        downloadInfo.internalId = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadInfoColumns._ID));
        downloadInfo.bookId = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadInfoColumns.BOOKID));
        downloadInfo.chapterId = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadInfoColumns.CHAPTERID));
        return downloadInfo;
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(DownloadInfoColumns.FILE, file.getAbsolutePath());
        values.put(DownloadInfoColumns.URI, uri);
        values.put(DownloadInfoColumns.TOTALBYTES, totalBytes);
        values.put(DownloadInfoColumns.ETAG, mETag);
        values.put(DownloadInfoColumns.CURRENTBYTES, mCurrentBytes);
        values.put(DownloadInfoColumns.LASTMOD, mLastMod);
        values.put(DownloadInfoColumns.STATUS, mStatus);
        values.put(DownloadInfoColumns.CONTROL, mControl);
        values.put(DownloadInfoColumns.NUM_FAILED, mNumFailed);
        values.put(DownloadInfoColumns.RETRY_AFTER, mRetryAfter);
        values.put(DownloadInfoColumns.REDIRECT_COUNT, mRedirectCount);
        // For objects not read from a cursor these ids are null and are stored as null values.
        values.put(DownloadInfoColumns.BOOKID, bookId);
        values.put(DownloadInfoColumns.CHAPTERID, chapterId);
        // Ordinals are persisted, so reordering or inserting FileType constants changes the
        // meaning of rows and Parcels already written.
        values.put(DownloadInfoColumns.FILE_TYPE, fileType.ordinal());

        return values;
    }

    /**
     * Suppresses the lint warning about verbose logging that is not wrapped in a log-level check.
     */
    @SuppressLint("LogConditional")
    public void logVerboseInfo() {
        Log.v("LMFileDownloader", "Service adding new entry");
        Log.v("LMFileDownloader", "BOOKID: " + bookId);
        Log.v("LMFileDownloader", "FILE: " + file);
        Log.v("LMFileDownloader", "URI     : " + uri);
        Log.v("LMFileDownloader", "CONTROL : " + mControl);
        Log.v("LMFileDownloader", "STATUS  : " + mStatus);
        Log.v("LMFileDownloader", "FAILED_C: " + mNumFailed);
        Log.v("LMFileDownloader", "RETRY_AF: " + mRetryAfter);
        Log.v("LMFileDownloader", "REDIRECT: " + mRedirectCount);
        Log.v("LMFileDownloader", "LAST_MOD: " + mLastMod);
        Log.v("LMFileDownloader", "TOTAL   : " + totalBytes);
        Log.v("LMFileDownloader", "CURRENT : " + mCurrentBytes);
        Log.v("LMFileDownloader", "ETAG    : " + mETag);
    }
    
    public static enum FileType{
        audio,
        text;

        /**
         * Searches the constants linearly; an unknown ordinal such as 2 throws
         * IllegalArgumentException, which makes fromCursor and the Parcel constructor fail on that
         * input.
         */
        static FileType getfromOrdinal(int ordinal) {
            for (FileType type : FileType.values()) {
                if(type.ordinal() == ordinal){
                    return type;
                }
            }
            throw new IllegalArgumentException("Ordinal does not exist in FileType "+ordinal);
        }

    }
}
