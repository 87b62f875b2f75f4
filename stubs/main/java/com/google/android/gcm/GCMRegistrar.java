// SKELETON (issue 13 replaces it): stand-in for the GCM client library, compile-only.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {
    private GCMRegistrar() {}
    public static boolean isRegistered(Context context) { return false; }
    public static boolean isRegisteredOnServer(Context context) { return false; }
    public static void setRegisteredOnServer(Context context, boolean flag) {}
    public static void register(Context context, String... senderIds) {}
    public static void unregister(Context context) {}
}
