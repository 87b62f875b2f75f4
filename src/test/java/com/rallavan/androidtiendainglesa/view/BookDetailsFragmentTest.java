/*
 * Drives the store's book-details screen end to end under Robolectric: each activity is built from
 * the intent the previous screen asked to start, views are found by resource id, and asynchronous
 * loads are awaited with waitFor before anything is asserted. Books come from book(), which reads
 * the same store JSON the app parses, and open() starts the details activity with the "item" and
 * "title" extras the list screens send. Purchases go through PlayBillingStandIn, whose paid
 * setting is switched back in a finally block so a failed wait cannot leave it on. Library effects
 * are checked both on StoreServer, keyed by the device id, and in the local provider through
 * DownloadHarness.status.
 */
package com.rallavan.androidtiendainglesa.view;

import static com.rallavan.androidtiendainglesa.service.DownloadHarness.status;
import static com.rallavan.androidtiendainglesa.service.DownloadHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.rallavan.androidtiendainglesa.R;
import com.rallavan.androidtiendainglesa.provider.LibraryManager;
import com.rallavan.model.StoreBook;
import com.rallavan.util.AndroidUtils;
import com.rallavan.util.Constants;
import com.rallavan.util.view.HorizontalListView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import storestub.PlayBillingStandIn;
import storestub.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class BookDetailsFragmentTest {

    /**
     * The Robolectric application, used to build intents, read the device id for StoreServer
     * lookups and inspect the activities and services that were started.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aTapOnAStoreBookOpensItsDetailsWithChaptersTotalsAndRelatedBooks() throws Exception {
        // setup() runs create, start and resume, so the featured grid starts loading; the test
        // waits for at least five rows before tapping the fifth.
        final Activity list = Robolectric.buildActivity(FeaturedListFragment.FeaturedListActivity.class).setup().get();
        final GridView grid = (GridView) list.findViewById(R.id.gridView);
        waitFor(() -> grid.getCount() > 4);
        grid.performItemClick(null, 4, 0); // featured in catalogue order: the fifth is A Christmas Carol
        // Robolectric only records the intent the tap asked for; building an activity from that
        // intent is what opens the details screen.
        final BookDetailsFragment.BookDetailsActivity details = Robolectric.buildActivity(
                BookDetailsFragment.BookDetailsActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();

        // The action bar title comes from the "title" extra the list put in the intent, here the
        // featured tab's name.
        assertEquals("Destacados", details.getSupportActionBar().getTitle());
        assertEquals("A Christmas Carol", text(details, R.id.book_details_title));
        assertEquals("Obtener gratis", text(details, R.id.book_details_btn));
        // Four chapters of 420, 400, 380 and 360 s with 4, 4, 4 and 3 pages.
        waitFor(() -> "4 capítulos · 26:00 · 15 páginas".equals(text(details, R.id.book_details_totals)));
        // The totals awaited above add up as 420 + 400 + 380 + 360 = 1560 s, shown as 26:00, and 4
        // + 4 + 4 + 3 = 15 pages. The chapters button then fills the fragment in
        // book_details_chapters.
        details.findViewById(R.id.storechapters_btn).performClick();
        final ChapterDetailListFragment chapters = (ChapterDetailListFragment) details.getSupportFragmentManager()
                .findFragmentById(R.id.book_details_chapters);
        // mAdapter is read directly, which works because this test shares the fragment's package.
        assertEquals(4, chapters.mAdapter.getItemCount());
        final Cursor first = (Cursor) chapters.mAdapter.getItem(0);
        // Chapter rows are cursor rows whose columns are named by paths such as "/title".
        assertEquals("Capítulo 1", first.getString(first.getColumnIndexOrThrow("/title")));

        // Dickens' best sold other book comes first; a tap on it opens its details, titled with this book.
        final HorizontalListView related = strip(details, R.id.book_details_related);
        waitFor(() -> related.getChildCount() > 0);
        assertEquals("Oliver Twist", ((TextView) related.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        // Clicking the first child fires the strip's item listener as a tap would, and that
        // listener starts another details activity.
        related.performItemClick(related.getChildAt(0), 0, 0);
        final Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(BookDetailsFragment.BookDetailsActivity.class.getName(), next.getComponent().getClassName());
        // The new intent carries the tapped book under "item" and the current book's title under
        // "title", which becomes the next screen's action bar title.
        assertEquals("LMT00011", ((StoreBook) next.getParcelableExtra("item")).getRepositoryId());
        assertEquals("A Christmas Carol", next.getStringExtra("title"));
        // The similar-books strip is only checked for being non-empty.
        assertTrue(strip(details, R.id.book_details_similar).getAdapter().getCount() > 0);
    }

    @Test
    public void aFreeBookGotFromTheDetailsJoinsMyBooksAndStartsDownloading() throws Exception {
        // open() builds the details activity straight from a store book fetched over HTTP, without
        // passing through a list screen.
        final BookDetailsFragment.BookDetailsActivity details = open(book("LMT00020")).get(); // The Chimes, free
        final TextView button = (TextView) details.findViewById(R.id.book_details_btn);
        button.performClick();
        // "Instalando" is the label the button takes once the book is in the library and
        // downloading.
        waitFor(() -> "Instalando".equals(button.getText().toString()));

        // Once the book is got, the button stays disabled, the server holds the book for this
        // device, the local status is DOWNLOAD_REQUIRED and a service was started for the
        // download.
        assertFalse(button.isEnabled());
        assertEquals("El libro se ha añadido a Mis libros.", ShadowToast.getTextOfLatestToast());
        assertTrue(StoreServer.books(AndroidUtils.getUdid(app)).contains("LMT00020"));
        assertEquals(StoreBook.Status.DOWNLOAD_REQUIRED, status("LMT00020"));
        assertNotNull(shadowOf(app).getNextStartedService());

        // A new My books activity reads the local library, so its single row shows the insert
        // reached the provider.
        final Activity myBooks = Robolectric.buildActivity(MyBooksListFragment.MyBooksListActivity.class).setup().get();
        final GridView grid = (GridView) myBooks.findViewById(R.id.gridView);
        waitFor(() -> grid.getCount() == 1);
        assertEquals("LMT00020", StoreBook.fromCursor((Cursor) grid.getItemAtPosition(0)).getRepositoryId());
    }

    @Test
    public void aStoreListLeftOpenMarksTheBookGotFromItsDetails() throws Exception {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // as after a tap: the grid has no selection
        final Activity list = Robolectric.buildActivity(FeaturedListFragment.FeaturedListActivity.class).setup().get();
        final GridView grid = (GridView) list.findViewById(R.id.gridView);
        // Child views are awaited, not just the adapter count, because the row at index 1 is read
        // and tapped through its view.
        waitFor(() -> grid.getChildCount() > 1);
        assertEquals("Gratis", text(grid.getChildAt(1), R.id.row_price)); // Rinconete y Cortadillo
        // Passing the real row view and its id mirrors a tap, so the list's own click handling
        // starts the details activity.
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        final Activity details = Robolectric.buildActivity(BookDetailsFragment.BookDetailsActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();

        // The library change reloads the list's first page under the details screen.
        details.findViewById(R.id.book_details_btn).performClick();
        // Nothing here touches the list activity again, so the row's change to "Instalando" can
        // only come from the list reloading after the library change.
        waitFor(() -> grid.getChildCount() > 1 && "Instalando".equals(text(grid.getChildAt(1), R.id.row_price)));
        // The same position still holds the same book after the reload.
        assertEquals("Rinconete y Cortadillo", text(grid.getChildAt(1), R.id.row_title));
    }

    @Test
    public void aPaidBookIsGrantedOnlyWhenTheBillingServiceReportsItPaid() throws Exception {
        // PlayBillingStandIn is bound before the screen opens, so it is there when the screen sets
        // billing up and the price label awaited below can appear.
        PlayBillingStandIn.bindFor(app);
        final BookDetailsFragment.BookDetailsActivity details = open(book("LMT00035")).get(); // 1,99 €
        final TextView button = (TextView) details.findViewById(R.id.book_details_btn);
        waitFor(() -> "Comprar por 1,99 €".equals(button.getText().toString()));

        // With paid off, the purchase screen's result is handed back and the button becomes
        // enabled again, with a toast saying the purchase did not complete.
        button.performClick();
        finishPurchaseScreen(details);
        waitFor(button::isEnabled);
        assertEquals("No se completó la compra del libro.", ShadowToast.getTextOfLatestToast());
        // An unpaid result leaves no local row (status is null) and no grant on the server.
        assertNull(status("LMT00035"));
        assertFalse(StoreServer.books(AndroidUtils.getUdid(app)).contains("LMT00035"));

        // setPaid(true) is switched back in the finally block even if the wait inside times out.
        PlayBillingStandIn.setPaid(true);
        try {
            button.performClick();
            finishPurchaseScreen(details);
            waitFor(() -> "Instalando".equals(button.getText().toString()));
        } finally {
            PlayBillingStandIn.setPaid(false);
        }
        // After a paid result the server holds the book for this device and the local status is
        // DOWNLOAD_REQUIRED.
        assertTrue(StoreServer.books(AndroidUtils.getUdid(app)).contains("LMT00035"));
        assertEquals(StoreBook.Status.DOWNLOAD_REQUIRED, status("LMT00035"));
    }

    @Test
    public void aBookInTheLibrarySaysSoAndTheStoreRefreshesItsData() throws Exception {
        // Two copies of the same store book: one goes into the library as NOT_INSTALLED, the other
        // gets a wrong title and opens the screen, which must show the library label and then
        // replace the title with the store's.
        final StoreBook stale = book("LMT00016");
        final StoreBook mine = LibraryManager.insertBookWithStatus(app, book("LMT00016"), StoreBook.Status.NOT_INSTALLED);
        stale.setTitle("Tiempos difíciles");
        final ActivityController<BookDetailsFragment.BookDetailsActivity> controller = open(stale);
        final TextView button = (TextView) controller.get().findViewById(R.id.book_details_btn);
        // The library label is asserted right after setup with no wait, so it is set before any
        // store reply.
        assertEquals("En Mis libros", button.getText().toString());
        assertFalse(button.isEnabled());
        waitFor(() -> "Hard Times".equals(text(controller.get(), R.id.book_details_title)));

        // The status is changed straight in the provider; pause and resume make the button read it
        // again, and "Instalado" is asserted without waiting.
        LibraryManager.updateBookStatus(app.getContentResolver(), mine, StoreBook.Status.NO_DOWNLOAD_REQUIRED);
        controller.pause().resume();
        assertEquals("Instalado", button.getText().toString());
    }

    @Test
    public void theRelatedStripKeepsItsPaceAcrossReloads() throws Exception {
        final BookDetailsFragment.BookDetailsActivity details = open(book("LMT00031")).get();
        final HorizontalBookListFragment strip = (HorizontalBookListFragment) details.getSupportFragmentManager()
                .findFragmentById(R.id.book_details_related);
        final HorizontalListView related = strip(details, R.id.book_details_related);
        waitFor(() -> related.getChildCount() > 0);
        // Two reloads, each awaited by the adapter's cursor being swapped for a new object; if
        // each reload started its own scroll loop, three loops would be running.
        for (int i = 0; i < 2; i++) {
            final Cursor before = strip.mAdapter.getCursor();
            strip.loadData(false, 0);
            waitFor(() -> strip.mAdapter.getCursor() != before);
        }

        // One loop steps one pixel at most every 40 ms; each extra loop would add steps of its own.
        final long start = SystemClock.uptimeMillis();
        // Worked bound: idling 400 ms allows at most 400 / 40 + 1 = 11 steps, while three loops
        // could take about three times that. The bound uses the uptime actually elapsed since
        // start, not the fixed 400.
        final int from = related.getScrollX();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        final int steps = related.getScrollX() - from;
        // steps > 0 also shows the loop still runs after the reloads.
        assertTrue("steps: " + steps, steps > 0 && steps <= (SystemClock.uptimeMillis() - start) / 40 + 1);
    }

    @Test
    public void theRelatedStripStopsScrollingWhenTheScreenCloses() throws Exception {
        final ActivityController<BookDetailsFragment.BookDetailsActivity> controller = open(book("LMT00031"));
        final HorizontalListView related = strip(controller.get(), R.id.book_details_related);
        waitFor(() -> related.getChildCount() > 0);
        // Runs the full lifecycle down to destroy, after which nothing should be left posted on
        // the main looper.
        controller.pause().stop().destroy();
        // The strip's scroll loop reposts itself every 40 ms for as long as it runs.
        waitFor(() -> {
            // Each round idles 100 ms, more than the 40 ms repost period, then checks whether
            // anything is still scheduled; a zero next task time means the queue is empty.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero();
        });
    }

    /** Plays Play's purchase screen, then hands its result to the activity that started it. */
    private void finishPurchaseScreen(Activity details) {
        // The request is read first because its request code is needed to route the result back to
        // the details activity.
        final ShadowActivity.IntentSenderRequest request = shadowOf(details).getLastIntentSenderRequest();
        // The purchase screen's intent is taken from the application's record of started
        // activities; setup() runs the screen, which sets its result code and data.
        final Activity screen = Robolectric.buildActivity(PlayBillingStandIn.PurchaseScreen.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // Delivers that code and data to the details activity as if the purchase screen had
        // finished.
        shadowOf(details).callOnActivityResult(request.requestCode, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    private ActivityController<BookDetailsFragment.BookDetailsActivity> open(StoreBook book) {
        // The "title" extra "Destacados" is what the details screen shows in its action bar, as in
        // the first test.
        final Intent intent = new Intent(app, BookDetailsFragment.BookDetailsActivity.class)
                .putExtra("item", (Parcelable) book).putExtra("title", "Destacados");
        return Robolectric.buildActivity(BookDetailsFragment.BookDetailsActivity.class, intent).setup();
    }

    private static StoreBook book(String repositoryId) throws Exception {
        // Fetches the book's JSON from BASE_URI and parses the object under "book";
        // try-with-resources closes the stream even if parsing throws.
        try (InputStream in = new URL(Constants.BASE_URI + "store/books/" + repositoryId + ".json").openStream()) {
            return StoreBook.createFromJSON(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject("book"));
        }
    }

    private static HorizontalListView strip(Activity details, int container) {
        // Every strip has a HorizontalListView with the same id, so the search starts inside the
        // given container to get the right one.
        return (HorizontalListView) details.findViewById(container).findViewById(R.id.horizontallistview);
    }

    private static String text(Activity activity, int id) {
        // Searching from the decor view finds ids in any fragment of the window.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        // Throws NullPointerException if the id is absent and ClassCastException if the view is
        // not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
