package com.rallavan.androidtiendainglesa.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rallavan.androidtiendainglesa.service.DownloaderClientMarshaller;

/**
 * Starts the download service, if required, when the alarm is received.
 */
public class StoreDownloadAlarmReceiver extends BroadcastReceiver {

    /**
     * The alarm carries no book, so the start check runs with a null StoreBook.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        DownloaderClientMarshaller.startDownloadServiceIfRequired(context, null);
    }

}
