/*
 * Callback contract a download client implements. DownloaderClientMarshaller's Proxy sends each
 * call as a message, and its Stub replays that message onto a real implementation on the main
 * thread. The STATE_ codes are the newState values passed to onDownloadStateChanged.
 */
package com.rallavan.androidtiendainglesa.service;

import android.os.Messenger;

import com.rallavan.model.StoreBook;
import com.rallavan.util.download.service.impl.DownloadInfo;

public interface IDownloaderClient {

	/**
	 * The state codes run from 1 to 21 with no gaps or repeats. Both sides compare them as raw
	 * ints, so renumbering one changes what the other side reads.
	 */
	public static final int STATE_IDLE = 1 ;
	public static final int STATE_FETCHING_URL = 2 ;
	public static final int STATE_CONNECTING = 3 ;
	public static final int STATE_DOWNLOADING = 4 ;
	public static final int STATE_COMPLETED = 5 ;
	public static final int STATE_PAUSED_NETWORK_UNAVAILABLE = 6 ;
	public static final int STATE_PAUSED_BY_REQUEST = 7 ;
	public static final int STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION = 8 ;
	public static final int STATE_PAUSED_NEED_CELLULAR_PERMISSION = 9 ;
	public static final int STATE_PAUSED_WIFI_DISABLED = 10 ;
	public static final int STATE_PAUSED_NEED_WIFI = 11 ;
	public static final int STATE_PAUSED_ROAMING = 12 ;
	public static final int STATE_PAUSED_NETWORK_SETUP_FAILURE = 13 ;
	public static final int STATE_PAUSED_SDCARD_UNAVAILABLE = 14 ;
	public static final int STATE_FAILED_UNLICENSED = 15 ;
	public static final int STATE_FAILED_FETCHING_URL = 16 ;
	public static final int STATE_FAILED_SDCARD_FULL = 17 ;
	public static final int STATE_FAILED_CANCELED = 18;
	public static final int STATE_FAILED = 19 ;
	public static final int STATE_ON_QUEUE = 20 ;
	public static final int STATE_FAILED_PREPARING_BOOK = 21 ;

	public void onDownloadProgress(DownloadProgressInfo progress, StoreBook book);

	public void onDownloadStateChanged(int newState, StoreBook book, DownloadInfo info);

	/**
	 * Receives the service's Messenger, either from the binding callback in Stub or from a
	 * MSG_ONSERVICECONNECTED message.
	 */
	public void onServiceConnected(Messenger m);

	/**
	 * Called by Stub.connect when bindService fails.
	 */
	public void onNoActiveService();

}
