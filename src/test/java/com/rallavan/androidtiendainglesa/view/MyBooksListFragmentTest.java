/*
 * Tests the My books screen: downloading a book that is not installed, opening an installed book's
 * chapters and then the player, deleting content or the whole book from the action mode, releasing
 * the player service bind on an early pause, and retrying billing setup from the sync item. A new
 * DownloadHarness is made before each test; it runs the services the screen starts and puts books
 * in place with download(). openMyBooks waits until the grid has both the expected count and as
 * many child views, so rows can be tapped and long-pressed through their views.
 */
package com.rallavan.androidtiendainglesa.view;

import static com.rallavan.androidtiendainglesa.service.DownloadHarness.addBook;
import static com.rallavan.androidtiendainglesa.service.DownloadHarness.downloads;
import static com.rallavan.androidtiendainglesa.service.DownloadHarness.notification;
import static com.rallavan.androidtiendainglesa.service.DownloadHarness.notificationText;
import static com.rallavan.androidtiendainglesa.service.DownloadHarness.status;
import static com.rallavan.androidtiendainglesa.service.DownloadHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.rallavan.androidtiendainglesa.R;
import com.rallavan.androidtiendainglesa.service.DownloadHarness;
import com.rallavan.androidtiendainglesa.service.MusicHarness;
import com.rallavan.model.Chapter;
import com.rallavan.model.StoreBook;
import com.rallavan.util.download.service.impl.DownloadInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import storestub.PlayBillingStandIn;

@RunWith(RobolectricTestRunner.class)
public class MyBooksListFragmentTest {

    private Application app;
    private DownloadHarness harness;

    @Before
    public void setUp() {
        // Both are created again before each test so no harness state carries over between tests.
        app = RuntimeEnvironment.getApplication();
        harness = new DownloadHarness();
    }

