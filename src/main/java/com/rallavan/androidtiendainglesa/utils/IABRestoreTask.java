// SKELETON (issue 8 replaces it), compile-only.
package com.rallavan.androidtiendainglesa.utils;

import android.os.AsyncTask;

public class IABRestoreTask extends AsyncTask<Object, Void, IabResult> {
    public interface IABRestoreListener {
        void onRestoreComplete(IabResult result);
    }

    public IABRestoreTask(IABRestoreListener listener) {}

    @Override
    protected IabResult doInBackground(Object... params) { return new IabResult(); }
}
