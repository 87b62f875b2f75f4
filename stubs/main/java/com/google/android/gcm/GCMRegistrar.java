// Stand-in for the old GCM client library (com.google.android.gcm, not served by any registry) and
// for the push service behind it: register() gives the device a registration id tied to the app and
// its senders, and delivers the result to the app as the push service would (a c2dm REGISTRATION
// broadcast that GCMBroadcastReceiver hands to the app's GCMIntentService); unregister() likewise.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {}

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).apply();
    }

    /** The push service's side: one id per device, app and set of senders. */
    public static void register(Context context, String... senderIds) {
        Intent result = new Intent(ACTION_REGISTRATION);
        if (senderIds == null || senderIds.length == 0) {
            result.putExtra(EXTRA_ERROR, "INVALID_SENDER");
        } else {
            String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String key = device + "/" + context.getPackageName() + "/" + String.join(",", senderIds);
            result.putExtra(EXTRA_REGISTRATION_ID,
                    "APA91" + UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString().replace("-", ""));
        }
        deliver(context, result);
    }

    public static void unregister(Context context) {
        deliver(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_UNREGISTERED, context.getPackageName()));
    }

    static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(PROPERTY_REG_ID, regId).apply();
    }

    private static void deliver(Context context, Intent result) {
        String pkg = context.getPackageName();
        context.sendBroadcast(result.setPackage(pkg).addCategory(pkg));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }
}
