/*
 * Lists the store's authors by filling in the hooks of AbstractStoreListFragment: the item layout
 * resource, the "store/authors.xml" path, the conversion of a cursor row into a StoreAuthor, and
 * AuthorDetailsActivity as the activity class for items. It adds "Authors" as the title in the
 * extra bundle, sets section=author for the banner and uses no extra query parameters. The options
 * menu is built from MenuHelper once setHasOptionsMenu is set, and account results go to
 * MenuHelper before the base class sees them.
 */
package com.rallavan.androidtiendainglesa.view;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

import com.rallavan.androidtiendainglesa.R;
import com.rallavan.model.StoreAuthor;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

public class AuthorListFragment extends AbstractStoreListFragment {

    @Override
    public int getItemResource() {
        return R.xml.lm_author;
    }

    @Override
    protected Class<? extends FragmentActivity> getActivityClass() {
        return AuthorDetailsFragment.AuthorDetailsActivity.class;
    }

    @Override
    protected Parcelable getObjectFromCursor(Cursor item) {
        return StoreAuthor.fromXmlCursor(item);
    }

    @Override
    public String getUri() {
        return "store/authors.xml";
    }
    @Override
    protected Bundle extraBundle() {
        // Copies the base bundle and adds the localized title.
        Bundle extra = new Bundle(super.extraBundle());
        extra.putString("title", getString(R.string.authors));
        return extra;
    }

    @Override
    protected List<NameValuePair> getBannerParameters() {
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("section", "author"));
        return parameters;
    }

    @Override
    protected List<NameValuePair> getExtraParams() {
        // No extra query parameters; an empty list rather than null.
        return new ArrayList<>(0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set here so onCreateOptionsMenu below gets called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuHelper.inflate((AppCompatActivity) getActivity(), menu, null, false, true);
        MenuHelper.inflateMyBooks(getActivity(), menu);
        MenuHelper.inflateUserAccount(this, menu);
        MenuHelper.inflatePreferences(getActivity(), menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // MenuHelper handles the account result first; the base class still receives it.
        MenuHelper.onUserAccountActivityResult(getActivity(), requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adds the list fragment full screen only on first creation; after recreation the fragment
     * manager restores it.
     */
    public static class AuthorListActivity extends AppCompatActivity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (savedInstanceState == null) {
                AuthorListFragment details = new AuthorListFragment();

                getSupportFragmentManager().beginTransaction().add(android.R.id.content, details)
                        .commit();
            }
        }
    }
}
