package com.rallavan.androidtiendainglesa.utils;

import android.os.AsyncTask;

/**
 * Restores purchases: installs every item the billing service reports owned. Run with
 * execute(iabHelper, null); the listener hears the result unless the task was cancelled.
 */
public class IABRestoreTask extends AsyncTask<Object, Void, IabResult> {

    public interface IABRestoreListener {
        void onRestoreComplete(IabResult result);
    }

    private final IABRestoreListener listener;

    public IABRestoreTask(IABRestoreListener listener) {
        this.listener = listener;
    }

    @Override
    protected IabResult doInBackground(Object... params) {
        return ((IabHelper) params[0]).restorePurchases();
    }

    @Override
    protected void onPostExecute(IabResult result) {
        listener.onRestoreComplete(result);
    }
}
