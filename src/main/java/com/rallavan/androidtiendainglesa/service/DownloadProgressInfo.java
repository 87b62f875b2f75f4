package com.rallavan.androidtiendainglesa.service;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The progress of one book's download, handed from the downloader service to its clients
 * (IDownloaderClient.onDownloadProgress) and stored on the book's row of the library provider.
 */
public class DownloadProgressInfo implements Parcelable {
    /** Bytes of all the book's files; 0 or less while unknown. */
    public long mOverallTotal;
    /** Bytes downloaded so far. */
    public long mOverallProgress;
    /** Estimated milliseconds left. */
    public long mTimeRemaining;
    /** Current speed in bytes per millisecond. */
    public float mCurrentSpeed;

    public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining, float currentSpeed) {
        this.mOverallTotal = overallTotal;
        this.mOverallProgress = overallProgress;
        this.mTimeRemaining = timeRemaining;
        this.mCurrentSpeed = currentSpeed;
    }

    private DownloadProgressInfo(Parcel in) {
        this(in.readLong(), in.readLong(), in.readLong(), in.readFloat());
    }

    /**
     * @return the values for the progress columns of a book row of the library provider.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("totalBytes", mOverallTotal);
        values.put("currentBytes", mOverallProgress);
        values.put("timeRemaining", mTimeRemaining);
        values.put("currentSpeed", mCurrentSpeed);
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mOverallTotal);
        dest.writeLong(mOverallProgress);
        dest.writeLong(mTimeRemaining);
        dest.writeFloat(mCurrentSpeed);
    }

    public static final Parcelable.Creator<DownloadProgressInfo> CREATOR = new Parcelable.Creator<DownloadProgressInfo>() {
        public DownloadProgressInfo createFromParcel(Parcel in) {
            return new DownloadProgressInfo(in);
        }

        public DownloadProgressInfo[] newArray(int size) {
            return new DownloadProgressInfo[size];
        }
    };
}
