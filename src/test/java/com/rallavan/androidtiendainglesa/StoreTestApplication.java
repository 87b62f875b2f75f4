package com.rallavan.androidtiendainglesa;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;

import storestub.StoreServer;

/**
 * The application Robolectric creates for every test (robolectric.properties): it starts the store
 * stand-in before any of the app's code reads Constants.BASE_URI, whatever the order of the tests.
 */
public class StoreTestApplication extends Application {
    static {
        StoreServer.start();
    }

    /**
     * Robolectric makes a manifest's provider on its first use, with the application of that moment.
     * A loader that the last test's screens left running can make one between two tests, with no
     * application, and it would stay for this test; so the app's providers are made afresh here.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void onCreate() {
        super.onCreate();
        try {
            for (ProviderInfo info : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(info.name), info.authority);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
