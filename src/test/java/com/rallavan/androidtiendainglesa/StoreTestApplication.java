package com.rallavan.androidtiendainglesa;

import android.app.Application;

import storestub.StoreServer;

/**
 * The application Robolectric creates for every test (robolectric.properties): it starts the store
 * stand-in before any of the app's code reads Constants.BASE_URI, whatever the order of the tests.
 */
public class StoreTestApplication extends Application {
    static {
        StoreServer.start();
    }
}
