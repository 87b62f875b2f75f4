package com.rallavan.androidtiendainglesa.view;

import android.app.SearchManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.rallavan.androidtiendainglesa.provider.RecentSearchSuggestionProvider;
import com.rallavan.util.Constants;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The store's books whose title or author holds the query, taken from the SearchManager.QUERY
 * argument. SearchListActivity is the app's searchable screen.
 */
public class SearchListFragment extends AbstractBookListFragment {

    private String query;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, as CategoryBookListFragment reads its category.
        query = getArguments().getString(SearchManager.QUERY);
        super.onCreate(savedInstanceState);
    }

    @Override
    public String getUri() {
        // The query is one path segment, so it is encoded: "a b/c" gives
        // "store/books/search/a%20b%2Fc.xml".
        return String.format(Locale.US, Constants.URL_BOOKS_SEARCH, Uri.encode(query));
    }

    @Override
    protected Bundle extraBundle() {
        Bundle extras = new Bundle(super.extraBundle());
        extras.putString("title", query);
        return extras;
    }

    @Override
    protected List<NameValuePair> getBannerParameters() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("section", "search"));
        return params;
    }

    /**
     * Started by the SearchView or by typing in a store screen (ACTION_SEARCH with the query).
     */
    public static class SearchListActivity extends AppCompatActivity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            final String query = getIntent().getStringExtra(SearchManager.QUERY);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar == null) {
                setTitle(query);
            } else {
                actionBar.setTitle(query);
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE
                        | ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_SHOW_TITLE
                        | ActionBar.DISPLAY_HOME_AS_UP);
            }

            // Only on first creation: the query is saved once as a recent suggestion, and the
            // manager restores the fragment afterwards.
            if (savedInstanceState == null) {
                new SearchRecentSuggestions(this, Constants.LM_SEARCH_CONTENT_RESOLVER_AUTHORITY,
                        RecentSearchSuggestionProvider.MODE).saveRecentQuery(query, null);

                SearchListFragment details = new SearchListFragment();
                details.setArguments(new Bundle(getIntent().getExtras()));

                getSupportFragmentManager().beginTransaction()
                        .add(android.R.id.content, details).commit();
            }
            setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
        }
    }
}
