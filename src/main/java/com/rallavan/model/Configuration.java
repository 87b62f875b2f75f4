package com.rallavan.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import com.rallavan.androidtiendainglesa.R;

/**
 * Static accessors for the default shared preferences; each getter falls back to the given or
 * built-in default when its key is absent. Stored values are found by these key strings, so
 * renaming a key drops the saved setting.
 */
public final class Configuration {
	
	/**
	 * No instances; all members are static.
	 */
	private Configuration() {}
	
	/**
	 * Gets the continuous play preference status
	 * 
	 * @param ctx The current application context
	 * @param defVal the default value to be used if the continuous play flag is not set in the preferences.
	 * @return true, if the continuous play flag is on.
	 */
	public static boolean isContinuousPlay(Context ctx, boolean defVal) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("pref_continous_play", defVal);
	}
	
	/**
	 * Gets the scroll preference status
	 * 
	 * @param ctx The current application context
	 * @param defVal the default value to be used if the autoscroll flag is not set in the preferences.
	 * @return true, if autoscroll flag is on.
	 */
	public static boolean isAutoscroll(Context ctx, boolean defVal) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("pref_autoscroll", defVal);
	}	
	
	/**
	 * Gets the autoscroll speed.
	 * 
	 * @param ctx The current application context
	 * @param defVal the default value to be used if the autoscroll speed flag is not set in the preferences
	 * @return the autoscroll speed
	 */
	public static int getAutoscrollSpeed(Context ctx, int defVal) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getInt("pref_autoscroll_speed", defVal);
	}
	
	/**
	 * Gets the font size dimen in the preferences.
	 * 
	 * @param ctx The current application context
	 * 
	 * @return The font size
	 */
	public static float getFontSizeResource(Context ctx) {
		// The font size is stored as a string and parsed to a float; an unparsable value falls
		// back to 18, so "20" gives 20.0f and "big" gives 18.0f.
		float fontSize;
		try {
			fontSize = 	Float.valueOf(PreferenceManager.getDefaultSharedPreferences(ctx).getString("pref_font_size", ctx.getString(R.string.fontsize_normal_id)));
		} catch (NumberFormatException nFe) {
			fontSize = 18;
		}		
		return fontSize;
	}
	
	/**
	 * Gets the string with the css ids.
	 * 
	 * @param ctx The current application context
	 * 
	 * @return the book style string
	 */
	public static String getBookStyleResource(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("pref_ebook_color", ctx.getString(R.string.style_retro_id));
	}
	
	/**
	 * Gets the font type used in the reader app. <br />
	 * 
	 * @param ctx The current application context
	 * 
	 * @return the font type
	 */
	public static Typeface getFontTypeResource(Context ctx) {
		Typeface typeface = Typeface.SANS_SERIF;;
		// Only "monospace" and "serif" pick other faces; any other stored value keeps sans serif.
		String fontType = PreferenceManager.getDefaultSharedPreferences(ctx).getString("pref_font_type", ctx.getString(R.string.fonttype_sans_id));

		if ("monospace".equals(fontType)) {
			typeface = Typeface.MONOSPACE;
		} else if ("serif".equals(fontType)) {
			typeface = Typeface.SERIF;
		} 		
		return typeface;
	}
	
	/**
	 * Gets the push notification enabled setting
	 * 
	 * @param ctx The current application context
	 * @param defVal The default setting
	 * @return True if enabled in the preferences, false if not.
	 */
	public static boolean isNotificationEnabled(Context ctx, boolean defVal) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("pref_notification", defVal);
	}
	
	/**
	 * Gets the push notification enabled setting for promotions
	 * 
	 * @param ctx The current application context
	 * @return True if enabled, false if disabled
	 */
	public static boolean isNotificationPromo(Context ctx) {
		// The promotion, top and new notification flags are on unless turned off.
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("pref_notification_promo", true);
	}
	
	/**
	 * Gets the push notification enabled setting for top books
	 * 
	 * @param ctx The current application context
	 * @return True if enabled, false if disabled
	 */
	public static boolean isNotificationTop(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("pref_notification_top", true);
	}
	
	/**
	 * Gets the push notification enabled setting for new books
	 * 
	 * @param ctx The current application context
	 * @return True if enabled, false if disabled
	 */
	public static boolean isNotificationNew(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("pref_notification_new", true);
	}
	
	/**
	 * Gets the download flags.
	 * 
	 * @param ctx The current application context
	 * @return The download flags, 1 if not set.
	 */
	public static int getDownloadFlags(Context ctx) {
		// Without a stored value the flags are 1.
		return PreferenceManager.getDefaultSharedPreferences(ctx).getInt("downloadFlags", 1);
	}
	
	/**
	 * Gets the store preferences.
	 * 
	 * @param ctx The current application context.
	 * @param book The selected book.
	 * @return The preferences for this store book.
	 */
	public static SharedPreferences getStorePreferences(Context ctx, StoreBook book) {
		// One preference file per store book: the repository id is appended directly, so id 42
		// uses "com.rallavan.androidtiendainglesa42".
		return ctx.getApplicationContext().getSharedPreferences("com.rallavan.androidtiendainglesa" + book.getRepositoryId(), Context.MODE_PRIVATE);
	}

}
