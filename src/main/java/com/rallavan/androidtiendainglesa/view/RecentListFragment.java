/*
 * Lists the store's recent books. AbstractBookListFragment does the loading, and this class
 * overrides only three of its hooks: the recent-books URL, a screen title taken from the "recent"
 * string and the banner section "recent".
 */
package com.rallavan.androidtiendainglesa.view;

import android.os.Bundle;

import com.rallavan.androidtiendainglesa.R;
import com.rallavan.util.Constants;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

public class RecentListFragment extends AbstractBookListFragment {

    @Override
    public String getUri() {
        return Constants.URL_BOOKS_RECENT;
    }

    @Override
    protected Bundle extraBundle() {
        // Copies the base extras so the title is added to a new bundle, leaving the one the base
        // class returned untouched.
        Bundle extras = new Bundle(super.extraBundle());
        extras.putString("title", getString(R.string.recent));
        return extras;
    }

    @Override
    protected List<NameValuePair> getBannerParameters() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The section name sent as a parameter with the banner request.
        params.add(new BasicNameValuePair("section", "recent"));
        return params;
    }
}
