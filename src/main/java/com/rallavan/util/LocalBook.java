/*
 * Maps a book's repository id to paths under a "library" folder in the app's external files
 * directory. Each book gets its own folder holding chapter audio (chapterId.m4a), chapter text
 * (chapterId.txt), books.json, config.json and a receipt file. One shared instance is built on
 * first request; these methods only build File paths.
 */
package com.rallavan.util;

import android.content.Context;
import android.net.Uri;

import com.rallavan.model.Chapter;
import com.rallavan.model.StoreBook;

import java.io.File;

public class LocalBook {

	private static LocalBook instance = null;
	private final File dataPath;
	

	/**
	 * Synchronized so that concurrent first calls create only one instance, built from the
	 * application context.
	 */
	public static synchronized LocalBook getInstance(final Context context) {
		if (instance == null) {
			instance = new LocalBook(context.getApplicationContext());
		}
		return instance;
	}

	private LocalBook(Context context) {
		File extPath = AndroidUtils.getExternalStoreFilesDir(context);
		// If this throws, instance stays null, so a later getInstance call tries again.
		if (extPath == null) {
			throw new IllegalStateException("Storage not prepared yet");
		}
        this.dataPath = new File(extPath, "library");
	}

    public File bookFilesFolder(String appStoreId) {
        return new File(dataPath, appStoreId);
    }

    public File receiptPathForAppStoreId(String appStoreId){
        return new File(new File(dataPath, appStoreId), "receipt");
    }

	/**
	 * Uses the book's repository id as the folder, so chapter "c1" resolves to
	 * library/<repositoryId>/c1.m4a.
	 */
	public Uri getAudioUri(Chapter chapter, StoreBook book) {
		return Uri.fromFile(getBookAudioFileForAppStoreId(book.getRepositoryId(), chapter.getChapterId()));
	}
	
	public File getMetadataFileForAppStoreId(String appStoreId) {
		File bookDir = new File(dataPath, appStoreId);
        return new File(bookDir, "books.json");
	}

    public File getBookAudioFileForAppStoreId(String appStoreId, String chapterId) {
        File bookDir = new File(dataPath, appStoreId);
        return new File(bookDir, chapterId + "." + Constants.BOOK_AUDIO_FORMAT);
    }

    public File getConfigurationFileForAppStoreId(String appStoreId) {
        File bookDir = new File(dataPath, appStoreId);
        return new File(bookDir, "config.json");
    }

    public File getBookTextFileForAppStoreId(String bookRepositoryId, String chapterId) {
        File bookDir = new File(dataPath, bookRepositoryId);
        return new File(bookDir, chapterId + ".txt");
    }

}
