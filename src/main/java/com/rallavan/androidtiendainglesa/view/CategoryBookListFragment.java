/*
 * Lists the books of one category, taken from the "item" argument, by filling in the hooks of
 * AbstractBookListFragment: the request path from the category's server id, the category name as
 * the title, and banner parameters for the category section. The category must be set before any
 * of these hooks run, so onCreate reads it before calling super.onCreate. The nested activity
 * shows the category name in the action bar and hosts the fragment.
 */
package com.rallavan.androidtiendainglesa.view;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.rallavan.model.StoreCategory;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CategoryBookListFragment extends AbstractBookListFragment {

    private StoreCategory category;

    @Override
    public String getUri() {
        // e.g. server id 7 gives "store/books/category/7.xml".
        return String.format(Locale.US, "store/books/category/%d.xml",
                category.getServerId());
    }

    @Override
    protected Bundle extraBundle() {
        Bundle bundle = new Bundle(super.extraBundle());
        bundle.putString("title", category.getName());
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so the field is set even if the base class's create step
        // calls getUri or extraBundle.
        category = getArguments().getParcelable("item");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected List<NameValuePair> getBannerParameters() {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("section", "category"));
        // Both pairs use the key "section": the first holds "category", the second the category's
        // server id.
        params.add(new BasicNameValuePair("section", Long.toString(category.getServerId())));
        return params;
    }

    public static class CategoryBookListActivity extends AppCompatActivity {

        private String title;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // With no category in the extras the title stays null.
            final StoreCategory cat = getIntent().getExtras().getParcelable("item");
            if (cat != null) {
                title = cat.getName();
            }

            ActionBar actionBar = getSupportActionBar();
            if (actionBar == null) {
                setTitle(title);
            } else {
                actionBar.setTitle(title);
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE
                        | ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_SHOW_TITLE
                        | ActionBar.DISPLAY_HOME_AS_UP);
            }

            if (savedInstanceState == null) {
                CategoryBookListFragment details = new CategoryBookListFragment();
                // Copies the intent extras so the fragment finds the category under "item"; added
                // only on first creation, since the fragment manager restores it later.
                details.setArguments(new Bundle(getIntent().getExtras()));

                getSupportFragmentManager().beginTransaction()
                        .add(android.R.id.content, details).commit();
            }
            // Typing in this activity starts a local search.
            setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
        }
    }
}
