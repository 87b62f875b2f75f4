/*
 * Tests the XML-configured cursor adapter on three sources. A paging cursor gains a second page of
 * recent books, a paid popular book takes its price from a price map, and the library provider's
 * progress list is bound. Rows are built through getView with no convertView and read through the
 * text helper. The activity field gives each test a context for inflation and queries.
 */
package com.rallavan.androidtiendainglesa.provider.xmladapter;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.rallavan.androidtiendainglesa.R;
import com.rallavan.androidtiendainglesa.provider.LibraryManager;
import com.rallavan.androidtiendainglesa.provider.LibraryProvider;
import com.rallavan.androidtiendainglesa.provider.RestProviderTest;
import com.rallavan.model.StoreBook;
import com.rallavan.util.PagingCursor;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class XmlCursorAdapterTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own activity from this
     * initializer.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    /**
     * Reads the text of the TextView with the given id inside a row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void secondPageAppendedToThePagingCursorReachesTheAdapter() {
        final XmlCursorAdapter adapter = Adapters.loadCursorAdapter(activity, R.xml.lm_book, true,
                new View(activity));
        // A one-element array lets the anonymous observer count onChanged calls that the test
        // reads afterwards.
        final int[] changes = {0};
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        final Cursor first = RestProviderTest.queryPage(activity, adapter, "store/books/recent.xml", 0, 5);
        final PagingCursor paging = new PagingCursor(first);
        adapter.swapCursor(paging);
        adapter.setIsLoadingData(true);
        // With the loading flag on, one row follows the data: 5 books plus the loading row give 6.
        assertEquals(6, adapter.getCount()); // the loading row follows the first page
        final Cursor second = RestProviderTest.queryPage(activity, adapter, "store/books/recent.xml", 1, 5);
        assertEquals(1, second.getExtras().getInt("page"));
        first.close(); // as its loader does when the next page arrives
        // The second cursor is appended behind the first, so positions 5 to 9 map to its rows 0 to
        // 4.
        paging.addCursor(second);
        adapter.setIsLoadingData(false);
        // The count is taken after setIsLoadingData, so only the notification from the swap below
        // is measured; swapping in the same paging cursor must still notify exactly once.
        final int before = changes[0];
        adapter.swapCursor(paging);

        assertEquals(before + 1, changes[0]);
        // 5 + 5 books, with the loading row gone since the flag is off.
        assertEquals(10, adapter.getCount());
        first.moveToFirst();
        second.moveToFirst();
        assertEquals(first.getString(first.getColumnIndexOrThrow("/title")),
                text(adapter.getView(0, null, null), R.id.row_title));
        assertEquals(second.getString(second.getColumnIndexOrThrow("/title")),
                text(adapter.getView(5, null, null), R.id.row_title));
    }

    @Test
    public void paidBookOutsideTheLibraryShowsItsStorePrice() {
        final XmlCursorAdapter adapter = Adapters.loadCursorAdapter(activity, R.xml.lm_book, true, null);
        final Cursor page = RestProviderTest.queryPage(activity, adapter, "store/books/popular.xml", 0, 30);
        int position = 0;
        // Walks forward to the first row whose /isFree is "false"; the cursor stays on that row
        // for the repositoryId read below.
        while (page.moveToPosition(position) && !"false".equals(page.getString(page.getColumnIndexOrThrow("/isFree")))) {
            position++;
        }
        adapter.swapCursor(page);
        // The price map is keyed by the paid book's repositoryId; its value must replace the price
        // text in that row.
        adapter.addNewPrices(Collections.singletonMap(page.getString(page.getColumnIndexOrThrow("/repositoryId")), "2,99 €"));
        assertEquals("2,99 €", text(adapter.getView(position, null, null), R.id.row_price));
    }

    @Test
    public void libraryListIsBoundFromLibraryProvider() throws Exception {
        final StoreBook book = new StoreBook("LIB-1", true, "plain", "Dracula");
        // DOWNLOAD_REQUIRED is the status whose row text is checked at the end.
        LibraryManager.insertBookWithStatus(activity, book, StoreBook.Status.DOWNLOAD_REQUIRED);
        final XmlCursorAdapter adapter = Adapters.loadCursorAdapter(activity, R.xml.lm_library, false, null);
        adapter.swapCursor(activity.getContentResolver().query(LibraryProvider.getUri(LibraryProvider.BOOKS_PROGRESS),
                null, null, null, null));

        assertEquals(1, adapter.getCount());
        final View row = adapter.getView(0, null, null);
        assertEquals("Dracula", text(row, R.id.row_title));
        // A book still needing its download shows the instalando string where a store row shows
        // its price.
        assertEquals(activity.getString(R.string.instalando), text(row, R.id.row_price));
    }
}
