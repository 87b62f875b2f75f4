// SKELETON (issue 9 replaces it), compile-only.
package com.rallavan.androidtiendainglesa.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

import com.rallavan.model.StoreBook;

public abstract class DownloaderService extends Service implements IDownloaderService {
    public static boolean startDownloadServiceIfRequired(Context context, StoreBook book) { return false; }
    public abstract String getAlarmReceiverClassName();
    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public void requestAbortDownload(StoreBook book) {}
    @Override public void requestPauseDownload(StoreBook book) {}
    @Override public void requestContinueDownload(StoreBook book) {}
    @Override public void requestDownloadStatus(StoreBook book) {}
    @Override public void onClientUpdated(Messenger clientMessenger, StoreBook book) {}
}
