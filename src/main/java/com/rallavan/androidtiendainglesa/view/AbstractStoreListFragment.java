/*
 * Base grid fragment that loads a paged list from a REST endpoint and shows an optional banner
 * above it. loadData fetches the page URL through a download manager, and on success it starts or
 * restarts loader 0. That loader's CursorLoader queries a content provider with the same URL
 * encoded inside it, and onLoadFinished merges each page's cursor into one PagingCursor for the
 * adapter. Scrolling near the end asks for the next page while hasMore is true, and a cached
 * response also starts a low-priority refresh that restarts the loader when a non-cached response
 * comes back. Subclasses supply the endpoint, extra parameters, item layout, detail activity and
 * cursor-to-object conversion.
 */
package com.rallavan.androidtiendainglesa.view;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.rallavan.androidtiendainglesa.R;
import com.rallavan.androidtiendainglesa.provider.xmladapter.Adapters;
import com.rallavan.androidtiendainglesa.provider.xmladapter.XmlCursorAdapter;
import com.rallavan.androidtiendainglesa.utils.StoreUrl;
import com.rallavan.model.StoreBanner;
import com.rallavan.util.Constants;
import com.rallavan.util.PagingCursor;
import com.rallavan.util.download.StoreBannerDownloadManager;
import com.rallavan.util.download.StoreBannerRequestTask;
import com.rallavan.util.download.StoreRequestTask;
import com.rallavan.util.download.StoreRestDownloadManager;
import com.rallavan.util.http.IgnitedHttpResponse;
import com.rallavan.util.threads.Priority;
import com.rallavan.util.view.RemoteImageView;
import com.rallavan.util.view.RemoteImageViewListener;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The fragment is itself the loader callback for loader 0 and the grid's scroll listener, so the
 * paging state in hasMore and the adapter is read and written only from these callbacks and from
 * loadData.
 */
