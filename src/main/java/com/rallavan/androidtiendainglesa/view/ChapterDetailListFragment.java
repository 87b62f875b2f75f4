/*
 * Shows a book's store chapters in a collapsible grid. The chapter XML is fetched through a
 * download manager, and a cursor loader then reads it back through a content URI that wraps the
 * same store URL. loadData sends a normal-priority request; on success it starts or restarts
 * loader 0. If the answer came from cache, it also sends a low-priority second request and
 * restarts the loader only when that one returns a non-cached response. onLoadFinished totals
 * duration and pages for the host listener and picks between the grid and the "view more" button.
 * Both requests are cancelled when the view is destroyed.
 */
package com.rallavan.androidtiendainglesa.view;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.rallavan.androidtiendainglesa.R;
import com.rallavan.androidtiendainglesa.provider.xmladapter.Adapters;
import com.rallavan.androidtiendainglesa.provider.xmladapter.XmlCursorAdapter;
import com.rallavan.androidtiendainglesa.utils.StoreUrl;
import com.rallavan.model.StoreBook;
import com.rallavan.util.Constants;
import com.rallavan.util.download.StoreRequestTask;
import com.rallavan.util.download.StoreRestDownloadManager;
import com.rallavan.util.http.IgnitedHttpResponse;
import com.rallavan.util.threads.Priority;
import com.rallavan.util.view.ExpandableHeightGridView;

import java.util.Locale;

