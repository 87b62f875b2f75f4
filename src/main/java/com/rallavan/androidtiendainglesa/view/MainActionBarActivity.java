/*
 * Main screen: keeps push-notification registration in line with the user's preference, then
 * builds a ViewPager of book list fragments with a sliding tab strip and a logo-only action bar.
 * The current tab survives recreation through the "tab" saved-state key. A "tab" intent extra can
 * override it on resume, and onNewIntent stores each new intent so that resume sees it. It also
 * starts the download service, if needed, on a background thread.
 */
package com.rallavan.androidtiendainglesa.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.astuetz.PagerSlidingTabStrip;
import com.google.android.gcm.GCMRegistrar;
import com.rallavan.androidtiendainglesa.R;
import com.rallavan.androidtiendainglesa.service.DownloaderClientMarshaller;
import com.rallavan.model.Configuration;
import com.rallavan.util.Constants;
import com.rallavan.util.download.StoreRestDownloadManager;

public class MainActionBarActivity extends AppCompatActivity {
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check notifications preferences
        final boolean isNotificationsEnabled =
                Configuration.isNotificationEnabled(
                        this,
                        getResources().getBoolean(R.bool.pref_notification));
        // When notifications are enabled it registers if either the device or the server
        // registration is missing; when disabled it unregisters if either is present.
        if (isNotificationsEnabled) {
            if (!GCMRegistrar.isRegistered(getApplicationContext()) ||
                    !GCMRegistrar.isRegisteredOnServer(getApplicationContext())) {
                GCMRegistrar.register(getApplicationContext(), Constants.GCM_SENDERS_ID);
            }
        } else {
            if (GCMRegistrar.isRegistered(getApplicationContext()) ||
                    GCMRegistrar.isRegisteredOnServer(getApplicationContext())) {
                GCMRegistrar.unregister(getApplicationContext());
            }
        }

        // The returned manager is discarded; only the call's side effects matter here.
        StoreRestDownloadManager.getInstance(this);
        setContentView(R.layout.slidingtab_fragment);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(new RallavanPagerAdapter(getSupportFragmentManager(), this));

        final PagerSlidingTabStrip slidingTabLayout = (PagerSlidingTabStrip) findViewById(R.id.sliding_tabs);
        slidingTabLayout.setViewPager(mViewPager);

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayUseLogoEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
            ab.setIcon(R.drawable.actionbar_space_between_icon_and_title);
        }

        // Restore current tab
        if (savedInstanceState != null) {
            // Restores the tab stored by onSaveInstanceState, defaulting to the first.
            mViewPager.setCurrentItem(savedInstanceState.getInt("tab", 0));
        }

        // Start download service if required
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on its own thread so this check does not hold up onCreate.
                DownloaderClientMarshaller.startDownloadServiceIfRequired(getApplicationContext(), null);
            }
        }).start();

        // Unhandled key presses start a local search
        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
    }

    @Override
    protected void onResume() {
        super.onResume();
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            final String tab = extras.getString("tab");
            if (tab != null) {
                // Tab names map to positions: promo to featured (0), new to recent (1), top to
                // popular (2); any other value leaves the current tab. Because onResume follows
                // onCreate, this overrides a restored tab.
                switch (tab) {
                    case "promo":
                        mViewPager.setCurrentItem(0);
                        break;
                    case "new":
                        mViewPager.setCurrentItem(1);
                        break;
                    case "top":
                        mViewPager.setCurrentItem(2);
                        break;
                }
                // Consume the requested tab on the intent itself (getExtras() returns a copy)
                getIntent().removeExtra("tab");
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tab", mViewPager.getCurrentItem());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so the following onResume reads the new tab extra.
        setIntent(intent);
        // Do not call super implementation
    }

    /**
     * Titles and fragment classes are parallel arrays indexed by page position.
     */
    private class RallavanPagerAdapter extends FragmentPagerAdapter {

        private final String tabTitles[] = new String[] {
                getString(R.string.featured),
                getString(R.string.recent),
                getString(R.string.top),
                getString(R.string.categories),
                getString(R.string.authors),
        };

        private final Class[] tabFragment = new Class[] {
                FeaturedListFragment.class,
                RecentListFragment.class,
                PopularListFragment.class,
                CategoryListFragment.class,
                AuthorListFragment.class,
        };

        private final Context context;

        public RallavanPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
        }

        @Override
        public int getCount() {
            // Reports one fewer page than there are titles: with five entries, pages 0 to 3 are
            // shown and the authors entry is never requested.
            return tabTitles.length - 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            // Called only when the manager holds no fragment for that position; the fragment is
            // created from its class name with an empty argument bundle.
            return Fragment.instantiate(context, tabFragment[position].getName(), bundle);
        }

    }
}
