/*
 * Book list fragment for the featured section: it supplies its relative store path, adds the
 * featured title to the extras built by the parent class, and tags banner requests with
 * section=featured; the nested activity hosts it full-screen.
 */
package com.rallavan.androidtiendainglesa.view;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.rallavan.androidtiendainglesa.R;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

public class FeaturedListFragment extends AbstractBookListFragment {

    @Override
    public String getUri() {
        return "store/books/featured.xml";
    }

    @Override
    protected Bundle extraBundle() {
        // Copies the parent's extras into a new bundle so adding the title does not change the
        // bundle the parent returned.
        Bundle extras = new Bundle(super.extraBundle());
        extras.putString("title", getString(R.string.featured));
        return extras;
    }

    @Override
    protected List<NameValuePair> getBannerParameters() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("section", "featured"));
        return params;
    }

    public static class FeaturedListActivity extends AppCompatActivity {
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Adds the fragment only on first creation; after recreation the fragment manager
            // restores the existing one, and adding again would stack a second copy.
            if (null == savedInstanceState) {
                FeaturedListFragment details = new FeaturedListFragment();
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, details)
                        .commit();
            }
        }
    }
}
