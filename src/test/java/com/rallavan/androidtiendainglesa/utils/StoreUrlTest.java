/*
 * Exercises StoreUrl and the store URLs the app builds: download URLs prepared for a book's
 * chapter files, push registration calls whose outcome follows the store's answer, and banner
 * links that openUri turns into activity starts. StoreServer answers the requests and records what
 * it received, so tests can check registrations or force failures. For links, openUri may first
 * fetch the linked author or book, so opened idles the main looper until a started activity
 * appears; target reduces an intent to the activity class, or to its action when it names no
 * component.
 */
package com.rallavan.androidtiendainglesa.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.rallavan.androidtiendainglesa.provider.LibraryManager;
import com.rallavan.androidtiendainglesa.provider.LibraryProvider;
import com.rallavan.androidtiendainglesa.view.AuthorDetailsFragment;
import com.rallavan.androidtiendainglesa.view.AuthorListFragment;
import com.rallavan.androidtiendainglesa.view.BookDetailsFragment;
import com.rallavan.androidtiendainglesa.view.CategoryBookListFragment;
import com.rallavan.androidtiendainglesa.view.CategoryListFragment;
import com.rallavan.androidtiendainglesa.view.FeaturedListFragment;
import com.rallavan.model.StoreAuthor;
import com.rallavan.model.StoreBook;
import com.rallavan.model.StoreCategory;
import com.rallavan.util.AndroidUtils;
import com.rallavan.util.Constants;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storestub.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class StoreUrlTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void chapterFilesAreAskedOfTheStoreWithTheDevice() throws Exception {
        // LMT00001 has four chapters, each with audio and text
        final StoreBook book = LibraryManager.insertBookWithStatus(context,
                new StoreBook("LMT00001", true, "plain", "Don Quijote de la Mancha I"),
                StoreBook.Status.METADATA_DOWNLOAD_REQUIRED);
        // Preparing the download fetches the book's metadata and writes its download rows.
        assertTrue(LibraryManager.prepareBookDownload(context, book));

        final List<String> urls = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(
                LibraryProvider.getUri(LibraryProvider.BOOK_DOWNLOADS, book.getInternalId()), null, null, null, null)) {
            while (c.moveToNext()) {
                urls.add(c.getString(c.getColumnIndexOrThrow("URI")));
                assertTrue(c.getLong(c.getColumnIndexOrThrow("TOTALBYTES")) > 0);
            }
        }
        // Four chapters, each with an audio and a text file, give 4 × 2 = 8 rows.
        assertEquals(8, urls.size());
        // The device part ends with & because further parameters follow it, so the checks below
        // compare prefixes only.
        final String device = "&" + Constants.UDID_PARAMETER + "=" + AndroidUtils.getUdid(context) + "&shop=androidtiendainglesa&";
        // Row 0 holds chapter 1's audio and row 1 its text.
        assertTrue(urls.get(0), urls.get(0).startsWith(Constants.BASE_URI + "download/audios/LMT00001-1?book=LMT00001" + device));
        assertTrue(urls.get(1), urls.get(1).startsWith(Constants.BASE_URI + "download/text/1?book=LMT00001" + device));
    }

    @Test
    public void pushRegistrationFollowsTheStoreAnswer() {
        assertTrue(StoreUrl.storeUrlRegisterGcm("reg-1", true, context));
        // The store records the registration id against the device's UDID.
        assertEquals(AndroidUtils.getUdid(context), StoreServer.registrations().get("reg-1"));
        // With false the call returns false for the same id.
        assertFalse(StoreUrl.storeUrlRegisterGcm("reg-1", false, context));
        // Makes the store fail notification requests, so registration reports false.
        StoreServer.failRequests("notification");
        try {
            assertFalse(StoreUrl.storeUrlRegisterGcm("reg-2", true, context));
        } finally {
            // Clearing the failure in finally keeps later store requests answered normally even
            // when the assertion fails.
            StoreServer.failRequests(null);
        }
    }

    /** The activity that openUri starts for link, waiting for the author or book it fetches first. */
    private static Intent opened(AppCompatActivity activity, String link) {
        final Bundle extras = new Bundle();
        extras.putString("title", "Destacados");
        StoreUrl.openUri(activity, extras, link);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Polls for up to ten seconds, idling the main looper each round, because openUri may
        // start the activity only after its fetch finishes.
        for (long end = System.currentTimeMillis() + 10000; intent == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        // Fails with the link as the message when nothing was started in time.
        assertNotNull(link, intent);
        return intent;
    }

    private static String target(Intent intent) {
        // Implicit intents such as ACTION_VIEW carry no component, so their action identifies
        // them.
        return intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    @Test
    public void bannerLinksOpenTheirScreens() {
        final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final String base = Constants.BASE_URI;
        assertEquals(FeaturedListFragment.FeaturedListActivity.class.getName(), target(opened(activity, base + "store/books/featured.xml")));
        assertEquals(CategoryListFragment.CategoryListActivity.class.getName(), target(opened(activity, base + "store/categories.xml")));
        assertEquals(AuthorListFragment.AuthorListActivity.class.getName(), target(opened(activity, base + "store/authors.xml")));
        Intent intent = opened(activity, base + "store/books/category/2.xml");
        assertEquals(CategoryBookListFragment.CategoryBookListActivity.class.getName(), target(intent));
        // The category's server id comes from the link's path, here 2.
        assertEquals(2, ((StoreCategory) intent.getParcelableExtra("item")).getServerId());
        intent = opened(activity, base + "store/authors/3.json");
        assertEquals(AuthorDetailsFragment.AuthorDetailsActivity.class.getName(), target(intent));
        assertEquals("Mark Twain", ((StoreAuthor) intent.getParcelableExtra("item")).getFullname());
        // The title extra given to openUri is passed on to the started activity.
        assertEquals("Destacados", intent.getStringExtra("title"));
        intent = opened(activity, base + "store/books/LMT00011.json");
        assertEquals(BookDetailsFragment.BookDetailsActivity.class.getName(), target(intent));
        assertEquals("Oliver Twist", ((StoreBook) intent.getParcelableExtra("item")).getTitle());
        intent = opened(activity, "https://www.example.com/cervantes");
        // A link outside the store paths becomes a view intent for the same address.
        assertEquals(Intent.ACTION_VIEW, target(intent));
        assertEquals("https://www.example.com/cervantes", intent.getDataString());
    }
}
