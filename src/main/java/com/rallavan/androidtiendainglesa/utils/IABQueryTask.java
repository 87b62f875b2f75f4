// SKELETON (issue 8 replaces it), compile-only.
package com.rallavan.androidtiendainglesa.utils;

import com.rallavan.util.http.SupportAsyncTask;
import com.rallavan.util.threads.Priority;

import java.util.Map;

public class IABQueryTask extends SupportAsyncTask<Object, Void, Object> {
    public interface IABQueryListener {
        void onSuccess(Map<String, String> resultMap);
        void onError(Exception e);
    }

    public IABQueryTask(IABQueryListener listener) { super(Priority.normal); }

    @Override
    protected Object doInBackground(Object... params) { return null; }
}
