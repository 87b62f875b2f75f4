/*
 * Keeps a user's store books in step with the server. syncBooksWithServer first requests the user
 * from store/users/login.json. Only for a verified user does startBookSync post to
 * store/users/sync.json, and installRemoteBooks then installs each returned book through a free
 * unsigned receipt. The singleton keeps at most one task of each kind and cancels and detaches the
 * older one before a new one starts. removeUserSyncedBooks deletes the books whose sync source is
 * the given email.
 */
package com.rallavan.androidtiendainglesa.provider;

import android.content.Context;
import android.util.Log;

import com.rallavan.androidtiendainglesa.utils.IabHelper;
import com.rallavan.androidtiendainglesa.utils.StoreUrl;
import com.rallavan.androidtiendainglesa.utils.UserAccountHelper;
import com.rallavan.model.StoreBook;
import com.rallavan.model.StoreException;
import com.rallavan.model.StoreUser;
import com.rallavan.util.AndroidUtils;
import com.rallavan.util.Constants;
import com.rallavan.util.download.StoreUserBooksPostTask;
import com.rallavan.util.download.StoreUserRequestTask;

import java.util.List;

import org.json.JSONException;

/**
 * Manager for syncing the user's books with the server (It's a Singleton
 * class).
 */
public final class CloudLibraryManager {

	private final static String TAG = CloudLibraryManager.class.getName();

	private static CloudLibraryManager instance = null;

	/**
	 * Synchronized, so concurrent first calls still create a single instance.
	 */
	public static synchronized CloudLibraryManager getInstance() {
		if (instance == null) {
			instance = new CloudLibraryManager();
		}
		return instance;
	}

	private CloudLibraryManager() {

	}

	/**
	 * The current tasks. The stop methods cancel them, call removeListener and clear the field, so
	 * each new request replaces the previous one.
	 */
	private StoreUserRequestTask userRequestTask = null;
	private StoreUserBooksPostTask userBooksPostTask = null;

	private void stopUserRequestTask() {
		// Canceling an existing user request, just in case
		if (userRequestTask != null) {
			userRequestTask.cancel(true);
			userRequestTask.removeListener();
			userRequestTask = null;
		}
	}

	private void stopUserBooksPostTask() {
		// Canceling an existing user books request, just in case
		if (userBooksPostTask != null) {
			userBooksPostTask.cancel(true);
			userBooksPostTask.removeListener();
			userBooksPostTask = null;
		}
	}

	/**
	 * Initiates syncing process, this will make an API request to get the
	 * current user and the user books synced and installed on the device.
	 */
	public synchronized void syncBooksWithServer(final Context context) {
		// Users who are not logged in, or who logged in through another provider, are ignored:
		// nothing is cancelled or started.
		if (UserAccountHelper.isLoggedIn(context)
				&& UserAccountHelper.loggedInProvider(context) == StoreUser.LMLoginProvider.LMLoginProviderRallaVan) {
			stopUserRequestTask();
			// A book sync still running from an earlier call is cancelled too, since the new user
			// check starts its own after verification.
			stopUserBooksPostTask();

			final String url = StoreUrl.storeUrlWithUDIDFromRelativeUrlString(
					"store/users/login.json",
					UserAccountHelper.userParameters(context, null), true,
					context);
			userRequestTask = (StoreUserRequestTask) new StoreUserRequestTask(
					new StoreUserRequestTask.StoreUserRequestListener() {
						@Override
						public void onSuccess(StoreUser result) {
							if (result.isVerified()) {
								startBookSync(context);
							} else {
								// User not verified, do nothing
								if (Constants.DO_LOGGING) {
									Log.i(TAG,
											"User not verified, cancel syncBooksWithServer");
								}
							}
						}

						@Override
						public void onError(StoreException e) {
							if (Constants.DO_LOGGING) {
								Log.e(TAG,
										"user request task syncBooksWithServer failed",
										e);
							}
						}
					}, url, null).execute(context);
		}
	}

	private void startBookSync(final Context context) {
		// Starting a book sync, cancel any current book sync.
		stopUserBooksPostTask();

		final String url = StoreUrl.storeUrlWithUDIDFromRelativeUrlString(
				"store/users/sync.json",
				UserAccountHelper.userParameters(context, null), true, context);
		userBooksPostTask = (StoreUserBooksPostTask) new StoreUserBooksPostTask(
				new StoreUserBooksPostTask.StoreUserBooksPostListener() {
					@Override
					public void onSuccess(List<StoreBook> result) {
						try {
							// A JSONException thrown for one book ends the loop, so books after it
							// in the list are not installed; the error is only logged.
							installRemoteBooks(context, result);
						} catch (JSONException e) {
							if (Constants.DO_LOGGING) {
								Log.e(TAG, "syncBooksWithServer failed", e);
							}
						}
					}

					@Override
					public void onError() {
						if (Constants.DO_LOGGING) {
							Log.e(TAG,
									"user books post task syncBooksWithServer failed");
						}
					}
				}, url).execute(context);
	}

	private void installRemoteBooks(final Context context,
			final List<StoreBook> remoteBooks) throws JSONException {

		for (StoreBook remoteBook : remoteBooks) {
			// Each book gets a free receipt built from its repository id, and the application
			// context is handed to purchaseResponseAsync; an empty list installs nothing.
			IabHelper.purchaseResponseAsync(context.getApplicationContext(),
					AndroidUtils.createUnsignedFreeReceipt(context,
							remoteBook.getRepositoryId()), true, null, true,
					true);
		}
	}

	public void removeUserSyncedBooks(Context context, String email) {
		LibraryManager.deleteBooksWithSyncSource(context, email);
	}
}