    @Test
    public void aBookNotInstalledIsTappedAndDownloadsFromTheStore() throws Exception {
        // addBook puts the book in the local library as NOT_INSTALLED.
        final StoreBook book = addBook("LMT00012", "A Christmas Carol", StoreBook.Status.NOT_INSTALLED);
        final GridView grid = openMyBooks(1);
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        // A true result from runStartedServices is taken as the tap having started a download
        // service.
        assertTrue(harness.runStartedServices());
        // The download counts as finished once the notification text equals state_completed.
        waitFor(() -> app.getString(R.string.state_completed).equals(notificationText(book)));

        assertEquals(StoreBook.Status.NO_DOWNLOAD_REQUIRED, status("LMT00012"));
        final List<DownloadInfo> downloads = downloads(book);
        assertEquals(8, downloads.size()); // four chapters, each with audio and text
        long total = 0;
        for (DownloadInfo info : downloads) {
            assertTrue(info.getTotalBytes() > 0);
            // Each file's length on disk must equal its reported total, so every download finished
            // whole.
            assertEquals(info.getTotalBytes(), info.getFile().length());
            total += info.getTotalBytes();
        }
        // The completion is laid over the last progress, which reached the whole book.
        final Notification done = notification(book);
        assertEquals("A Christmas Carol", String.valueOf(done.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // Worked example: total >> 8 divides by 256, so 2,560,000 bytes gives 10,000; max and
        // progress both equal that, a full bar.
        assertEquals(total >> 8, done.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(total >> 8, done.extras.getInt(Notification.EXTRA_PROGRESS));
        // Tapping the completed notification opens this book's chapter list.
        assertEquals(ChapterListFragment.ChapterListActivity.class.getName(),
                shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());
        // The grid row refreshes asynchronously after the status change.
        waitFor(() -> rowStatus(grid, 0) == StoreBook.Status.NO_DOWNLOAD_REQUIRED);
    }

    @Test
    public void anInstalledBookOpensItsChaptersAndAChapterOpensThePlayer() throws Exception {
        // harness.download leaves the book installed before the screen opens.
        harness.download("LMT00011", "Oliver Twist");
        final GridView grid = openMyBooks(1);
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        // A tap on an installed book starts the chapter list instead of a download.
        final Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ChapterListFragment.ChapterListActivity.class.getName(), intent.getComponent().getClassName());

        final ChapterListFragment.ChapterListActivity chapters = Robolectric.buildActivity(ChapterListFragment.ChapterListActivity.class, intent).setup().get();
        final GridView list = chapters.findViewById(R.id.gridView);
        waitFor(() -> list.getCount() == 4);
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        final Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(AudioPlayerFragment.AudioPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The player gets list index 2 and all four chapters; the chapter at that index has
        // position 3, so list indexes are zero-based while chapter positions start at one.
        assertEquals(2, player.getIntExtra("position", -1));
        final ArrayList<Chapter> sent = player.getParcelableArrayListExtra("chapters");
        assertEquals(4, sent.size());
        assertEquals(3, sent.get(2).getPosition());
        assertEquals("LMT00011", ((StoreBook) player.getParcelableExtra("book")).getRepositoryId());
    }

    @Test
    public void deleteContentKeepsTheBookNotInstalledAndDeleteFromLibraryRemovesIt() throws Exception {
        final StoreBook kept = harness.download("LMT00003", "La Galatea");
        final StoreBook removed = harness.download("LMT00006", "La gitanilla");
        // The kept book's files are recorded before deleting so their paths can be checked
        // afterwards.
        final List<DownloadInfo> keptFiles = downloads(kept);
        final GridView grid = openMyBooks(2);

        // Deleting content removes the downloads and their files but keeps the book's row as
        // NOT_INSTALLED.
        deleteFromMenu(grid, 0, R.id.menu_delete_content);
        waitFor(() -> rowStatus(grid, 0) == StoreBook.Status.NOT_INSTALLED);
        assertEquals(StoreBook.Status.NOT_INSTALLED, status("LMT00003"));
        assertTrue(downloads(kept).isEmpty());
        for (DownloadInfo info : keptFiles) {
            assertFalse(info.getFile().exists());
        }

        // The second book is still at index 1; deleting from the library asks for confirmation,
        // and the positive button confirms it before the row goes away.
        deleteFromMenu(grid, 1, R.id.menu_delete_library);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> grid.getCount() == 1);
        assertNull(status("LMT00006"));
        assertTrue(downloads(removed).isEmpty());
    }

    @Test
    public void pausingBeforeThePlayerServiceConnectsReleasesItsBind() throws Exception {
        new MusicHarness();
        final ActivityController<MyBooksListFragment.MyBooksListActivity> controller = Robolectric.buildActivity(MyBooksListFragment.MyBooksListActivity.class).setup();
        controller.pause().resume();
        // Runs the posted work until the screen has bound the player service too, which has not connected yet.
        for (int i = 0; i < 100 && shadowOf(app).getBoundServiceConnections().size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
        controller.pause();
        // Pausing at that point must unbind both connections, not only the one that has connected.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void syncSetsBillingUpAgainAfterASetupThatFailed() throws Exception {
        final Activity activity = Robolectric.buildActivity(MyBooksListFragment.MyBooksListActivity.class).setup().get();
        tapSync(activity); // Play billing is not there yet
        // The first sync fails billing setup and shows the purchases-disabled toast.
        waitFor(() -> activity.getString(R.string.alert_inapp_purchases_disabled).equals(ShadowToast.getTextOfLatestToast()));
        // After PlayBillingStandIn is bound, the second sync sets billing up again and the library
        // restore reports success.
        PlayBillingStandIn.bindFor(app);
        tapSync(activity);
        waitFor(() -> activity.getString(R.string.alert_library_restore_msg_ok).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Taps My books' sync item, which must be showing. */
    static void tapSync(Activity activity) {
        // Idling first lets the options menu be built and updated before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        final MenuBuilder menu = (MenuBuilder) shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Items are matched by title, not id; a matching item that is hidden fails the test.
            if (activity.getString(R.string.syncronize).equals(menu.getItem(i).getTitle().toString())) {
                assertTrue(menu.getItem(i).isVisible());
                // performItemAction dispatches the item as a tap would.
                menu.performItemAction(menu.getItem(i), 0);
                return;
            }
        }
        fail("no sync item");
    }

    private GridView openMyBooks(int rows) throws Exception {
        final MyBooksListFragment.MyBooksListActivity activity = Robolectric.buildActivity(MyBooksListFragment.MyBooksListActivity.class).setup().get();
        final GridView grid = activity.findViewById(R.id.gridView);
        // Both counts are required because rows are later reached through getChildAt.
        waitFor(() -> grid.getCount() == rows && grid.getChildCount() == rows);
        return grid;
    }

    /** Long-presses the book and picks the item under the action mode's "delete". */
    private void deleteFromMenu(GridView grid, int position, int itemId) throws Exception {
        // Calls the long-click listener directly so the action mode starts for this row.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
        final ActionMenuItemView delete = findDelete(grid.getRootView());
        // The delete item holds a submenu, and performIdentifierAction picks its content or
        // library entry by id.
        delete.getItemData().getSubMenu().performIdentifierAction(itemId, 0);
    }

    private static ActionMenuItemView findDelete(View view) {
        // Depth-first search over the whole view tree from the root, returning the first match or
        // null; a null result makes deleteFromMenu throw NullPointerException.
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == R.id.menu_delete_book) {
            return (ActionMenuItemView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final ActionMenuItemView found = findDelete(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static StoreBook.Status rowStatus(GridView grid, int position) {
        final Cursor c = (Cursor) grid.getAdapter().getItem(position);
        // A null row gives a null status rather than an exception.
        return c == null ? null : StoreBook.fromCursor(c).getStatus();
    }
}
