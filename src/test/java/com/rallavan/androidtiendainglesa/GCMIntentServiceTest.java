/*
 * Checks the app's push-message handling under Robolectric. It covers three cases: the main screen
 * opened with notifications on registers the device with the store server, a top message posts a
 * notification whose tap opens the main screen on its third tab, and a type switched off in the
 * preferences posts nothing. runPushService is the shared step: it drains the main looper and then
 * every recorded service start, running the push service inline for each, so callers can assert
 * right after it returns.
 */
package com.rallavan.androidtiendainglesa;

import static com.rallavan.androidtiendainglesa.view.ConfigurationActivityTest.clickPreference;
import static com.rallavan.androidtiendainglesa.view.ConfigurationActivityTest.openPreferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.google.android.gcm.GCMRegistrar;
import com.rallavan.androidtiendainglesa.view.MainActionBarActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storestub.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    /**
     * The application Robolectric makes for this test, used for registrar queries, broadcasts and
     * the notification manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Plays the phone: delivers the push client's pending broadcasts and runs the app's push service
     * for each intent its receiver started it with; returns the last registration id handed over.
     */
    public static String runPushService() {
        final Application app = RuntimeEnvironment.getApplication();
        // Idling the main looper lets queued broadcasts reach their receivers, which is what
        // records the service starts read below; without it the loop could find none.
        shadowOf(Looper.getMainLooper()).idle();
        String regId = null;
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop ends once the queue is
        // empty; starts of other services are consumed and skipped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && GCMIntentService.class.getName().equals(intent.getComponent().getClassName())) {
                // handleIntent runs the intent service's work on this thread, so its effects are
                // in place when the call returns.
                Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
                // Only intents carrying registration_id change the result: a later intent without
                // one keeps the earlier id, and if none carries it the method returns null.
                regId = intent.getStringExtra("registration_id") != null ? intent.getStringExtra("registration_id") : regId;
            }
        }
        return regId;
    }

    @Test
    public void theMainScreenWithNotificationsOnRegistersTheDeviceWithTheStore() {
        Robolectric.buildActivity(MainActionBarActivity.class).setup();
        final String regId = runPushService();

        assertNotNull(regId);
        assertTrue(GCMRegistrar.isRegistered(app));
        assertTrue(GCMRegistrar.isRegisteredOnServer(app));
        assertTrue(StoreServer.registrations().containsKey(regId));
    }

    @Test
    public void aTopMessageShowsTheTopNotificationThatOpensTheMainScreenOnTheTopTab() {
        receive("istop", "true");

        // getNotification returns null when nothing was posted under this id, so a missing
        // notification fails on the next line.
        final Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(99996);
        assertEquals(app.getString(R.string.notification_top, app.getString(R.string.app_name)),
                String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Los libros más leídos", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));

        final Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Launching the activity with the intent saved in the notification's PendingIntent stands
        // for the user's tap; item 2 of the zero-based pager is the third tab.
        final MainActionBarActivity main = Robolectric.buildActivity(MainActionBarActivity.class, tap).setup().get();
        assertEquals(2, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void aTypeTurnedOffInThePreferencesShowsNothing() {
        // Clicking the top-notification preference before the message arrives turns that type off.
        clickPreference(openPreferences(new Intent()), "pref_notification_top");

        receive("istop", "true");

        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    /** The push service delivers a message from the store to the app. */
    private void receive(String type, String value) {
        // Built as the push client delivers a message: the RECEIVE action, limited to this package
        // and carrying it as category, with the type flag and the text as extras.
        final Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(app.getPackageName()).addCategory(app.getPackageName())
                .putExtra(type, value).putExtra("text", "Los libros más leídos");
        app.sendBroadcast(message);
        // Running the push service here makes delivery synchronous for the assertions that follow.
        runPushService();
    }
}
