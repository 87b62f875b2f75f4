/*
 * Tests the store's list screens: the main screen's tabs and paging, the notification tab extra,
 * the audio filter, categories, the author banner and details, search with its suggestions, and
 * the error view with retry. Lists are read through each fragment's XmlCursorAdapter, whose cursor
 * columns are named by paths such as "/title"; column() collects one column and next() opens
 * whatever activity a screen asked to start. The class runs with ShadowSearchables, which resolves
 * searchables from the manifest so suggestions can be queried.
 */
package com.rallavan.androidtiendainglesa.view;

import static com.rallavan.androidtiendainglesa.service.DownloadHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.rallavan.androidtiendainglesa.R;
import com.rallavan.androidtiendainglesa.provider.xmladapter.XmlCursorAdapter;
import com.rallavan.model.StoreCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import storestub.StoreServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StoreScreensTest.ShadowSearchables.class)
public class StoreScreensTest {

    @Test
    public void mainScreenShowsFourTabsAndFeaturedBooksAndPagesOnScroll() throws Exception {
        final MainActionBarActivity main = Robolectric.buildActivity(MainActionBarActivity.class).setup().get();
        // The tab strip's first child holds one TextView per tab.
        final ViewGroup tabs = (ViewGroup) ((PagerSlidingTabStrip) main.findViewById(R.id.sliding_tabs)).getChildAt(0);
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            titles.add(((TextView) tabs.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("Destacados", "Novedades", "Más populares", "Categorías"), titles);

        // tab() finds the pager's fragments by the tag FragmentPagerAdapter gives them.
        final AbstractStoreListFragment featured = tab(main, 0);
        waitFor(() -> featured.mAdapter.getItemCount() > 0);
        assertEquals("Don Quijote de la Mancha I", column(featured.mAdapter, "/title").get(0));

        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        final AbstractStoreListFragment recent = tab(main, 1);
        // The recent tab first loads 30 rows; selecting index 29, the last, makes it load the next
        // page, and the count reaching 40 shows 10 rows were appended.
        waitFor(() -> recent.mAdapter.getItemCount() == 30);
        final GridView grid = (GridView) recent.getView().findViewById(R.id.gridView);
        grid.setSelection(29);
        waitFor(() -> recent.mAdapter.getItemCount() == 40);
    }

    @Test
    public void notificationTabIsAppliedOnce() {
        // The "tab" extra "top" selects the third tab, index 2.
        final ActivityController<MainActionBarActivity> controller = Robolectric
                .buildActivity(MainActionBarActivity.class,
                        new Intent(RuntimeEnvironment.getApplication(), MainActionBarActivity.class).putExtra("tab", "top"))
                .setup();
        final ViewPager pager = (ViewPager) controller.get().findViewById(R.id.viewpager);
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(0);
        // After the user moves to tab 0, a pause and resume leave it there, so the extra is
        // applied only once.
        controller.pause().resume();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void audioFilterNarrowsTheList() throws Exception {
        final Activity activity = Robolectric.buildActivity(FeaturedListFragment.FeaturedListActivity.class).setup().get();
        final AbstractStoreListFragment featured = list(activity);
        waitFor(() -> featured.mAdapter.getItemCount() > 0);
        // The unfiltered count, used as the upper bound after filtering.
        final int all = featured.mAdapter.getItemCount();
        assertTrue(column(featured.mAdapter, "/isAudio").contains("false"));

        // After the audio filter the list is smaller, not empty, and no row has "/isAudio" false.
        shadowOf(activity).clickMenuItem(R.id.include_audio);
        waitFor(() -> featured.mAdapter.getItemCount() > 0 && featured.mAdapter.getItemCount() < all);
        assertFalse(column(featured.mAdapter, "/isAudio").contains("false"));
    }

    @Test
    public void categoryOpensItsBooks() throws Exception {
        final MainActionBarActivity main = Robolectric.buildActivity(MainActionBarActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(3);
        // Index 3 is the categories tab, which is expected to list four categories.
        final AbstractStoreListFragment categories = tab(main, 3);
        waitFor(() -> categories.mAdapter.getItemCount() == 4);
        assertEquals("Teatro", column(categories.mAdapter, "/name").get(2));

        // showDetails(2) opens the third category, "Teatro".
        categories.showDetails(2);
        final Activity books = next(main, CategoryBookListFragment.CategoryBookListActivity.class);
        final AbstractStoreListFragment list = list(books);
        waitFor(() -> list.mAdapter.getItemCount() > 0);
        assertEquals("Teatro", ((AppCompatActivity) books).getSupportActionBar().getTitle());
        // The category list must hold its own titles and not a title from another category.
        assertTrue(column(list.mAdapter, "/title").containsAll(Arrays.asList("El retablo de las maravillas", "Salome")));
        assertFalse(column(list.mAdapter, "/title").contains("Oliver Twist"));
    }

    @Test
    public void bannerComesBackAfterPauseAndOpensAuthorsThenAnAuthorsDetailsAndBooks() throws Exception {
        final ActivityController<FeaturedListFragment.FeaturedListActivity> controller =
                Robolectric.buildActivity(FeaturedListFragment.FeaturedListActivity.class).setup();
        final Activity activity = controller.get();
        final View banner = activity.findViewById(R.id.store_banner);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        // The banner is hidden on pause and shown again after resume.
        controller.pause();
        assertEquals(View.GONE, banner.getVisibility());
        controller.resume();
        waitFor(() -> banner.getVisibility() == View.VISIBLE);

        banner.performClick();
        final Activity authors = next(activity, AuthorListFragment.AuthorListActivity.class);
        final AbstractStoreListFragment list = list(authors);
        waitFor(() -> list.mAdapter.getItemCount() == 4);
        assertEquals("Charles Dickens", column(list.mAdapter, "/fullname").get(1));

        // showDetails(1) opens the second author, Charles Dickens.
        list.showDetails(1);
        final Activity details = next(authors, AuthorDetailsFragment.AuthorDetailsActivity.class);
        final TextView bio = (TextView) details.findViewById(R.id.frame_details_description);
        waitFor(() -> bio.getText().toString().startsWith("Novelista inglés"));
        final AuthorDetailBookListFragment books = (AuthorDetailBookListFragment) ((FragmentActivity) details)
                .getSupportFragmentManager().findFragmentById(R.id.author_details_booklist);
        // The author's book list is a separate fragment that loads on its own, so it is awaited
        // apart from the bio.
        waitFor(() -> books.mAdapter.getItemCount() == 10);
        assertEquals("A Christmas Carol", column(books.mAdapter, "/title").get(0));
    }

    @Test
    public void searchShowsMatchingBooksAndTheQueryComesBackAsASuggestion() throws Exception {
        final Activity main = Robolectric.buildActivity(MainActionBarActivity.class).setup().get();
        final SearchView search = (SearchView) MenuItemCompat.getActionView(
                shadowOf(main).getOptionsMenu().findItem(R.id.search_menu_item));
        // Passing true submits the query, which starts the search results activity.
        search.setQuery("oscar wilde", true);

        final Activity results = next(main, SearchListFragment.SearchListActivity.class);
        final AbstractStoreListFragment list = list(results);
        waitFor(() -> list.mAdapter.getItemCount() == 10);
        assertTrue(column(list.mAdapter, "/author").stream().allMatch("Oscar Wilde"::equals));

        // The suggestions the phone's SearchView asks for while the user types in the results screen.
        final SearchManager manager = (SearchManager) results.getSystemService(Context.SEARCH_SERVICE);
        // getSearchableInfo is answered by ShadowSearchables from the manifest.
        final SearchableInfo searchable = manager.getSearchableInfo(results.getComponentName());
        waitFor(() -> {
            // getSuggestions is hidden, so it is called by reflection with the prefix "osc"; each
            // round closes its cursor and succeeds once the first suggestion's query is the saved
            // search.
            try (Cursor c = ReflectionHelpers.callInstanceMethod(manager, "getSuggestions",
                    ClassParameter.from(SearchableInfo.class, searchable), ClassParameter.from(String.class, "osc"))) {
                return c.moveToFirst() && "oscar wilde".equals(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
            }
        });
    }

    @Test
    public void failedLoadShowsTheErrorWithItsRetryButton() throws Exception {
        // Requests for category 2's books fail until failRequests(null) in the finally block, so
        // the screen shows its network error.
        StoreServer.failRequests("books/category/2");
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryBookListFragment.CategoryBookListActivity.class)
                .putExtra("item", (Parcelable) new StoreCategory(2, "Relatos", null));
        final Activity activity;
        try {
            activity = Robolectric.buildActivity(CategoryBookListFragment.CategoryBookListActivity.class, intent).setup().get();
            final View message = activity.findViewById(R.id.gridViewMessage);
            waitFor(() -> message.getVisibility() == View.VISIBLE);
            assertEquals(activity.getString(R.string.alert_network_error_msg),
                    ((TextView) activity.findViewById(R.id.gridViewMessageTxt)).getText().toString());
        } finally {
            StoreServer.failRequests(null);
        }
        // Once failing has stopped, the retry button loads the books and the error view goes away.
        final AbstractStoreListFragment list = list(activity);
        activity.findViewById(R.id.gridViewMessageBtn).performClick();
        waitFor(() -> list.mAdapter.getItemCount() > 0);
        assertEquals(View.GONE, activity.findViewById(R.id.gridViewMessage).getVisibility());
    }

    private static AbstractStoreListFragment tab(MainActionBarActivity main, int position) {
        // The tag is "android:switcher:", the pager's id and the position joined by colons.
        return (AbstractStoreListFragment) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
    }

    private static AbstractStoreListFragment list(Activity activity) {
        // List activities put their fragment straight into android.R.id.content.
        return (AbstractStoreListFragment) ((FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The values of one column over the rows the list's adapter holds. */
    private static List<String> column(XmlCursorAdapter adapter, String name) {
        // An empty cursor gives an empty list because moveToFirst returns false; a missing column
        // throws.
        final Cursor c = adapter.getCursor();
        final List<String> values = new ArrayList<>();
        for (boolean row = c.moveToFirst(); row; row = c.moveToNext()) {
            values.add(c.getString(c.getColumnIndexOrThrow(name)));
        }
        return values;
    }

    /** Starts the activity that from asked to start, as the phone would, checking its class. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity takes the recorded intent off the queue; if none was started the
        // intent is null and the next line throws.
        final Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Plays the phone's searchables registry, which Robolectric's SearchManager leaves empty: an
     * activity's android.app.searchable meta-data, else the application's default_searchable.
     */
    @Implements(SearchManager.class)
    public static class ShadowSearchables {
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName name) throws Exception {
            final Context app = RuntimeEnvironment.getApplication();
            final PackageManager pm = app.getPackageManager();
            // Reads the activity's meta-data; loadXmlMetaData returns a parser only when the
            // activity declares android.app.searchable.
            final ActivityInfo activity = pm.getActivityInfo(name, PackageManager.GET_META_DATA);
            final XmlResourceParser xml = activity.loadXmlMetaData(pm, "android.app.searchable");
            if (xml != null) {
                // SearchableInfo.getActivityMetaData is hidden, so it is called by reflection.
                return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                        ClassParameter.from(Context.class, app), ClassParameter.from(XmlPullParser.class, xml),
                        ClassParameter.from(ComponentName.class, name));
            }
            // Otherwise the application's default_searchable is followed and looked up again; a
            // name starting with "." gets the package name in front, so ".SearchActivity" becomes
            // the package name plus ".SearchActivity". With neither entry the result is null.
            final Bundle meta = pm.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
            final String target = meta == null ? null : meta.getString("android.app.default_searchable");
            return target == null ? null : getSearchableInfo(new ComponentName(app.getPackageName(),
                    target.startsWith(".") ? app.getPackageName() + target : target));
        }
    }
}
