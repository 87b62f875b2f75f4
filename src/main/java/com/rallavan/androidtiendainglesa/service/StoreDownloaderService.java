/*
 * Ties the downloader service to StoreDownloadAlarmReceiver by returning that receiver's class
 * name.
 */
package com.rallavan.androidtiendainglesa.service;

import com.rallavan.androidtiendainglesa.receiver.StoreDownloadAlarmReceiver;

public class StoreDownloaderService extends DownloaderService {


	@Override
    public String getAlarmReceiverClassName() {
        return StoreDownloadAlarmReceiver.class.getName();
    }


}
