/*
 * Shows a horizontal, auto-scrolling strip of books tied to the book passed in the arguments. On
 * start it requests the subclass's store URL through the download manager. On success it starts or
 * restarts a cursor loader that reads the same URL through the REST content provider. When the
 * answer came from cache it also fetches a fresh copy in the background and reloads only if that
 * copy is new. Once the cursor has rows, the container is shown and a 40 ms handler loop scrolls
 * the list, wrapping back to the start; subclasses supply the title and the relative URI.
 */
package com.rallavan.androidtiendainglesa.view;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.rallavan.util.view.HorizontalListView;

import java.util.Locale;

public abstract class HorizontalBookListFragment extends Fragment
		implements LoaderManager.LoaderCallbacks<Cursor> {

	private final String TAG = HorizontalBookListFragment.class.getName();

	protected XmlCursorAdapter mAdapter;

	/**
	 * The active request of books.
	 */
	private StoreRequestTask mainStoreRequest, backgroundStoreRequest;

	private HorizontalListView listview;

	/**
	 * Created in onCreate; runs the scroll loop and is cleared in onDestroyView.
	 */
	private Handler handler;

	/**
	 * Set while the fragment is paused; the loop keeps running but skips scrolling.
	 */
	private boolean animationPaused = false;

	/**
	 * Source book read from the "item" argument; its URI selects the list, and its title is passed
	 * to any details screen opened from here.
	 */
	private StoreBook book;
	private View containerView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.horizontal_list_fragment, container,
				false);
		listview = (HorizontalListView) v
				.findViewById(R.id.horizontallistview);
		mAdapter = Adapters.loadCursorAdapter(
				getActivity(),
				R.xml.lm_related_book,
				true,
				null);
		listview.setAdapter(mAdapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Builds the clicked book from the adapter's cursor row; the title extra is the
				// source book's title, not the clicked book's.
				Parcelable obj = StoreBook.fromXmlCursor((Cursor) mAdapter.getItem(position));
				Intent intent = new Intent();
				intent.setClass(getActivity(), BookDetailsFragment.BookDetailsActivity.class);
				intent.putExtra("item", obj);

				Bundle bundle = new Bundle();
				bundle.putString("title", book.getTitle());

				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		AppCompatTextView titleView = (AppCompatTextView) v.findViewById(R.id.horizontallistviewtitle);
		titleView.setText(getTitle());

		containerView = v.findViewById(R.id.horizontallistviewcontainer);
		return v;
	}

	@Override
	public void onStart() {
		// Every start requests page 0 with the cache allowed, so returning to the fragment
		// refreshes the list.
		loadData(true, 0);
		super.onStart();
	}

	@Override
	public void onDestroyView() {
		if (mainStoreRequest != null) {
			mainStoreRequest.cancel(true);
		}

		if (backgroundStoreRequest != null) {
			backgroundStoreRequest.cancel(true);
		}
		// The scroll loop holds the list view; onLoadFinished starts it again for a new view.
		handler.removeCallbacksAndMessages(null);

		super.onDestroyView();
	}

	/**
	 *
	 * @param useCache
	 *            If true and there is a cache entry, will display it, but also
	 *            request a new version from the server. Useful in places where
	 *            speed is key.
	 * @param page
	 */
	public void loadData(final boolean useCache, int page) {
		if (Constants.DO_LOGGING) {
			Log.v(TAG, "Load data of requested for page " + page);
		}

		final StoreRestDownloadManager dm = StoreRestDownloadManager.getInstance(getActivity());
		final String requestUrl = StoreUrl.storeUrlFromRelativeUrlString(getUri(book), this.getActivity());
		final Bundle bundle = new Bundle();


		bundle.putInt("page", page);

		// Only one main request is kept; a newer call cancels the older one.
		if (mainStoreRequest != null) {
			mainStoreRequest.cancel(true);
		}
		mainStoreRequest = dm.get(requestUrl, null, new StoreRequestTask.StoreRequestListener() {
			@Override
			public void onSuccess(IgnitedHttpResponse response) {
				// Does nothing if the fragment was detached before the response arrived.
				if (isAdded()) {
					if (Constants.DO_LOGGING) {
						Log.v(TAG, "Success of " + requestUrl);
					}
					// The first success uses initLoader; later ones restart the loader so it
					// queries again instead of handing back its old cursor.
					if (mAdapter.hasItems()) {
						reload(bundle);
					} else {
						load(bundle);
					}
					// A cached answer starts a low-priority refresh that is given the cached data;
					// only a non-cached refresh result causes a second reload.
					if (response.isCachedResponse()) {
						if (backgroundStoreRequest != null) {
							backgroundStoreRequest.cancel(true);
						}
						backgroundStoreRequest = dm.get(
								requestUrl,
								response.getCachedResponseData(),
								new StoreRequestTask.StoreRequestListener() {

							@Override
							public void onSuccess(IgnitedHttpResponse response) {
								if (Constants.DO_LOGGING) {
									Log.v(TAG,
											"Success of refresh "
											+ requestUrl);
								}
								if (!response.isCachedResponse()) {
									if (Constants.DO_LOGGING) {
										Log.i(TAG,
												"Reloading data as response was not cached");
									}
									reload(bundle);
								}
							}

							@Override
							public void onError(Exception error) {
								if (Constants.DO_LOGGING) {
									Log.d(TAG,
											"Failure of refresh "
											+ requestUrl);
								}
							}
						}, Priority.low, useCache, true);
					}
				}
			}

			@Override
			public void onError(Exception error) {
				if (Constants.DO_LOGGING) {
					Log.e(TAG, "Failure of " + requestUrl, error);
				}

				// Clears the loading flag only while a view exists; no toast is shown here, unlike
				// a null cursor in onLoadFinished.
				if (getView() != null && mAdapter.isLoadingData()) {
					mAdapter.setIsLoadingData(false);
				}
			}
		}, Priority.normal, useCache, false);
	}

	private void load(Bundle bundle) {
		getLoaderManager().initLoader(0, bundle, this);
	}

	private void reload(Bundle bundle) {
		getLoaderManager().restartLoader(0, bundle, this);
	}

	/**
	 * Title getter to the fragment list of books from an specific book.
	 * @return
	 */
	public abstract int getTitle();

	/**
	 * Relative URI getter to the fragment list of books from an specific book.
	 * @return
	 */
	public abstract String getUri(StoreBook book);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		book = getArguments().getParcelable("item");
		handler = new Handler();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The page is read from the bundle but only logged; the query URI does not depend on it.
		int page = (null == args) ? 0 : args.getInt("page", 0);

		if (Constants.DO_LOGGING) {
			Log.v(TAG, "Loader crated for page " + page);
		}

		// The full store URL is encoded into the url query parameter of the REST provider URI,
		// formatted with a fixed US locale.
		String uri = String.format(Locale.US,
				"content://com.rallavan.androidtiendainglesa.provider.rest/?url=%s",
				Uri.encode(StoreUrl.storeUrlFromRelativeUrlString(getUri(book), this.getActivity())));
		return new CursorLoader(getActivity(), Uri.parse(uri),
				mAdapter.getColumns(), mAdapter.getSelection(), null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (data == null) {
			Toast.makeText(getActivity(), getString(R.string.alert_network_error_msg) , Toast.LENGTH_SHORT).show();
		} else {
			if (mAdapter.isLoadingData()) {
				mAdapter.setIsLoadingData(false);
			}

			mAdapter.swapCursor(data);
			// The container is shown and scrolling starts only once rows are present; an empty
			// result leaves both as they were.
			if (mAdapter.hasItems()) {
				containerView.setVisibility(View.VISIBLE);
				startAnimating();
			}

		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing only sets the flag; the posted handler loop stays in place.
		pauseAnimating(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		pauseAnimating(false);
	}

	private void startAnimating() {
		// A reload restarts the one scroll loop rather than adding another.
		handler.removeCallbacksAndMessages(null);
		postDelayedScrollNext();
	}

	private void pauseAnimating(boolean doPause){
		animationPaused = doPause;
	}

	/**
	 * Each run posts itself again 40 ms later, so the loop lasts until its callbacks are removed;
	 * when scrollAutomaticFor returns false, the list jumps back to position 0.
	 */
	private void postDelayedScrollNext() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(!animationPaused && !listview.scrollAutomaticFor(40, 1)) {
					listview.scrollTo(0);
				}
				postDelayedScrollNext();
			}
		}, 40);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (Constants.DO_LOGGING) {
			Log.d(TAG, "Loader reset");
		}
		// Drops the cursor so the adapter no longer holds the loader's data.
		mAdapter.swapCursor(null);
	}
}
