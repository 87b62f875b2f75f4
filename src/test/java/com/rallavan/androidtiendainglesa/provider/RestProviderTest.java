/*
 * Checks the REST-backed content provider as the list screens use it. queryPage builds the content
 * URI for one page of a store XML list and queries it with the adapter's columns and selection.
 * The test installs the first featured book in the library and reads the same page again. The
 * adapter's first row must then show that book as installed, with its title and a cover URL
 * resolved against the store's base URI.
 */
package com.rallavan.androidtiendainglesa.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.rallavan.androidtiendainglesa.R;
import com.rallavan.androidtiendainglesa.provider.xmladapter.Adapters;
import com.rallavan.androidtiendainglesa.provider.xmladapter.XmlCursorAdapter;
import com.rallavan.androidtiendainglesa.utils.StoreUrl;
import com.rallavan.model.StoreBook;
import com.rallavan.util.Constants;
import com.rallavan.util.view.RemoteImageView;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class RestProviderTest {

    /** A page of a store list read through the REST provider, as the list fragments query it. */
    public static Cursor queryPage(Context context, XmlCursorAdapter adapter, String path, int page, int size) {
        // Page and size go to the store as query parameters; page 0 is the first page, as the page
        // extra checked in the tests shows.
        final List<NameValuePair> params = Arrays.<NameValuePair>asList(
                new BasicNameValuePair("size", Integer.toString(size)),
                new BasicNameValuePair("page", Integer.toString(page)));
        // The whole store URL is encoded into one component before formatting it into the provider
        // URI; Locale.US keeps the formatting independent of the device locale.
        final Uri uri = Uri.parse(String.format(Locale.US, Constants.LM_REST_CONTENT_RESOLVER_URI,
                Uri.encode(StoreUrl.storeUrlFromRelativeUrlStringWithParams(path, params, context))));
        // Columns and selection come from the adapter's XML, so the cursor holds exactly the
        // values the row layout binds.
        return context.getContentResolver().query(uri, adapter.getColumns(), adapter.getSelection(), null, null);
    }

    @Test
    public void storeBookPageShowsTheLibraryBookInstalled() throws Exception {
        final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final XmlCursorAdapter adapter = Adapters.loadCursorAdapter(activity, R.xml.lm_book, true, null);
        // Up to 30 featured books are fetched; only the first is used.
        Cursor page = queryPage(activity, adapter, "store/books/featured.xml", 0, 30);
        assertTrue(page.moveToFirst());
        final StoreBook book = StoreBook.fromXmlCursor(page);
        // NO_DOWNLOAD_REQUIRED records the book as fully installed.
        LibraryManager.insertBookWithStatus(activity, book, StoreBook.Status.NO_DOWNLOAD_REQUIRED);

        // The page is read again because the first cursor was built before the book was in the
        // library; only the new one can reflect it.
        page = queryPage(activity, adapter, "store/books/featured.xml", 0, 30);
        // The cursor's extras report the page number that was asked for, here 0.
        assertEquals(0, page.getExtras().getInt("page"));
        adapter.swapCursor(page);
        // With no convertView and no parent, the adapter inflates a fresh row for position 0.
        final View row = adapter.getView(0, null, null);
        assertEquals(activity.getString(R.string.installed),
                ((TextView) row.findViewById(R.id.row_price)).getText().toString());
        assertEquals(book.getTitle(), ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        // the cover's relative path is resolved against the store setting, with its size
        final String icon = ((RemoteImageView) row.findViewById(R.id.row_icon)).getImageUrl();
        // The URL is the assertion message, so a failure shows what was built.
        assertTrue(icon, icon.startsWith(Constants.BASE_URI + book.getIconURL() + "?size="));
    }
}
