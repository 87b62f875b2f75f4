/*
 * Checks that changes made on the preferences screen reach the rest of the app: reading style,
 * font size and autoscroll in the player, the notification opt-out in push registration, and
 * clearing the search history in the suggestions provider. Each test opens ConfigurationActivity
 * through openPreferences and taps rows with clickPreference or choose, which find preferences by
 * key in the screen's list and then drain the main looper so the click's work is done before
 * anything is asserted.
 */
package com.rallavan.androidtiendainglesa.view;

import static com.rallavan.androidtiendainglesa.GCMIntentServiceTest.runPushService;
import static com.rallavan.androidtiendainglesa.service.DownloadHarness.status;
import static com.rallavan.androidtiendainglesa.service.DownloadHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.provider.SearchRecentSuggestions;
import android.support.v4.content.ContextCompat;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.rallavan.androidtiendainglesa.R;
import com.rallavan.androidtiendainglesa.provider.LibraryManager;
import com.rallavan.androidtiendainglesa.provider.RecentSearchSuggestionProvider;
import com.rallavan.androidtiendainglesa.service.DownloadHarness;
import com.rallavan.androidtiendainglesa.service.DownloaderService;
import com.rallavan.model.StoreBook;
import com.rallavan.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import storestub.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aChangeOfReadingStyleFontSizeAndAutoscrollReachesTheReader() throws Exception {
        // A text book (no audio) got and downloaded, as the store's details screen and My books do.
        final StoreBook book = LibraryManager.insertBookWithStatus(app,
                new StoreBook("LMT00008", false, "plain", "El coloquio de los perros"), StoreBook.Status.METADATA_DOWNLOAD_REQUIRED);
        // Runs the started download service and waits for NO_DOWNLOAD_REQUIRED, so the chapters
        // exist locally before the chapter list opens.
        DownloaderService.startDownloadServiceIfRequired(app, book);
        new DownloadHarness().runStartedServices();
        waitFor(() -> status("LMT00008") == StoreBook.Status.NO_DOWNLOAD_REQUIRED);
        final ChapterListFragment.ChapterListActivity chapters = Robolectric.buildActivity(
                ChapterListFragment.ChapterListActivity.class, new Intent().putExtra("item", (android.os.Parcelable) book)).setup().get();
        final GridView list = chapters.findViewById(R.id.gridView);
        // This book's chapter list is expected to show two rows.
        waitFor(() -> list.getCount() == 2);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        final AudioPlayerFragment.AudioPlayerActivity player = Robolectric.buildActivity(
                AudioPlayerFragment.AudioPlayerActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Switching to reading shows the text view; 18 is its text size before any preference
        // changes.
        shadowOf(player).clickMenuItem(R.id.read_menu);
        final TextView text = player.findViewById(R.id.booktext);
        assertEquals(18f, text.getTextSize(), 0.01f);

        shadowOf(player).clickMenuItem(R.id.tool_menu);
        // The player starts the preferences for a result; the recorded request is reused so the
        // result goes back to that same request.
        final Intent request = shadowOf(player).getNextStartedActivityForResult().intent;
        final ConfigurationActivity preferences = openPreferences(request);
        // Entries are zero-based indexes into each list dialog, and the autoscroll switch is
        // turned on before its speed is chosen; the assertions at the end show what these picks
        // did.
        choose(preferences, "pref_ebook_color", 2);
        choose(preferences, "pref_font_size", 3);
        clickPreference(preferences, "pref_autoscroll");
        choose(preferences, "pref_autoscroll_speed", 3);
        // Home in the action bar finishes the preferences screen.
        shadowOf(preferences).clickMenuItem(android.R.id.home);
        assertTrue(preferences.isFinishing());
        // The result is RESULT_CANCELED with no data, yet the assertions below pass, so the player
        // applies the new settings on return without reading them from the result.
        shadowOf(player).receiveResult(request, Activity.RESULT_CANCELED, null);

        assertEquals(ContextCompat.getColor(app, R.color.style_night_textColor), text.getCurrentTextColor());
        assertEquals(ContextCompat.getColor(app, R.color.style_night_background), ((ColorDrawable) text.getBackground()).getColor());
        assertEquals(26f, text.getTextSize(), 0.01f);
        // A positive scroll offset shows autoscroll moved the text.
        waitFor(() -> text.getScrollY() > 0);
    }

    @Test
    public void turningNotificationsOffMakesTheMainScreenUnregisterAtItsNextStart() {
        // The first start of the main screen registers for push; runPushService returns the id
        // that StoreServer then holds.
        Robolectric.buildActivity(MainActionBarActivity.class).setup();
        final String regId = runPushService();
        assertTrue(StoreServer.registrations().containsKey(regId));

        final ConfigurationActivity preferences = openPreferences(new Intent());
        clickPreference(preferences, "pref_notification");
        // The change only takes effect at the next start of the main screen; its push run removes
        // the id on the server and clears GCMRegistrar's registration.
        Robolectric.buildActivity(MainActionBarActivity.class).setup();
        runPushService();

        assertFalse(StoreServer.registrations().containsKey(regId));
        assertFalse(GCMRegistrar.isRegistered(app));
        assertFalse(GCMRegistrar.isRegisteredOnServer(app));
    }

    @Test
    public void clearingTheSearchHistoryEmptiesTheSuggestions() throws Exception {
        final Uri suggestions = Uri.parse("content://" + Constants.LM_SEARCH_CONTENT_RESOLVER_AUTHORITY + "/suggestions");
        // Saves the query through the platform's SearchRecentSuggestions with the same authority
        // and mode as the app's provider.
        new SearchRecentSuggestions(app, Constants.LM_SEARCH_CONTENT_RESOLVER_AUTHORITY, RecentSearchSuggestionProvider.MODE)
                .saveRecentQuery("dickens", null);
        // The platform saves the query on a thread of its own.
        waitFor(() -> count(suggestions) == 1);

        // The count is asserted without waiting, since clickPreference idles the main looper after
        // the tap.
        clickPreference(openPreferences(new Intent()), Constants.PREFKEY_CLEAN_SEARCH_SUGGESTIONS);

        assertEquals(0, count(suggestions));
    }

    public static ConfigurationActivity openPreferences(Intent intent) {
        return Robolectric.buildActivity(ConfigurationActivity.class, intent).setup().get();
    }

    /** Taps the preference's row in the screen's list. */
    public static void clickPreference(ConfigurationActivity preferences, String key) {
        // Adapter items that are not Preference objects, or have other keys, are skipped. A key
        // that matches nothing clicks nothing and raises no error; a key on several rows clicks
        // each.
        final ListView list = preferences.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            final Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        // Idling runs the work the click posted, such as showing a dialog or saving the
        // preference.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the list preference and picks its entry at the index in the dialog. */
    private static void choose(ConfigurationActivity preferences, String key, int entry) {
        // After the click the latest dialog is the list preference's, and entry is a zero-based
        // index into its list.
        clickPreference(preferences, key);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int count(Uri uri) {
        // try-with-resources closes the cursor; a null cursor would throw on getCount.
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }
}
