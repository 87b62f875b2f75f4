/*
 * Turns incoming push messages into system notifications and reports registration changes to the
 * store server. onMessage checks the global notification setting, then sendNotification reads
 * string flags from the message extras and picks a title, target tab and notification id from the
 * first enabled message type. It then posts a notification that reopens MainActionBarActivity.
 * onRegistered and onUnregistered pass the registration id to StoreUrl.storeUrlRegisterGcm with
 * true or false, and store its result through GCMRegistrar.setRegisteredOnServer.
 */
package com.rallavan.androidtiendainglesa;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.rallavan.androidtiendainglesa.utils.StoreUrl;
import com.rallavan.androidtiendainglesa.view.MainActionBarActivity;
import com.rallavan.model.Configuration;
import com.rallavan.util.Constants;

/**
 * Servicio de notificaciones push
 */
public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = GCMIntentService.class.getName();

	/**
	 * Fetched once in onCreate, which the service lifecycle runs before any onMessage, so
	 * sendNotification can use it directly.
	 */
	private NotificationManager mNotificationManager;

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	protected void onError(Context context, String errorId) {
		if (Constants.DO_LOGGING) {
			Log.w(TAG, "Failed to register on server with error " + errorId);
		}
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		if (Constants.DO_LOGGING) {
			Log.w(TAG, "Failed to register on server, will retry - " + errorId);
		}
		// The superclass result decides whether registration is retried; the logging here does not
		// change that.
		return super.onRecoverableError(context, errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		if (Configuration.isNotificationEnabled(context, true)) {
			sendNotification(context, intent.getExtras());
		}
	}

	private void sendNotification(Context context, Bundle extras) {

		Intent newIntent = new Intent();
		newIntent.setClass(context, MainActionBarActivity.class);
		// SINGLE_TOP with CLEAR_TOP reuses an existing MainActionBarActivity instead of stacking a
		// new copy, so the tab extra reaches the running activity.
		newIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Boolean.parseBoolean is true only for "true" in any letter case, and false for null, so
		// a missing flag counts as off.
		boolean isnew = Boolean.parseBoolean(extras.getString("isnew"));
		boolean ispromo = Boolean.parseBoolean(extras.getString("ispromo"));
		boolean istop = Boolean.parseBoolean(extras.getString("istop"));
		boolean sound = Boolean.parseBoolean(extras.getString("sound"));

		String contentTitle = "";
		// Each type keeps its own id, so a new message replaces the earlier notification of the
		// same type while the other types stay visible.
		int notifyId = 99999;
		// Types are tried in the order promo, new, top. For example, a message flagged both promo
		// and new, with promo notifications turned off, falls through to new and gets tab "new"
		// and id 99997.
		if (ispromo && Configuration.isNotificationPromo(context)) {
			contentTitle = getString(R.string.notification_promo,
					getString(R.string.app_name));
			newIntent.putExtra("tab", "promo");
			notifyId = 99998;
		} else if (isnew && Configuration.isNotificationNew(context)) {
			contentTitle = getString(R.string.notification_new,
					getString(R.string.app_name));
			newIntent.putExtra("tab", "new");
			notifyId = 99997;
		} else if (istop && Configuration.isNotificationTop(context)) {
			contentTitle = getString(R.string.notification_top,
					getString(R.string.app_name));
			newIntent.putExtra("tab", "top");
			notifyId = 99996;
		} else if (!(ispromo || isnew || istop)) {
			// Notificación por defecto, sin tipo indicado
			contentTitle = getString(R.string.notification_default,
					getString(R.string.app_name));
		} else {
			// Tipo de notificación desactivado: no se muestra
			return;
		}

		// The notification id doubles as the request code, so types do not overwrite each other's
		// PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras of one with the same code.
		PendingIntent pendingNotificationIntent = PendingIntent.getActivity(
				context, notifyId, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new NotificationCompat.Builder(getApplicationContext())
				.setSmallIcon(R.drawable.notification)
				.setContentIntent(pendingNotificationIntent).setContentTitle(contentTitle)
				.setContentText(extras.getString("text")).setTicker(contentTitle)
				.setAutoCancel(true)
				.setDefaults(((sound) ? Notification.DEFAULT_SOUND : 0) | Notification.DEFAULT_LIGHTS)
				.setOnlyAlertOnce(false).setPriority(Notification.PRIORITY_MAX)
				.setOngoing(false).build();

		mNotificationManager.notify(notifyId, notification);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		GCMRegistrar.setRegisteredOnServer(context,
				StoreUrl.storeUrlRegisterGcm(registrationId, true, context));
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		GCMRegistrar.setRegisteredOnServer(context,
				StoreUrl.storeUrlRegisterGcm(registrationId, false, context));
	}
}
