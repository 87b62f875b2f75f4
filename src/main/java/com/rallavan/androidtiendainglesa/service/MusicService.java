// SKELETON (issue 10 replaces it), compile-only.
package com.rallavan.androidtiendainglesa.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.rallavan.model.StoreBook;

public class MusicService extends Service {
    public interface PositionChangeListener {
        void stateChanged(int state, StoreBook book, int position);
        void onChapterChanged(int chapter, StoreBook book);
        void onError(Throwable e);
        void onProgress(int duration, int time, StoreBook book, int position);
    }

    public class AudioServiceBinder extends Binder {
        public StoreBook getCurrentItem() { return null; }
        public void stop() {}
        public void seekTo(int ms) {}
        public void registerPositionListener(PositionChangeListener listener) {}
        public void unregisterPositionListener() {}
    }

    @Override public IBinder onBind(Intent intent) { return new AudioServiceBinder(); }
}
