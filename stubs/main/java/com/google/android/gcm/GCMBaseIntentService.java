// SKELETON (issue 13 replaces it): stand-in for the GCM client library, compile-only.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    protected GCMBaseIntentService(String... senderIds) { super("GCMIntentService"); }
    @Override protected void onHandleIntent(Intent intent) {}
    protected abstract void onMessage(Context context, Intent intent);
    protected abstract void onError(Context context, String errorId);
    protected boolean onRecoverableError(Context context, String errorId) { return true; }
    protected abstract void onRegistered(Context context, String registrationId);
    protected abstract void onUnregistered(Context context, String registrationId);
}
