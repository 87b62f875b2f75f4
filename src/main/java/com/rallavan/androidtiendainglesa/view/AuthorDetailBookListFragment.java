/*
 * Shows the books of one author, passed as the "item" parcelable argument, in a grid that stays
 * collapsed behind a "view more" button until tapped. loadData asks the download manager for the
 * author's books URL; on success a CursorLoader reads that URL through the REST content provider,
 * and onLoadFinished swaps the cursor into the adapter. If the first response came from cache, a
 * second low-priority request refreshes it and restarts the loader when fresh data arrives. On the
 * android platform, prices for each row's repositoryId are filled from the IabHelper cache and
 * then by an IABQueryTask on a single-thread executor that exists only between onStart and onStop.
 */
package com.rallavan.androidtiendainglesa.view;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.rallavan.androidtiendainglesa.R;
import com.rallavan.androidtiendainglesa.provider.xmladapter.Adapters;
import com.rallavan.androidtiendainglesa.provider.xmladapter.XmlCursorAdapter;
import com.rallavan.androidtiendainglesa.utils.IABQueryTask;
import com.rallavan.androidtiendainglesa.utils.IabHelper;
import com.rallavan.androidtiendainglesa.utils.StoreUrl;
import com.rallavan.model.StoreAuthor;
import com.rallavan.model.StoreBook;
import com.rallavan.util.Constants;
import com.rallavan.util.download.StoreRequestTask;
import com.rallavan.util.download.StoreRestDownloadManager;
import com.rallavan.util.http.IgnitedHttpResponse;
import com.rallavan.util.threads.Priority;
import com.rallavan.util.view.ExpandableHeightGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AuthorDetailBookListFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private final String TAG = AuthorDetailBookListFragment.class.getName();

	protected XmlCursorAdapter mAdapter;

	private ExpandableHeightGridView mGridView;
	private AppCompatButton viewMoreButton;
	private ProgressBar mProgressBar;

	private LinearLayout mMessageLayout;
	private AppCompatTextView mGridViewText;
	private StoreAuthor author;

	private StoreRequestTask mainStoreRequest;
	private StoreRequestTask backgroundStoreRequest;

	private ExecutorService executor;

	private IabHelper iabHelper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.authorbooks_gridview, container,
				false);

		viewMoreButton = (AppCompatButton) v
				.findViewById(R.id.authorbooks_btn);
		viewMoreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				expandGridView(true);

			}
		});

		mMessageLayout = (LinearLayout) v.findViewById(R.id.gridViewMessage);

		mGridView = (ExpandableHeightGridView) v.findViewById(R.id.gridView);

		mProgressBar = (ProgressBar) v
				.findViewById(R.id.gridViewProgressBar);
		// While the adapter has no rows the grid shows the progress bar in its place.
		mGridView.setEmptyView(mProgressBar);

		mGridViewText = (AppCompatTextView) v
				.findViewById(R.id.gridViewMessageTxt);

		AppCompatButton retryButton = (AppCompatButton) v
				.findViewById(R.id.gridViewMessageBtn);
		// Retry hides the error message, shows the progress bar again and repeats the first load
		// of page 0 with the cache allowed.
		retryButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mMessageLayout.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.VISIBLE);
				viewMoreButton.setVisibility(View.GONE); 
				loadData(true, 0);
			}
		});

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				// The adapter item is a Cursor positioned on the tapped row, which StoreBook reads
				// into a parcelable book for the detail screen.
				StoreBook book = StoreBook.fromXmlCursor((Cursor) mAdapter
						.getItem(position));				
				Intent intent = new Intent();
				intent.setClass(getActivity(), BookDetailsFragment.BookDetailsActivity.class);
				intent.putExtra("item", (Parcelable) book); 
				intent.putExtra("title", book.getTitle());

				startActivity(intent);

			}
		});

		mAdapter = Adapters.loadCursorAdapter(getActivity(),
				R.xml.lm_book, true, inflater.inflate(R.layout.loading_item,
						mGridView, false));
		mGridView.setAdapter(mAdapter);

		// The helper is built once per view; onDestroyView disposes it and sets it to null, so a
		// recreated view builds a new one here.
		if (Constants.PLATFORM == Constants.Platform.android && iabHelper == null) {
			iabHelper = new IabHelper(getActivity());
			iabHelper.startSetup(null);
		}

		return v;
	}

	/**
	 * Expanded shows the full grid and hides the button; collapsed hides the grid and shows the
	 * button in its place.
	 */
	private void expandGridView(boolean expanded) {
		mGridView.setExpanded(expanded);
		viewMoreButton.setVisibility(expanded ? View.GONE : View.VISIBLE); 
		mGridView.setVisibility(expanded ? View.VISIBLE : View.GONE); 
	}

	@Override
	public void onStart() {
		super.onStart();
		// A new executor is needed on each start because onStop shuts the previous one down and
		// clears the field.
		if (executor == null)
			executor = Executors.newSingleThreadExecutor();

		// Collapsing and then hiding the button leaves neither visible until onLoadFinished shows
		// the button again.
		expandGridView(false);	
		mGridView.post(new Runnable() {
			@Override
			public void run() {

				mGridView.scrollTo(0, 0);
				
			}
		});
		viewMoreButton.setVisibility(View.GONE); 
		loadData(true, 0);

	}

	@Override
	public void onStop() {
		super.onStop();

		if (executor != null) {
			// shutdownNow interrupts a running price query; onLoadFinished checks for a null
			// executor, so no new price query starts while stopped.
			executor.shutdownNow();
			executor = null;
		}

	}

	@Override
	public void onDestroyView() {
		if (iabHelper != null) {
			iabHelper.dispose();
			iabHelper = null;
		}

		// Both the main and the refresh request are cancelled along with the view.
		if (mainStoreRequest != null)
			mainStoreRequest.cancel(true);

		if (backgroundStoreRequest != null)
			backgroundStoreRequest.cancel(true);

		if (mGridView != null)
			mGridView.setAdapter(null);

		super.onDestroyView();
	}

	/**
	 * The page goes into the loader's args bundle; useCache is passed to the main request and to
	 * the refresh request.
	 */
	public void loadData(final boolean useCache, final int page) {
		if (Constants.DO_LOGGING)
			Log.v(TAG, "Load data of requested for page " + page);

		final StoreRestDownloadManager dm = StoreRestDownloadManager
				.getInstance(getActivity());
		final String requestUrl = StoreUrl.storeUrlFromRelativeUrlString(getUri(),
				getActivity());
		final Bundle bundle = new Bundle();
		bundle.putInt("page", page);

		// Only one main request is kept; a new call cancels the previous one.
		if (mainStoreRequest != null)
			mainStoreRequest.cancel(true);

		mainStoreRequest = dm.get(requestUrl, null,
				new StoreRequestTask.StoreRequestListener() {

					@Override
					public void onSuccess(IgnitedHttpResponse result) {
						// Callbacks can arrive after the fragment is detached, when
						// getLoaderManager and the views must not be used.
						if (!isAdded())
							return;

						if (Constants.DO_LOGGING)
							Log.v(TAG, "Success of " + requestUrl);

						// initLoader would reuse an existing loader with id 0 and its old data, so
						// once rows are shown the loader must be restarted to read the new
						// response.
						if (mAdapter.hasItems()) 
							reload(bundle);
						else
							load(bundle);

						// A cached answer is shown at once, then a low-priority request with the
						// cached data checks the server for a newer copy.
						if (result.isCachedResponse()) {
							if (backgroundStoreRequest != null)
								backgroundStoreRequest.cancel(true);
							backgroundStoreRequest = dm
									.get(requestUrl,
											result.getCachedResponseData(),
											new StoreRequestTask.StoreRequestListener() {

												@Override
												public void onSuccess(
														IgnitedHttpResponse result) {
													if (!isAdded())
														return;

													if (Constants.DO_LOGGING)
														Log.v(TAG,
																"Success of refresh "
																		+ requestUrl);

													// The grid is reloaded only if the refresh brought a
													// response that did not come from the cache.
													if (!result
															.isCachedResponse()) {
														if (Constants.DO_LOGGING)
															Log.i(TAG,
																	"Reloading data as response was not cached");
														reload(bundle);
													}
												}

												@Override
												public void onError(
														Exception e) {
													if (!isAdded())
														return;

													if (Constants.DO_LOGGING)
														Log.d(TAG,
																"Failure of refresh "
																		+ requestUrl);
												}
											}, Priority.low, useCache, true);
						}
					}

					@Override
					public void onError(Exception e) {
						if (!isAdded())
							return;

						if (Constants.DO_LOGGING)
							Log.e(TAG, "Failure of " + requestUrl, e);

						// The error panel replaces the grid only when nothing is shown; existing
						// rows stay visible after a failed reload.
						if (mAdapter.getItemCount() == 0) {
							mMessageLayout.setVisibility(View.VISIBLE); 
							mProgressBar.setVisibility(View.GONE);
							mGridViewText
									.setText(R.string.alert_network_error_msg);
						}

						// Clearing the loading flag stops the adapter's loading item after a
						// failure.
						if (mAdapter.isLoadingData())
							mAdapter.setIsLoadingData(false);
					}

				}, Priority.normal, useCache, false);
	}

	private void load(Bundle args) {
		getLoaderManager().initLoader(0, args, this);
	}

	private void reload(Bundle args) {
		getLoaderManager().restartLoader(0, args, this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		author = getArguments().getParcelable("item");
	}

	/**
	 * For example, an author with server id 42 gives "store/authors/42/books.xml", which StoreUrl
	 * turns into a full store URL.
	 */
	public String getUri() {
		return String.format(Locale.US, "store/authors/%d/books.xml",
				author.getServerId());
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The page defaults to 0 when the loader is created without args.
		int page = args == null ? 0 : args.getInt("page", 0);
		if (Constants.DO_LOGGING)
			Log.v(TAG, "Loader crated for page " + page);

		// The provider receives the full store URL encoded as its url query parameter and the
		// adapter's columns and selection as the projection.
		String uri = String.format(Locale.US,
				"content://com.rallavan.androidtiendainglesa.provider.rest/?url=%s",
				Uri.encode(StoreUrl.storeUrlFromRelativeUrlString(getUri(),
						getActivity())));
		return new CursorLoader(getActivity(), Uri.parse(uri),
				mAdapter.getColumns(), mAdapter.getSelection(), null, null);

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// A null cursor leaves the adapter unchanged and only shows a short network error toast.
		if (data == null) {
			Toast.makeText(getActivity(),
					getString(R.string.alert_network_error_msg),
					Toast.LENGTH_SHORT).show();
		} else {

			if (mAdapter.isLoadingData()) {
				mAdapter.setIsLoadingData(false);
			}
			mAdapter.swapCursor(data);
			
			// After new data only the "view more" button shows unless the user has already
			// expanded the grid.
			if (mGridView.isExpanded()) {
				mGridView.setVisibility(View.VISIBLE);
				viewMoreButton.setVisibility(View.GONE);
			} else {
				mGridView.setVisibility(View.GONE);
				viewMoreButton.setVisibility(View.VISIBLE);
			}
			
			// Prices are queried only on android and only while started, when the executor is
			// present.
			if (Constants.PLATFORM == Constants.Platform.android && executor != null) {
				if (data.moveToFirst()) {

					List<String> skus = new ArrayList<String>();
					do {
						// getColumnIndexOrThrow throws IllegalArgumentException if the cursor
						// lacks the repositoryId column.
						skus.add(data.getString(data
								.getColumnIndexOrThrow("/repositoryId")));
					} while (data.moveToNext());

					// Cached prices are shown at once; the asynchronous query then adds its
					// results to the adapter.
					Map<String, String> cachedPrices = iabHelper
							.getCachedPriceDetails(skus);
					mAdapter.addNewPrices(cachedPrices);

					IABQueryTask task = new IABQueryTask(
							new IABQueryTask.IABQueryListener() {

								@Override
								public void onSuccess(
										Map<String, String> result) {
									mAdapter.addNewPrices(result);
								}

								@Override
								public void onError(Exception e) {
									if (Constants.DO_LOGGING)
										Log.e(TAG, "Error quering price", e);
								}
							});
					task.executeOnExecutorCustom(executor, iabHelper, skus);

				}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// When the loader is reset, both the prices and the cursor are dropped so no stale rows
		// remain.
		mAdapter.clearPricesMap();
		if (Constants.DO_LOGGING)
			Log.d(TAG, "Loader reset");
		mAdapter.swapCursor(null);
	}
}
