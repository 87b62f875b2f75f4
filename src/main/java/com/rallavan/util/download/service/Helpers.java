package com.rallavan.util.download.service;

import android.os.SystemClock;

import java.io.File;
import java.util.Locale;
import java.util.Random;

/**
 * Small shared pieces of the book downloader: the random source for retry fuzz, the name a file
 * is downloaded under until it is complete, and the texts of the progress notification.
 */
public class Helpers {

    /** Random source shared by the downloads, e.g. DownloadInfo's retry fuzz. */
    public static final Random sRandom = new Random(SystemClock.uptimeMillis());

    /** Suffix of a file that is still being downloaded. */
    private static final String TEMP_EXT = ".tmp";

    private Helpers() {}

    /**
     * @return the file that a download of the given file is written to until it is complete,
     * beside it with TEMP_EXT appended: book/1.m4a becomes book/1.m4a.tmp.
     */
    public static File generateTempSaveFileName(File file) {
        return new File(file.getPath() + TEMP_EXT);
    }

    /**
     * @return the downloaded and total byte counts in megabytes, e.g. "1.50MB / 3.00MB" for
     * 1572864 of 3145728 bytes; an empty text while the total is unknown (0 or less).
     */
    public static String getDownloadProgressString(long overallProgress, long overallTotal) {
        if (overallTotal <= 0) {
            return "";
        }
        return String.format(Locale.getDefault(), "%.2fMB / %.2fMB", overallProgress / 1048576f,
                overallTotal / 1048576f);
    }

    /**
     * @param timeRemaining milliseconds
     * @return "m:ss" under an hour, "h:mm:ss" from an hour on: 65000 gives "1:05", 3723000 gives
     * "1:02:03".
     */
    public static String getTimeRemaining(long timeRemaining) {
        final long seconds = timeRemaining / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
