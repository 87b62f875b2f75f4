/*
 * Specialises the store list fragment for books: rows are laid out with R.xml.lm_book, turned into
 * StoreBook objects and opened in the book details activity. On the Android platform an IabHelper
 * lives from view creation to view destruction, and a single-thread executor lives from onStart to
 * onStop. Each loaded page is scanned for SKUs, whose cached and fresh prices are merged into the
 * adapter. Two checkable menu filters, audio and text, are kept across instance-state saves,
 * become extra request parameters and trigger a reload when toggled.
 */
package com.rallavan.androidtiendainglesa.view;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.rallavan.androidtiendainglesa.R;
import com.rallavan.androidtiendainglesa.utils.IABQueryTask;
import com.rallavan.androidtiendainglesa.utils.IabHelper;
import com.rallavan.model.StoreBook;
import com.rallavan.util.Constants;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AbstractBookListFragment extends AbstractStoreListFragment {

    private static final String TAG = AbstractBookListFragment.class.getName();

    private boolean isAudio;
    private boolean isText;
    private IabHelper iabHelper;

    private ExecutorService executor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = super.onCreateView(inflater, container, savedInstanceState);
        // setup is started with no listener, and onDestroyView nulls the helper, so a recreated
        // view gets a fresh one.
        if (Constants.PLATFORM == Constants.Platform.android && iabHelper == null) {
            iabHelper = new IabHelper(getActivity());
            iabHelper.startSetup(null);
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
        super.onDestroyView();
    }

    /**
     * shutdownNow interrupts a running price query, and nulling the field makes onLoadFinished
     * skip price lookups while the fragment is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * The executor is created before super.onStart(), which starts the loaders, so results
     * delivered during start already find an executor.
     */
    @Override
    public void onStart() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        super.onStart();
    }

    @Override
    public int getItemResource() {
        return R.xml.lm_book;
    }

    @Override
    protected Class<? extends FragmentActivity> getActivityClass() {
        return BookDetailsFragment.BookDetailsActivity.class;
    }

    @Override
    protected Parcelable getObjectFromCursor(Cursor c) {
        return StoreBook.fromXmlCursor(c);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // This relies on onCreateView having created iabHelper whenever the platform is android.
        if (Constants.PLATFORM == Constants.Platform.android && data != null && executor != null) {
            // An empty page fails moveToFirst, so no price query is made; the do/while then runs
            // once per row. A page of three books yields three SKUs.
            if (data.moveToFirst()) {
                final List<String> moreSkus = new ArrayList<>();
                do {
                    // Throws IllegalArgumentException if the page has no "/repositoryId" column.
                    moreSkus.add(data.getString(data.getColumnIndexOrThrow("/repositoryId")));
                } while (data.moveToNext());
                // show cached prices first, then query the store for fresh ones
                mAdapter.addNewPrices(iabHelper.getCachedPriceDetails(moreSkus));
                final IABQueryTask task = new IABQueryTask(new IABQueryTask.IABQueryListener() {
                    @Override
                    public void onSuccess(Map<String, String> resultMap) {
                        mAdapter.addNewPrices(resultMap);
                    }

                    @Override
                    public void onError(Exception e) {
                        if (Constants.DO_LOGGING) {
                            Log.e(TAG, "Error quering price", e);
                        }
                    }
                });
                // The task runs on the fragment's single thread, so price queries for successive
                // pages run one after another.
                task.executeOnExecutorCustom(executor, iabHelper, moreSkus);
            }
        }
        // the page is walked above before it joins the list's PagingCursor: the merged view keeps
        // its own position and would not move the page back from its end
        super.onLoadFinished(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Cleared before the adapter loses its cursor, so prices from the old data do not linger.
        mAdapter.clearPricesMap();
        super.onLoaderReset(loader);
    }

    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Missing keys read as false, matching the default of both filters.
        if(savedInstanceState != null){
            isAudio = savedInstanceState.getBoolean("isAudio");
            isText = savedInstanceState.getBoolean("isText");
        }


        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuHelper.inflate((AppCompatActivity) getActivity(), menu, null,false, true);
        MenuHelper.inflateMyBooks(getActivity(), menu);
        MenuHelper.inflateUserAccount(this, menu);
        inflater.inflate(R.menu.filter, menu);
        MenuHelper.inflatePreferences(getActivity(), menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        MenuHelper.onUserAccountActivityResult(getActivity(), requestCode,
                resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("isAudio", isAudio);
        outState.putBoolean("isText",isText);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // These items come from R.menu.filter, inflated in onCreateOptionsMenu; without it
        // findItem would return null.
        menu.findItem(R.id.include_audio).setChecked(isAudio);
        menu.findItem(R.id.include_text).setChecked(isText);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean result;
        switch (item.getItemId()) {
            case R.id.include_audio: {
                // Checkable menu items are not toggled by the framework, so the state is flipped
                // here and then copied into the filter flag.
                item.setChecked(!item.isChecked());
                isAudio = item.isChecked();
                // The list is emptied before loadData runs again, and getExtraParams then carries
                // the new flag.
                mAdapter.swapCursor(null);
                loadData(true, 0, true);
                result = true;
                break;
            }
            case R.id.include_text: {
                item.setChecked(!item.isChecked());
                isText = item.isChecked();
                mAdapter.swapCursor(null);
                loadData(true, 0, true);
                result = true;
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected List<NameValuePair> getExtraParams() {
        // With both flags set this gives [text=true, audio=true]; with neither it gives an empty
        // list, so no filter is sent.
        final List<NameValuePair> params = new ArrayList<>(2);
        if (isText) {
            params.add(new BasicNameValuePair("text", Boolean.TRUE.toString()));
        }
        if (isAudio) {
            params.add(new BasicNameValuePair("audio", Boolean.TRUE.toString()));
        }
        return params;
    }
}
