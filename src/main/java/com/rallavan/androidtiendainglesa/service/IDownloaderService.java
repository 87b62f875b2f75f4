/*
 * Requests a client can make of the download service, each naming a book.
 * DownloaderServiceMarshaller carries them across as messages.
 */
package com.rallavan.androidtiendainglesa.service;

import android.os.Messenger;

import com.rallavan.model.StoreBook;

public interface IDownloaderService {

	public static final int FLAGS_DOWNLOAD_OVER_CELLULAR = (1 << 0);

	public abstract void requestAbortDownload(StoreBook book);

	public abstract void requestPauseDownload(StoreBook book);

	public void requestContinueDownload(StoreBook book);

	void requestDownloadStatus(StoreBook book);

	public void onClientUpdated(Messenger clientMessenger, StoreBook book);

	

}
