/*
 * Lists the store's categories by filling in the hooks of AbstractStoreListFragment: the
 * "store/categories.xml" path, the item layout resource, the conversion of a cursor row into a
 * StoreCategory, and CategoryBookListActivity as the activity class for items. Banner parameters
 * name the "categories" section and no extra query parameters are sent. The options menu is built
 * from MenuHelper once setHasOptionsMenu is set, and account results reach MenuHelper before the
 * base class.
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
import com.rallavan.model.StoreCategory;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

public class CategoryListFragment extends AbstractStoreListFragment {
    @Override
    protected String getUri() {
        return "store/categories.xml";
    }

    @Override
    protected int getItemResource() {
        return R.xml.lm_category;
    }

    @Override
    protected Parcelable getObjectFromCursor(Cursor item) {
        // Columns are read by fixed position (3, 2, 1), so any change to the cursor's column order
        // changes which values reach the StoreCategory constructor.
        return new StoreCategory(item.getLong(3), item.getString(2), item.getString(1));
    }

    @Override
    protected Class<? extends FragmentActivity> getActivityClass() {
        return CategoryBookListFragment.CategoryBookListActivity.class;
    }

    @Override
    protected List<NameValuePair> getBannerParameters() {
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("section", "categories"));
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
        // Without this call the fragment's onCreateOptionsMenu is never invoked.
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
     * manager restores the earlier instance.
     */
    public static class CategoryListActivity extends AppCompatActivity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (savedInstanceState == null) {
                CategoryListFragment details = new CategoryListFragment();

                getSupportFragmentManager().beginTransaction().add(android.R.id.content, details)
                        .commit();
            }
        }
    }
}
