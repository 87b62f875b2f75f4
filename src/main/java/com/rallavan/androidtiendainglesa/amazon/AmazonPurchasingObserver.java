/*
 * Handles Amazon in-app purchasing callbacks by turning each successful purchase, and each receipt
 * in a successful purchase-updates response, into a signed JSON receipt that is passed to
 * IabHelper.purchaseResponseAsync. Both callbacks hand their response to a new AsyncTask, so
 * receipt building and that call run off the main thread. The two createAmazonReceipt overloads
 * build the same shape: a receipts string holding a nonce and one order, plus a signature over the
 * repository id and that nonce. getAmazonSku and repositoryIdFromSku convert between SKUs and
 * repository ids.
 */
package com.rallavan.androidtiendainglesa.amazon;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.Receipt;
import com.rallavan.androidtiendainglesa.utils.IabHelper;
import com.rallavan.model.PurchaseReceipt;
import com.rallavan.util.AndroidUtils;
import com.rallavan.util.Constants;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmazonPurchasingObserver extends BasePurchasingObserver {
	private static final String TAG = "Amazon-IAP";

	/**
	 * Held as the application context, so the observer and its background tasks do not keep an
	 * activity alive.
	 */
	private final Context context;

	public AmazonPurchasingObserver(Context context) {
		super(context);
		this.context = context.getApplicationContext();
	}

	/**
	 * Generate Internal sku for book from internal repositoryId string and
	 * application id e.g: Use as getAmazonSku("LMT00709") to get
	 * com.rallavan.androidtiendainglesa.LMT00709
	 * 
	 * @param repositoryId
	 *            internal repositoryId string
	 * @return amazon internal sku for book.
	 */
	public static String getAmazonSku(String repositoryId) {
		// repositoryIdFromSku undoes this by keeping only the text after the last dot, so a
		// repositoryId containing a dot does not round-trip: "A.B" becomes
		// "com.rallavan.androidtiendainglesa.A.B" and comes back as "B".
		return "com.rallavan.androidtiendainglesa"
				+ '.' + repositoryId;
	}

	@Override
	public void onSdkAvailable(boolean isSandboxMode) {
		if (Constants.DO_LOGGING)
			Log.v(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
		if (Constants.DO_LOGGING)
			Log.v(TAG, "onPurchaseResponse recieved");
		if (Constants.DO_LOGGING)
			Log.v(TAG, "PurchaseRequestStatus:"
					+ purchaseResponse.getPurchaseRequestStatus());

		// Each response gets a fresh task, because an AsyncTask instance can be executed only
		// once.
		new PurchaseAsyncTask().execute(purchaseResponse);
	}

	@Override
	public void onPurchaseUpdatesResponse(
			PurchaseUpdatesResponse purchaseUpdatesResponse) {
		if (Constants.DO_LOGGING)
			Log.v(TAG, "onPurchaseUpdatesRecived recieved: Response -"
					+ purchaseUpdatesResponse);
		if (Constants.DO_LOGGING)
			Log.v(TAG, "PurchaseUpdatesRequestStatus:"
					+ purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
		if (Constants.DO_LOGGING)
			Log.v(TAG, "RequestID:" + purchaseUpdatesResponse.getRequestId());

		new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
	}

	/**
	 * Get internal book repository from internal sku string e.g: Use as
	 * repositoryIdFromSku("com.rallavan.androidtiendainglesa.LMT00709")
	 * 
	 * @param sku
	 *            internal sku string
	 * @return internal repositoryId string extracted from internal sku.
	 */
	private static String repositoryIdFromSku(String sku) {
		// With no dot in the sku, lastIndexOf gives -1 and the whole string is returned.
		return sku.substring(sku.lastIndexOf('.') + 1);
	}

	/**
	 * Builds a signed receipt from an Amazon purchase response.
	 * 
	 * @throws JSONException
	 */
	public static byte[] createAmazonReceipt(Context context,
			PurchaseResponse response, boolean isFreeOrDecoded, String sku)
			throws JSONException {
		// The same nonce goes into the receipt data and into the signature, which ties the two
		// together.
		final long nonce = AndroidUtils.getLongUUID(context);

		JSONObject data = new JSONObject();
		data.put("nonce", nonce);

		JSONArray orders = new JSONArray();
		// When isFreeOrDecoded is true, the caller's sku is the repository id, no purchase token
		// is stored and response.getReceipt() is not read. Otherwise both the repository id and
		// the token come from the receipt.
		PurchaseReceipt pReceipt = new PurchaseReceipt(
				PurchaseReceipt.PurchaseState.PURCHASED,
				null,
				(isFreeOrDecoded) ? (sku) : repositoryIdFromSku(response
						.getReceipt().getSku()),
				response.getRequestId(),
				System.currentTimeMillis(), // Tengo que al menos crear esta
											// fecha, al no poder obtenerla del
											// objeto response
				response.getUserId(), false,
				(isFreeOrDecoded) ? (null) : response.getReceipt()
						.getPurchaseToken(),
				"com.rallavan.androidtiendainglesa");
		orders.put(pReceipt.toJSONObject());
		data.put("orders", orders);

		JSONObject response2 = new JSONObject();
		// The receipt data is stored as a JSON string rather than a nested object, so the receiver
		// gets the exact text built here.
		response2.put("receipts", data.toString());
		response2
				.put("signature", AndroidUtils.createBookSignature(
						(isFreeOrDecoded) ? (sku) : repositoryIdFromSku(response
								.getReceipt().getSku()), Long.toString(nonce),
						"androidtiendainglesa"));

		try {
			return response2.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this only turns the checked exception
			// into an unchecked one.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds a signed receipt from an Amazon receipt.
	 * 
	 * @throws JSONException
	 */
	public static byte[] createAmazonReceipt(Context context, Receipt response,
			boolean isFreeOrDecoded, String sku, String purchase_user,
			String requestId) throws JSONException {
		// A Receipt carries no user or request id, so the caller supplies purchase_user and
		// requestId, which the updates task takes from the enclosing PurchaseUpdatesResponse.
		final long nonce = AndroidUtils.getLongUUID(context);

		JSONObject data = new JSONObject();
		data.put("nonce", nonce);

		JSONArray orders = new JSONArray();
		PurchaseReceipt pReceipt = new PurchaseReceipt(
				PurchaseReceipt.PurchaseState.PURCHASED,
				null,
				(isFreeOrDecoded) ? (sku) : repositoryIdFromSku(response
						.getSku()),
				requestId,
				System.currentTimeMillis(),
				purchase_user,
				false,
				(isFreeOrDecoded) ? (null) : response
						.getPurchaseToken(),
				"com.rallavan.androidtiendainglesa");
		orders.put(pReceipt.toJSONObject());
		data.put("orders", orders);

		JSONObject response2 = new JSONObject();
		response2.put("receipts", data.toString());
		response2.put("signature", AndroidUtils.createBookSignature(
				(isFreeOrDecoded) ? (sku) : repositoryIdFromSku(response
						.getSku()), Long.toString(nonce),
				"androidtiendainglesa"));

		try {
			return response2.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private class PurchaseAsyncTask extends
			AsyncTask<PurchaseResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(PurchaseResponse... params) {
			boolean success = false;
			final PurchaseResponse response = params[0];
			// Only a SUCCESSFUL status produces a receipt; any other status returns false without
			// calling IabHelper.
			if (response.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
				try {
					IabHelper.purchaseResponseAsync(context, createAmazonReceipt(context, response, false, null),
							false, null, false, true);
					// Reached only after purchaseResponseAsync returns; a JSONException from
					// createAmazonReceipt skips the call and leaves success false.
					success = true;
				} catch (JSONException e) {
					if (Constants.DO_LOGGING)
						Log.e(TAG, "Failed building the receipt of " + response.getRequestId(), e);
				}
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
		}
	}

	private class PurchaseUpdatesAsyncTask extends
			AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(PurchaseUpdatesResponse... params) {
			final PurchaseUpdatesResponse response = params[0];
			if (response.getPurchaseUpdatesRequestStatus() != PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {
				return false;
			}
			boolean success = true;
			// A receipt that fails to build marks the task unsuccessful, but the loop goes on with
			// the remaining receipts; an empty receipt list returns true.
			for (Receipt receipt : response.getReceipts()) {
				try {
					// Books bought earlier may be on the store already: it is asked first.
					IabHelper.purchaseResponseAsync(context, createAmazonReceipt(context, receipt, false, null,
							response.getUserId(), response.getRequestId()), true, null, false, true);
				} catch (JSONException e) {
					if (Constants.DO_LOGGING)
						Log.e(TAG, "Failed building the receipt of " + receipt.getSku(), e);
					success = false;
				}
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
		}
	}
}
