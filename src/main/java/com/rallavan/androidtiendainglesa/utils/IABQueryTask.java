package com.rallavan.androidtiendainglesa.utils;

import com.rallavan.util.http.SupportAsyncTask;
import com.rallavan.util.threads.Priority;

import java.util.List;
import java.util.Map;

/**
 * Asks the billing service for the prices of a list of skus: run with
 * executeOnExecutorCustom(executor, iabHelper, skus); the listener hears on the main thread.
 */
public class IABQueryTask extends SupportAsyncTask<Object, Void, Object> {

    public interface IABQueryListener {
        /** @param resultMap sku -> price, for the skus the billing service sells */
        void onSuccess(Map<String, String> resultMap);

        void onError(Exception e);
    }

    private final IABQueryListener listener;

    public IABQueryTask(IABQueryListener listener) {
        super(Priority.normal);
        this.listener = listener;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Object doInBackground(Object... params) {
        try {
            return ((IabHelper) params[0]).queryPrices((List<String>) params[1]);
        } catch (Exception e) {
            return e;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof Exception) {
            listener.onError((Exception) result);
        } else {
            listener.onSuccess((Map<String, String>) result);
        }
    }
}