public class ChapterDetailListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private final String TAG = ChapterDetailListFragment.class.getName();

    private StoreBook book;

    /**
     * Foreground request; loadData cancels any earlier one before replacing it, so at most one is
     * in flight.
     */
    private StoreRequestTask mainStoreRequest;
    /**
     * Low-priority refresh started after a cached answer; cancelled before replacement and in
     * onDestroyView.
     */
    private StoreRequestTask backgroundStoreRequest;

    private LinearLayout mMessageLayout;
    private AppCompatButton viewMoreButton;
    private ExpandableHeightGridView mGridView;
    private AppCompatTextView mGridViewText;
    private ProgressBar mProgressBar;
    protected XmlCursorAdapter mAdapter;

    /**
     * Set only when the attached context implements the interface; while null, onLoadFinished
     * skips the totals.
     */
    private OnPageOrDurationChangeListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.storechapters_gridview, container, false);
        viewMoreButton = (AppCompatButton) view.findViewById(R.id.storechapters_btn);
        // Reveals the whole list: the button disappears and the grid is shown expanded, and
        // onLoadFinished later keeps this state.
        viewMoreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                viewMoreButton.setVisibility(View.GONE);
                mGridView.setVisibility(View.VISIBLE);
                mGridView.setExpanded(true);
            }
        });
        mMessageLayout       = (LinearLayout)            view.findViewById(R.id.gridViewMessage);
        mGridView            = (ExpandableHeightGridView)view.findViewById(R.id.gridView);
        mProgressBar         = (ProgressBar)             view.findViewById(R.id.gridViewProgressBar);
        // While the adapter has no items the grid shows the progress bar in its place.
        mGridView.setEmptyView(mProgressBar);
        mGridViewText        = (AppCompatTextView)       view.findViewById(R.id.gridViewMessageTxt);
        final AppCompatButton retryButton = (AppCompatButton) view.findViewById(R.id.gridViewMessageBtn);
        // Retry hides the error message, shows progress again and repeats the first-page load with
        // cache allowed.
        retryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mMessageLayout.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
                viewMoreButton.setVisibility(View.GONE);
                loadData(true, 0);
            }
        });
        mGridView.setOnItemClickListener(null);

        mAdapter = Adapters.loadCursorAdapter(getActivity(), R.xml.lm_storebookchapters, true,
                inflater.inflate(R.layout.loading_item, mGridView, false), Adapters.XMLCursorType.storechapter);

        mGridView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if(activity instanceof OnPageOrDurationChangeListener){
            listener = (OnPageOrDurationChangeListener) activity;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start collapses and hides the grid. The button ends up hidden as well, until
        // onLoadFinished chooses what to show.
        mGridView.setExpanded(false);
        viewMoreButton.setVisibility(View.VISIBLE);
        mGridView.setVisibility(View.GONE);
        // Posted so the scroll runs after the pending layout pass rather than on a grid not yet
        // measured.
        mGridView.post(new Runnable() {
            public void run() {
                mGridView.scrollTo(0, 0);
            }
        });
        viewMoreButton.setVisibility(View.GONE);
        loadData(true, 0);
    }

    @Override
    public void onDestroyView(){
        // Cancelling both requests stops their callbacks; the callbacks also check isAdded in case
        // one still arrives.
        if(mainStoreRequest != null){
            mainStoreRequest.cancel(true);
        }
        if(backgroundStoreRequest != null){
            backgroundStoreRequest.cancel(true);
        }
        if(mGridView != null){
            mGridView.setAdapter(null);
        }
        super.onDestroyView();
    }

    /**
     * Load the content of the adapter (may be from cache if useCache == true) using the page parameter as a setting for querying
     */
    public void loadData(final boolean useCache, final int page){
        if (Constants.DO_LOGGING)Log.v(TAG, "Load data of requested for page " + page);

        final StoreRestDownloadManager dm = StoreRestDownloadManager.getInstance(getActivity());

        // The same absolute URL that onCreateLoader encodes into the content URI, so the loader
        // reads what this request downloaded.
        final String requestUrl = StoreUrl.storeUrlFromRelativeUrlString(getUri(), getActivity());

        final Bundle bundle = new Bundle();
        // The page travels to the loader in this bundle; onCreateLoader only reads it for logging.
        bundle.putInt("page", page);

        if(mainStoreRequest != null){
            mainStoreRequest.cancel(true);
        }
        mainStoreRequest = dm.get(requestUrl, null, new StoreRequestTask.StoreRequestListener() {

            @Override
            public void onSuccess(IgnitedHttpResponse response) {
                if(isAdded()){
                    if (Constants.DO_LOGGING)Log.v(TAG, "Success of " + requestUrl);

                    // initLoader with an existing loader would just redeliver its old cursor, so a
                    // restart is needed once items are already shown.
                    if (mAdapter.hasItems()){
                        // Load fresh data into the adapter
                        reload(bundle);
                    }else{
                        // Initialize the cursor loader to load data *only* if there is none currently in the adapter,
                        // otherwise just reload data after the download has been done.
                        load(bundle);
                    }

                    // A cached answer is shown at once, then a second request with the cached data
                    // attached checks the server for newer content.
                    if(response.isCachedResponse()){
                        if(backgroundStoreRequest != null){
                            backgroundStoreRequest.cancel(true);
                        }
                        backgroundStoreRequest = dm.get(requestUrl, response.getCachedResponseData(), new StoreRequestTask.StoreRequestListener() {

                            @Override
                            public void onSuccess(IgnitedHttpResponse response) {
                                if(isAdded()){
                                    if (Constants.DO_LOGGING)Log.v(TAG, "Success of refresh " + requestUrl);
                                    // Load fresh data into the adapter if response was not
                                    // cached and was instead fetched from the server again.
                                    if(!response.isCachedResponse()){
                                        if (Constants.DO_LOGGING) Log.i(TAG, "Reloading data as response was not cached");
                                        reload(bundle);
                                    }
                                }
                            }

                            @Override
                            public void onError(Exception exception) {
                                if(isAdded()){
                                    if (Constants.DO_LOGGING)Log.d(TAG, "Failure of refresh " + requestUrl);
                                }
                            }
                        }, Priority.low, useCache, true);
                    }
                }
            }

            @Override
            public void onError(Exception exception) {
                if(isAdded()){
                    if (Constants.DO_LOGGING)Log.e(TAG, "Failure of " + requestUrl, exception);
                    // The network error message appears only when nothing is shown; with items on
                    // screen the stale data stays and only the loading flag is cleared.
                    if(mAdapter.getItemCount() == 0){
                        mMessageLayout.setVisibility(View.VISIBLE);
                        mProgressBar.setVisibility(View.GONE);
                        mGridViewText.setText(R.string.alert_network_error_msg);
                    }
                    if(mAdapter.isLoadingData()){
                        mAdapter.setIsLoadingData(false);
                    }
                }
            }
        }, Priority.normal, useCache, false);

    }

    private void load(Bundle bundle) {
        // Both use id 0. initLoader keeps an existing loader and its data, while restartLoader
        // below discards it and queries again.
        getLoaderManager().initLoader(0, bundle, this);
    }

    private void reload(Bundle bundle) {
        getLoaderManager().restartLoader(0, bundle, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The book must arrive under "item"; getUri dereferences it, so a missing argument fails
        // there.
        book = getArguments().getParcelable("item");
    }

    public String getUri() {
        // For example, a repository id of 42 gives "store/chapters/42.xml".
        return String.format(Locale.US, "store/chapters/%s.xml", book.getRepositoryId());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Without a bundle, or without "page", the page is 0.
        int page = args == null ? 0 : args.getInt("page", 0);
        if (Constants.DO_LOGGING) Log.v(TAG, "Loader crated for page " + page);
        // The absolute store URL is URL-encoded and passed as the "url" query parameter of the
        // REST provider's content URI.
        String uri = String.format(Locale.US, "content://com.rallavan.androidtiendainglesa.provider.rest/?url=%s",
                Uri.encode(StoreUrl.storeUrlFromRelativeUrlString(getUri(), getActivity())));
        // Projection and selection come from the adapter's XML definition.
        return new CursorLoader(getActivity(), Uri.parse(uri), mAdapter.getColumns(),
                mAdapter.getSelection(), null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor only shows a toast; the adapter keeps whatever cursor it had.
        if (data == null) {
            Toast.makeText(getActivity(), getString(R.string.alert_network_error_msg), Toast.LENGTH_SHORT).show();
        } else {
            // moveToFirst returns false on an empty cursor, so the listener is not told about zero
            // chapters.
            if(listener != null && data.moveToFirst()){
                int totalDuration = 0;
                int totalPages = 0;
                int numchapters = 0;
                while(!data.isAfterLast()){
                    // getColumnIndexOrThrow throws if a column is missing. For example, two rows
                    // with durations 300 and 200 and pages 10 and 12 report 500, 22 and 2.
                    totalDuration += data.getInt(data.getColumnIndexOrThrow("/duration"));
                    totalPages += data.getInt(data.getColumnIndexOrThrow("/pages"));
                    numchapters++;
                    data.moveToNext();
                }
                listener.onDurationOrPagesChanged(totalDuration, totalPages, numchapters);
            }
            if(mAdapter.isLoadingData()) mAdapter.setIsLoadingData(false);
            mAdapter.swapCursor(data);
            // The expanded flag is set only by the "view more" click and cleared in onStart, so a
            // reload keeps whatever the user chose.
            if(mGridView.isExpanded()){
                mGridView.setVisibility(View.VISIBLE);
                viewMoreButton.setVisibility(View.GONE);
            }
            else{
                mGridView.setVisibility(View.GONE);
                viewMoreButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (Constants.DO_LOGGING) Log.d(TAG, "Loader reset");
        // Drops the adapter's reference to the loader's cursor before that cursor goes away.
        mAdapter.swapCursor(null);
    }
}
