/*
 * Checks the store screens that depend on Play billing, with PlayBillingStandIn bound for the app
 * before each activity starts: a store list shows Play's price for a paid book, and a restore with
 * nothing owned reports success and installs nothing.
 */
package com.rallavan.androidtiendainglesa.view;

import static com.rallavan.androidtiendainglesa.service.DownloadHarness.waitFor;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.rallavan.androidtiendainglesa.R;
import com.rallavan.androidtiendainglesa.provider.LibraryManager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import storestub.PlayBillingStandIn;

@RunWith(RobolectricTestRunner.class)
public class BillingScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void paidBooksOfAStoreListShowThePricesOfPlay() throws Exception {
        PlayBillingStandIn.bindFor(app);
        final Activity activity = Robolectric.buildActivity(FeaturedListFragment.FeaturedListActivity.class).setup().get();
        final GridView grid = (GridView) activity.findViewById(R.id.gridView);
        // waitFor covers both the list load and the price arriving for the first featured entry.
        waitFor(() -> grid.getAdapter().getCount() > 0 && "2,99 €".equals(price(grid, 0))); // Don Quijote I
    }

    @Test
    public void restoreWithNothingOwnedInstallsNothingAndSaysSo() throws Exception {
        PlayBillingStandIn.bindFor(app);
        final Activity activity = Robolectric.buildActivity(MyBooksListFragment.MyBooksListActivity.class).setup().get();
        MyBooksListFragmentTest.tapSync(activity);
        // The restore's success toast is the signal that it has finished.
        waitFor(() -> activity.getString(R.string.alert_library_restore_msg_ok).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(LibraryManager.getStoreBooks(app.getContentResolver()).isEmpty());
    }

    private static String price(GridView grid, int position) {
        // Builds the row view anew from the adapter, so the price is read as the row would show
        // it.
        final View row = grid.getAdapter().getView(position, null, grid);
        return ((TextView) row.findViewById(R.id.row_price)).getText().toString();
    }
}