public abstract class AbstractStoreListFragment extends Fragment
                                                implements
                                                 LoaderManager.LoaderCallbacks<Cursor>,
                                                 AbsListView.OnScrollListener {
    /**
     * Built from this abstract class rather than getClass(), so log lines from every subclass
     * share one tag.
     */
    private final String TAG = AbstractStoreListFragment.class.getName();
    
    /**
     * Created in onCreateView and kept after onDestroyView. Besides binding rows, it tracks
     * whether a next-page load is in flight and decides from scroll positions when to ask for one.
     */
    protected XmlCursorAdapter mAdapter;
    protected LinearLayout mMessageLayout;
    protected ProgressBar mProgressBar;
    
    protected AppCompatButton retryButton;
    
    protected AppCompatTextView mGridViewText;
    /**
     * The progress bar is set as this grid's empty view, so the spinner shows whenever the adapter
     * has no rows.
     */
    private GridView mGridView;
    private View mBannerView;
    private RemoteImageView bannerImage;
    
    /**
     * At most one foreground page request is kept; loadData cancels the previous one before
     * storing the new one.
     */
    private StoreRequestTask mainStoreRequest;
    /**
     * Refresh started after a cached response. It is replaced, and the old one cancelled, each
     * time another cached response arrives.
     */
    private StoreRequestTask backgroundStoreRequest;
    private StoreBannerRequestTask bannerRequest;
    /**
     * Banner download manager, fetched in onCreateView; loadData uses a local
     * StoreRestDownloadManager under the same name instead.
     */
    private StoreBannerDownloadManager dm;
    
    /**
     * Starts false, so onScroll asks for no further page until the first load has finished. It is
     * left unchanged when a load finishes with a null cursor.
     */
    private boolean hasMore;
    
    /**
     * Last banner delivered, read by the banner's click listener; a null banner result resets it
     * to null so clicks do nothing.
     */
    private StoreBanner storeBanner;

    
    /**
     * Posted to the root view's queue in onResume rather than run inline, and removed in onPause
     * so a pending post cannot fire after the fragment has paused.
     */
    private final Runnable bannerCallback = new Runnable() {
        @Override
        public void run() {
            requestBanner();
        }
    };

    /**
     * All views and the adapter are created here, so onResume, loadData and the loader callbacks
     * rely on this having run first.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        
        // Finds our views
        final View gridView = inflater.inflate(R.layout.gridview_fragment,
                                               container,
                                               false);
        mMessageLayout = (LinearLayout) gridView.findViewById(R.id.gridViewMessage);
        mGridView = (GridView) gridView.findViewById(R.id.gridView);
        mProgressBar = (ProgressBar) gridView.findViewById(R.id.gridViewProgressBar);
        mBannerView = gridView.findViewById(R.id.store_banner);
        // Clicks do nothing until a banner has arrived; the same extraBundle used for detail
        // screens is passed with the banner link.
        mBannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (storeBanner != null) {
                    StoreUrl.openUri(getActivity(), extraBundle(), storeBanner.getLink());
                }
            }
        });
        dm = StoreBannerDownloadManager.getInstance(getActivity());
        bannerImage = (RemoteImageView) gridView.findViewById(R.id.store_banner_image);
        // With the progress bar as empty view, the first load shows a spinner without any explicit
        // visibility change.
        mGridView.setEmptyView(mProgressBar);
        
        mGridViewText = (AppCompatTextView) gridView.findViewById(R.id.gridViewMessageTxt);
        retryButton = (AppCompatButton) gridView.findViewById(R.id.gridViewMessageBtn);
        // Retry hides the error message, shows the spinner and reloads page 0 with the cache
        // allowed, the same call onResume makes.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMessageLayout.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
                loadData(true, 0, false);
            }
        });
        
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent,
                                    final View v,
                                    final int position,
                                    final long id) {
                // The grid position is used directly as the adapter index in showDetails.
                showDetails(position);
            }
        });
        
        // The inflated loading_item view is handed to the adapter, parented to the grid only for
        // its layout parameters and not attached.
        mAdapter = Adapters
                .loadCursorAdapter(getActivity(),
                                   getItemResource(),
                                   true,
                                   inflater
                                           .inflate(R.layout.loading_item,
                                                    mGridView,
                                                    false));
        mGridView.setAdapter(mAdapter);
        mGridView.setOnScrollListener(this);
        
        return gridView;
    }

    /**
     * Runs on every scroll callback; hasMore blocks paging after a short page, and the adapter
     * decides from the visible range whether the end is close enough.
     */
    @Override
    public void onScroll(final AbsListView view,
                         final int firstVisibleItem,
                         final int visibleItemCount,
                         final int totalItemCount) {
        if (hasMore && mAdapter.shouldRequestNextPage(firstVisibleItem, visibleItemCount,
                totalItemCount)) {
            loadNextPage();
        }
    }
    
    private void loadNextPage() {
        mAdapter.setIsLoadingData(true);
        // The next page index is zero-based and comes from the item count. For example, 60 items
        // loaded gives 60 / 30 = page 2. DEFAULT_LIST_PAGE_SIZE is also the "size" sent in
        // getParams and the full-page check in onLoadFinished.
        loadData(true, mAdapter.getItemCount() / Constants.DEFAULT_LIST_PAGE_SIZE, false);
    }

    /**
     * Required by the listener interface; paging is driven only by onScroll.
     */
    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
        
    }

    /**
     * Each resume requests the banner and reloads page 0 with the cache allowed. When the adapter
     * already holds rows, the success path restarts the loader rather than creating it.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            getView().post(bannerCallback);
        }
        loadData(true, 0, false);
    }
    
    /**
     * Any pending banner post is removed and the banner request is cancelled and hidden, so the
     * next resume starts the banner from scratch.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (getView() != null) {
            getView().removeCallbacks(bannerCallback);
        }
        cancelBannerRequest();
    }
    
    /**
     * Page requests are cancelled only here, not in onPause; their callbacks also check isAdded
     * before touching views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mainStoreRequest != null) {
            mainStoreRequest.cancel(true);
        }
        if (backgroundStoreRequest != null) {
            backgroundStoreRequest.cancel(true);
        }
    }
    
    /**
     * Detaching the adapter lets the discarded grid drop its reference to it; mAdapter itself
     * stays assigned.
     */
    @Override
    public void onDestroyView() {
        if (mGridView != null) {
            mGridView.setAdapter(null);
        }
        super.onDestroyView();
    }
    
    /**
     * The listener is removed so that a late image callback cannot make the banner visible again.
     * The banner stays hidden until an image loads; the image view forgets its URL, since it
     * ignores a load of the URL it already has, so the next banner request loads it again.
     */
    private void cancelBannerRequest() {
        if (bannerRequest != null) {
            bannerRequest.cancel(true);
        }
        bannerImage.removeImageViewListener();
        bannerImage.loadImageFromUrl(null, false, false);
        mBannerView.setVisibility(View.GONE);
    }
    
    /**
     * Skipped when the fragment is not attached, since getActivity is needed to build the URL. Any
     * earlier request is cancelled and the banner hidden before the new one starts.
     */
    private void requestBanner() {
        if (isAdded()) {
            cancelBannerRequest();
            // The subclass list is changed in place by the next line, so getBannerParameters must
            // return a mutable list.
            final List<NameValuePair> params = getBannerParameters();
            params.add(new BasicNameValuePair("platform", Constants.PLATFORM.name()));
            final String requestUrl 
                    = StoreUrl
                       .storeUrlFromRelativeUrlStringWithParams("store/banners.json", params, getActivity());
            bannerRequest = dm.get(requestUrl, new StoreBannerRequestTask.StoreBannerRequestListener() {
                @Override
                public void onSuccess(final StoreBanner banner) {
                    if (Constants.DO_LOGGING) {
                        Log.v(TAG, "Success of " + requestUrl);
                    }
                    if (isAdded()) {
                        addBanner(banner);
                    }
                }
                
                @Override
                public void onError(final Exception error) {
                    if (Constants.DO_LOGGING) {
                        Log.e(TAG, "Failure of " + requestUrl, error);
                    }
                }
            }, Priority.normal, true, true);
        }
    }
    
    /**
     * A null banner hides the view. A banner without an image URL also hides it, and the view is
     * only shown once a bitmap actually loads.
     */
    private void addBanner(final StoreBanner banner) {
        storeBanner = banner;
        if (banner == null) {
            mBannerView.setVisibility(View.GONE);
        } else {
            // Without a root view nothing is loaded, and the banner keeps whatever visibility
            // cancelBannerRequest gave it, which is hidden.
            if (getView() != null) {
                // The root view width in pixels, truncated to int for the width parameter. Before
                // layout getWidth returns 0, and 0 would be sent.
                final double width = getView().getWidth();
                
                if (banner.getImageUrl() != null) {
                    final List<NameValuePair> params = new ArrayList<NameValuePair>(2);
                    params.add(new BasicNameValuePair("width", Integer.toString((int) width)));
                    // Any orientation other than landscape, including undefined, is sent as
                    // portrait.
                    params.add(new BasicNameValuePair("orientation", getResources()
                            .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE 
                            ? "landscape" : "portrait"));
                    // The image URL is resolved with width and orientation added as query
                    // parameters. The listener shows the banner only for a non-null bitmap and
                    // hides it on error.
                    bannerImage.loadImageFromUrl(StoreUrl
                                                         .storeUrlFromRelativeUrlStringWithParams(banner
                                                                                                          .getImageUrl(), params,
                                                                                                  getActivity()), true, false,
                                                 new RemoteImageViewListener() {
                                                     @Override
                                                     public void onImageLoadingError() {
                                                         mBannerView.setVisibility(View.GONE);
                                                     }
                                                     
                                                     @Override
                                                     public void onImageLoaded(final Bitmap bitmap, final boolean wasUpdated) {
                                                         if (bitmap != null) {
                                                             mBannerView.setVisibility(View.VISIBLE);
                                                         }
                                                     }
                                                 });
                } else {
                    mBannerView.setVisibility(View.GONE);
                }
            }
        }
    }
    
    /**
     * Hooks for subclasses; isReload is false for the foreground response and true for the
     * background refresh that follows a cached one.
     */
    protected void onSuccessCallback(final IgnitedHttpResponse response, final boolean isReload) { }
    protected void onErrorCallback(final Exception error, final boolean isReload) { }

    /**
     * Fetches one page so its data is available, then lets the loader read it through the
     * provider. useCache applies to both the foreground and the refresh request. forceReload only
     * matters when the adapter is empty, where it picks restartLoader over initLoader.
     */
    public void loadData(final boolean useCache, final int page,final boolean forceReload) {
        
        if (Constants.DO_LOGGING) {
            Log.v(TAG, "Load data of requested for page " + page);
        }
        
        // Any earlier error message is hidden before each attempt; it reappears only if this
        // request fails while the adapter is still empty.
        mMessageLayout.setVisibility(View.GONE);
        
        final StoreRestDownloadManager dm = StoreRestDownloadManager.getInstance(getActivity());
        final String requestUrl = StoreUrl
                .storeUrlFromRelativeUrlStringWithParams(getUri(), getParams(page), getActivity());
        
        // The page travels to onCreateLoader in these arguments, so the loader queries the same
        // page URL that was just fetched.
        final Bundle bundle = new Bundle();
        bundle.putInt("page", page);
        
        if (mainStoreRequest != null) {
            mainStoreRequest.cancel(true);
        }
        
        // The foreground request passes no cached data, runs at normal priority and uses false for
        // the last flag, which the refresh below sets to true.
        mainStoreRequest = dm.get(requestUrl,
                                          null,
                                          new StoreRequestTask.StoreRequestListener() {
                                              @Override
                                              public void onSuccess(final IgnitedHttpResponse response) {
                                                  if (isAdded()) {
                                                      if (Constants.DO_LOGGING) {
                                                          Log.v(TAG, "Success of "
                                                             + requestUrl);
                                                      }
                                                      onSuccessCallback(
                                                              response, false);
                                                      // initLoader would keep an existing loader 0 and
                                                      // ignore the new page, so with rows present the
                                                      // loader is restarted. For example, scrolling to
                                                      // page 2 restarts it with page 2 in its arguments.
                                                      // An empty adapter uses initLoader unless
                                                      // forceReload is set.
                                                      if (mAdapter
                                                              .hasItems()) {
                                                          reload(bundle);
                                                      } else if (forceReload) {
                                                          reload(bundle);
                                                      } else {
                                                          load(bundle);
                                                      }
                                                      // A cached answer is shown at once, and the same URL
                                                      // is then fetched again at low priority with the
                                                      // cached data passed along.
                                                      if (response
                                                              .isCachedResponse()) {
                                                          if (backgroundStoreRequest != null) {
                                                              backgroundStoreRequest.cancel(true);
                                                          }
                                                          backgroundStoreRequest = dm.get(requestUrl,
                                                                  response
                                                                          .getCachedResponseData(),
                                                                  new StoreRequestTask.StoreRequestListener() {
                                                                      @Override
                                                                      public void onSuccess(final IgnitedHttpResponse response) {
                                                                          if (isAdded()) {
                                                                              if (Constants.DO_LOGGING) {
                                                                                  Log.v(TAG,
                                                                                        "Success of refresh "
                                                                                                + requestUrl);
                                                                              }
                                                                              onSuccessCallback(response, true);
                                                                              // Only a fresh network response restarts the loader;
                                                                              // a second cached answer changes nothing already
                                                                              // shown.
                                                                              if (!response.isCachedResponse()) {
                                                                                  if (Constants.DO_LOGGING) {
                                                                                      Log.i("StoreListfragment",
                                                                                            "Reloading data as response was not cached");
                                                                                  }
                                                                                  reload(bundle);
                                                                              }
                                                                          }
                                                                      }
                                                                      
                                                                      @Override
                                                                      public void onError(final Exception error) {
                                                                          if (isAdded()) {
                                                                              if (Constants.DO_LOGGING) {
                                                                                  Log.d(TAG,
                                                                                        "Failure of refresh "
                                                                                                + requestUrl);
                                                                              }
                                                                              // Refresh failures only reach the hook; the cached
                                                                              // rows already shown stay in place.
                                                                              onErrorCallback(error, true);
                                                                          }
                                                                      }
                                                                  },
                                                                  Priority.low,
                                                                  useCache, true);
                                                      }
                                                  }
                                              }
                                              
                                              @Override
                                              public void onError(final Exception error) {
                                                  // Callbacks can arrive after the fragment is
                                                  // detached, so nothing is done then.
                                                  if (isAdded()) {
                                                      if (Constants.DO_LOGGING) {
                                                          Log.e(TAG,
                                                                "Failure of " + requestUrl,
                                                                error);
                                                      }
                                                      onErrorCallback(error,
                                                                      false);
                                                      // The full-screen error message replaces the spinner
                                                      // only when no rows are shown; otherwise existing
                                                      // rows stay visible.
                                                      if (mAdapter
                                                              .getItemCount() == 0) {
                                                          mMessageLayout
                                                                  .setVisibility(View.VISIBLE);
                                                          mProgressBar
                                                                  .setVisibility(View.GONE);
                                                          mGridViewText
                                                                  .setText(R.string.alert_network_error_msg);
                                                      }
                                                      // A failed next-page load shows a toast if rows are
                                                      // already present. It always clears the loading flag
                                                      // so a later scroll can ask again.
                                                      if (mAdapter
                                                              .isLoadingData()) {
                                                          if (mAdapter.getItemCount() > 0) {
                                                              Toast.makeText(
                                                                      getActivity(),
                                                                      getString(R.string.loading_more_books_error),
                                                                      Toast.LENGTH_SHORT)
                                                                      .show();
                                                          }
                                                          mAdapter.setIsLoadingData(false);
                                                      }
                                                  }
                                              }
                                          },
                                          Priority.normal, useCache, false);
    }
    
    /**
     * Creates loader 0 with these arguments, or reuses it unchanged if it already exists.
     */
    private void load(final Bundle bundle) {
        getLoaderManager().initLoader(0, bundle, this);
    }

    /**
     * Discards loader 0 and creates it again through onCreateLoader with the new page in its
     * arguments.
     */
    private void reload(final Bundle bundle) {
        getLoaderManager().restartLoader(0, bundle, this);
    }
    
    void showDetails(final int index) {
        // The adapter's item is a cursor moved to that position, and the subclass turns the
        // current row into a Parcelable.
        final Cursor cursor = (Cursor) mAdapter.getItem(index);
        final Parcelable obj = getObjectFromCursor(cursor);
        
        final Intent intent = new Intent();
        intent.setClass(getActivity(), getActivityClass());
        intent.putExtra("item", obj);
        // Subclass extras are added after the item, so an extra named item would replace it.
        intent.putExtras(extraBundle());
        startActivity(intent);
    }
    
    /**
     * Empty by default; the same bundle is passed to detail screens and to banner link handling.
     */
    protected Bundle extraBundle() {
        return new Bundle();
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        int page;
        
        if (args == null) {
            page = 0;
        } else {
            page = args.getInt("page", 0);
        }
        
        if (Constants.DO_LOGGING) {
            Log.v(TAG, "Loader crated for page " + page);
        }
        
        // The full REST URL is percent-encoded into the provider URI's url parameter, so its own
        // query separators do not split the outer query.
        final String uri = String
                .format(Locale.US,
                        "content://com.rallavan.androidtiendainglesa.provider.rest/?url=%s",
                        Uri
                                .encode(StoreUrl
                                        .storeUrlFromRelativeUrlStringWithParams(getUri(),
                                                                                 getParams(page),
                                                                                 getActivity())));
        
        // Projection and selection come from the adapter; no selection arguments or sort order are
        // passed.
        return new CursorLoader(getActivity(), Uri.parse(uri),
                mAdapter.getColumns(), mAdapter.getSelection(), null, null);
    }
    
    /**
     * Extra parameters are copied before size and page are appended, so the subclass list is not
     * changed and each call builds a fresh list.
     */
    private List<NameValuePair> getParams(final int page) {
        final List<NameValuePair> params = new ArrayList<NameValuePair>(getExtraParams());
        params.add(new BasicNameValuePair("size", Integer
                .toString(Constants.DEFAULT_LIST_PAGE_SIZE)));
        params.add(new BasicNameValuePair("page", Integer.toString(page)));
        return params;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader,
                               final Cursor data) {
        if (data == null) {
            // A null cursor only shows a toast; the adapter and hasMore stay as they were.
            Toast.makeText(getActivity(),
                    getString(R.string.alert_network_error_msg),
                    Toast.LENGTH_SHORT)
            .show();
        } else {
            // A full page means more pages may follow
            hasMore = Constants.DEFAULT_LIST_PAGE_SIZE == data.getCount();
            
            // A finished load ends any next-page load in progress, so scrolling can request the
            // following page.
            if (mAdapter.isLoadingData()) {
                mAdapter.setIsLoadingData(false);
            }
            PagingCursor newCursor;
            // A new PagingCursor may only start from page 0. A non-zero first page, which can
            // follow onLoaderReset clearing the cursor, is dropped, and page 0 is fetched with
            // forceReload so the loader is restarted even though the adapter is empty.
            if (mAdapter.getCursor() == null) {
                if (data.getExtras().getInt("page") != 0) {
                    loadData(true, 0, true);
                    return;
                } else {
                    newCursor = new PagingCursor(data);
                }
            } else {
                // Each finished load goes into the existing PagingCursor at the page its extras
                // carry: a new page is appended, a page already held (a reload) is replaced.
                newCursor = (PagingCursor) mAdapter.getCursor();
                newCursor.addCursor(data);
            }
            
            // The same PagingCursor object is swapped back in after addCursor, so the adapter sees
            // the merged rows.
            mAdapter.swapCursor(newCursor);
        }
    }

    /**
     * Clearing the cursor means the next finished load must be page 0 to start a new PagingCursor.
     */
    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        if (Constants.DO_LOGGING) {
            Log.d(TAG, "Loader reset");
        }
        mAdapter.swapCursor(null);
    }
    
    /**
     * The home button closes the host activity; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
    
    /**
     * Copied by getParams and never changed here.
     */
    protected abstract List<NameValuePair> getExtraParams();
    protected abstract int getItemResource();
    protected abstract Parcelable getObjectFromCursor(Cursor cursor);
    protected abstract Class<? extends FragmentActivity> getActivityClass();
    /**
     * Changed in place by requestBanner, so the list must be mutable.
     */
    protected abstract List<NameValuePair> getBannerParameters();
    /**
     * Relative endpoint path, resolved the same way in loadData and onCreateLoader so both reach
     * the same URL.
     */
    protected abstract String getUri();
}
