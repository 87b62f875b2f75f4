/*
 * Connects the app to the Play in-app billing service and turns paid or restored purchases into
 * library books. startSetup binds the service and keeps it only when billing is supported; price
 * queries, restores and purchases reach it through billing(), which throws until then. Every
 * purchase, whether restored, returned by the purchase screen or passed in as a receipt by other
 * code, becomes a JSON receipt that purchaseResponse checks order by order with the store over
 * HTTP. Each granted order then goes to installBook, which fetches the book, inserts it and starts
 * its download. A static price cache is filled by queries, and one purchase listener is held
 * between launchPurchaseFlow and handleActivityResult.
 */
package com.rallavan.androidtiendainglesa.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import com.android.vending.billing.IInAppBillingService;
import com.rallavan.androidtiendainglesa.provider.LibraryManager;
import com.rallavan.androidtiendainglesa.service.DownloaderClientMarshaller;
import com.rallavan.model.PurchaseReceipt;
import com.rallavan.model.StoreBook;
import com.rallavan.util.AndroidUtils;
import com.rallavan.util.Constants;
import com.rallavan.util.http.IgnitedHttp;
import com.rallavan.util.http.IgnitedHttpResponse;

import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-app billing through Google Play's billing service (prices, purchases, owned items), and the
 * installing of bought and free books: the store checks each receipt, then the book joins the
 * library and its download starts.
 */
public class IabHelper {

    private static final String TAG = IabHelper.class.getName();

    /**
     * These are the billing service's own response codes, so they are compared directly with its
     * RESPONSE_CODE values.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    /** Prices the billing service gave (sku -> price), shared by every helper. */
    private static final LruCache<String, String> PRICES = new LruCache<>(Constants.IAB_CACHE_SIZE);

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /** Told on the main thread how a purchase ended, after the store has checked it and the book was installed. */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result);
    }

    private final Context context;
    /**
     * Written by the connection callbacks on the main thread and read by background tasks, hence
     * volatile.
     */
    private volatile IInAppBillingService service;
    private ServiceConnection connection;
    /**
     * Only one purchase is tracked; a new launch replaces the listener of an earlier one.
     */
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context) {
        // Only the application context is kept, so the binding and the background work hold no
        // activity.
        this.context = context.getApplicationContext();
    }

    /** Binds Google Play's billing service; the listener (may be null) hears whether billing is available. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IInAppBillingService billing = IInAppBillingService.Stub.asInterface(binder);
                // Starts as unavailable so that a null binder reports unavailable, while an
                // exception during the check reports an error.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (billing != null) {
                        response = billing.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (Exception e) {
                    response = BILLING_RESPONSE_RESULT_ERROR;
                }
                // The service is kept only when in-app items are supported; otherwise every later
                // call fails in billing().
                service = response == BILLING_RESPONSE_RESULT_OK ? billing : null;
                if (Constants.DO_LOGGING) {
                    Log.d(TAG, "Billing setup finished: " + response);
                }
                if (listener != null) {
                    listener.onIabSetupFinished(new IabResult(response, "In-app billing setup"));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Calls made now throw from billing() until the system reconnects and
                // onServiceConnected runs again.
                service = null;
            }
        };
        final Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Naming the package makes the intent explicit, which bindService requires on recent
        // Android versions.
        intent.setPackage("com.android.vending");
        // When binding fails no connection callback will come, so the failure is reported here and
        // the connection cleared so dispose does not unbind it.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            if (listener != null) {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                        "Billing service unavailable on device"));
            }
        }
    }

    public void dispose() {
        // A second call skips unbinding because the connection was cleared by the first.
        if (connection != null) {
            context.unbindService(connection);
            connection = null;
        }
        service = null;
        purchaseListener = null;
    }

    /** The prices of these skus that earlier queries gave. */
    public Map<String, String> getCachedPriceDetails(List<String> skus) {
        // Skus never priced are left out: asking for A and B when only A was queried gives a map
        // with A alone.
        final Map<String, String> prices = new HashMap<>();
        for (String sku : skus) {
            final String price = PRICES.get(sku);
            if (price != null) {
                prices.put(sku, price);
            }
        }
        return prices;
    }

    /** Asks the billing service for the prices of the skus it sells (IABQueryTask, in the background). */
    Map<String, String> queryPrices(List<String> skus) throws Exception {
        final Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
        // A blocking call into the billing service, so it is made off the main thread by
        // IABQueryTask.
        final Bundle answer = billing().getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
        final int response = answer.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IOException(new IabResult(response, "Error querying prices").toString());
        }
        final Map<String, String> prices = new HashMap<>();
        // Each entry is a JSON object carrying productId and price; skus the service does not
        // return are absent from both the result and the cache.
        for (String details : answer.getStringArrayList("DETAILS_LIST")) {
            final JSONObject json = new JSONObject(details);
            prices.put(json.getString("productId"), json.getString("price"));
            PRICES.put(json.getString("productId"), json.getString("price"));
        }
        return prices;
    }

    /** Installs every item the billing service reports owned (IABRestoreTask, in the background). */
    IabResult restorePurchases() {
        try {
            final Bundle owned = billing().getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
            final int response = owned.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error restoring purchases");
            }
            final List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            final List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Stays OK unless an install fails, and the last failure wins: with three purchases
            // and the second refused, the second's result is returned although the others were
            // installed.
            IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Restored " + data.size() + " purchases");
            for (int i = 0; i < data.size(); i++) {
                // Each receipt holds one order; the store is first asked whether the book is
                // owned, the books are not marked as synced, and their downloads start.
                final IabResult installed = purchaseResponse(context, createReceipt(data.get(i), signatures.get(i)), true, false, true);
                if (!installed.isSuccess()) {
                    result = installed;
                }
            }
            return result;
        } catch (Exception e) {
            return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error restoring purchases: " + e);
        }
    }

    /**
     * Buys sku: starts the billing service's purchase screen for request code
     * Constants.ACTIVITY_IAB_RESULT, whose result the activity hands to handleActivityResult. The
     * listener hears the end, on the main thread (at once when the screen cannot be started).
     */
    public void launchPurchaseFlow(Activity activity, String sku, OnIabPurchaseFinishedListener listener) {
        IabResult result;
        try {
            final Bundle buy = billing().getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            final int response = buy.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                // The listener is kept only when the screen really opens; in every other case it
                // is told at once below.
                purchaseListener = listener;
                final PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
                activity.startIntentSenderForResult(buyIntent.getIntentSender(), Constants.ACTIVITY_IAB_RESULT, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, "Unable to buy " + sku);
        } catch (Exception e) {
            result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to launch the purchase of " + sku + ": " + e);
        }
        if (listener != null) {
            listener.onIabPurchaseFinished(result);
        }
    }

    /**
     * Handles the purchase screen's result: a completed purchase goes to the store and is
     * installed. Returns false for any other request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != Constants.ACTIVITY_IAB_RESULT) {
            return false;
        }
        // Taken and cleared first, so a repeated result cannot notify the same listener twice.
        final OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        // Missing data counts as an error, while a missing RESPONSE_CODE extra is read as OK.
        final int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            try {
                // Posts the receipt straight to the store without the ownership check, installs in
                // the background and tells the listener later, so this returns at once.
                purchaseResponseAsync(context, createReceipt(data.getStringExtra(INAPP_PURCHASE_DATA),
                        data.getStringExtra(INAPP_DATA_SIGNATURE)), false, listener, false, true);
                return true;
            } catch (Exception e) {
                if (Constants.DO_LOGGING) {
                    Log.e(TAG, "Bad purchase data", e);
                }
            }
        }
        if (listener != null) {
            // A cancelled screen is reported as a user cancel whatever code the data carried.
            listener.onIabPurchaseFinished(new IabResult(resultCode == Activity.RESULT_CANCELED
                    ? BILLING_RESPONSE_RESULT_USER_CANCELED : response, "Purchase not completed"));
        }
        return true;
    }

    private IInAppBillingService billing() {
        // Reading the volatile field once makes the null check and the returned value refer to the
        // same service.
        final IInAppBillingService billing = service;
        if (billing == null) {
            throw new IllegalStateException("In-app billing is not set up");
        }
        return billing;
    }

    /** A receipt for the store (as AndroidUtils.createUnsignedFreeReceipt builds) of one Play purchase. */
    private byte[] createReceipt(String purchaseData, String signature) throws JSONException, IOException {
        final JSONObject purchase = new JSONObject(purchaseData);
        final long nonce = AndroidUtils.getLongUUID(context);
        final PurchaseReceipt order = new PurchaseReceipt(
                PurchaseReceipt.PurchaseState.valueOf(purchase.optInt("purchaseState")), null,
                purchase.getString("productId"), AndroidUtils.optString(purchase, "orderId"),
                purchase.optLong("purchaseTime"), AndroidUtils.optString(purchase, "developerPayload"), false,
                AndroidUtils.optString(purchase, "purchaseToken"), purchase.optString("packageName", Constants.STORE_PACKAGE));
        final JSONObject receipts = new JSONObject();
        receipts.put("nonce", nonce);
        receipts.put("orders", new JSONArray().put(order.toJSONObject()));
        final JSONObject receipt = new JSONObject();
        // The inner object is stored as a string, which purchaseResponse reads back with getString
        // and parses with parseReceiptsData.
        receipt.put("receipts", receipts.toString());
        // A null signature leaves the key out, since JSONObject.put with null removes the mapping.
        receipt.put("signature", signature);
        return receipt.toString().getBytes(Constants.DEFAULT_ENCODING);
    }

    /**
     * In the background, has the store check the receipt's orders and installs each book it grants.
     *
     * @param verify   first ask the store whether the book is already owned (URL_VERIFY), and
     *                 post the receipt (URL_PURCHASE) only when it is not
     * @param listener told the result on the main thread; may be null
     * @param fromSync the books come from the library sync: they carry the logged-in user's e-mail
     *                 as syncSource, so that a change of user removes them
     * @param download fetch the chapters and start the download; otherwise the book waits in the
     *                 library as not installed
     */
    public static void purchaseResponseAsync(Context context, final byte[] receipt, final boolean verify,
            final OnIabPurchaseFinishedListener listener, final boolean fromSync, final boolean download) {
        // Only the application context reaches the background task, so no activity is held while
        // it runs.
        final Context appContext = context.getApplicationContext();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final IabResult result = purchaseResponse(appContext, receipt, verify, fromSync, download);
                if (listener != null) {
                    // The result is posted to the main looper, so the listener always runs on the
                    // main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onIabPurchaseFinished(result);
                        }
                    });
                }
            }
        });
    }

    private static IabResult purchaseResponse(Context context, byte[] receipt, boolean verify, boolean fromSync,
            boolean download) {
        // Collects the product ids the store did not grant.
        final List<String> refused = new ArrayList<>();
        IgnitedHttp http = null;
        try {
            http = new IgnitedHttp(context, true);
            final String receipts = new JSONObject(new String(receipt, Constants.DEFAULT_ENCODING)).getString("receipts");
            for (PurchaseReceipt order : PurchaseReceipt.parseReceiptsData(receipts)) {
                // Orders in any other state are skipped, counted neither as installed nor as
                // refused.
                if (order.purchaseState != PurchaseReceipt.PurchaseState.PURCHASED) {
                    continue;
                }
                final String id = order.productId;
                // With verify off this stays false and the receipt is always posted; with it on, a
                // book the store already confirms skips the post.
                boolean granted = verify && isVerified(http.get(userUrl(context, String.format(Locale.US,
                        Constants.URL_VERIFY, id)), null, false, false, false)
                        .retries(Constants.IAB_RETRIES).expecting(HttpStatus.SC_OK).send());
                if (!granted) {
                    // The whole receipt is posted for each order id that still needs granting.
                    final ByteArrayEntity body = new ByteArrayEntity(receipt);
                    body.setContentType("application/octet-stream");
                    final IgnitedHttpResponse response = http.post(userUrl(context, String.format(Locale.US,
                            Constants.URL_PURCHASE, Constants.PLATFORM.name(), Constants.STORE_ID, id)), body)
                            .retries(Constants.IAB_RETRIES).send();
                    // A grant needs both a 200 status and the verified flag in the body.
                    granted = response.getStatusCode() == HttpStatus.SC_OK && isVerified(response);
                }
                if (granted) {
                    installBook(context, http, id, fromSync, download);
                } else {
                    refused.add(id);
                }
            }
        } catch (Exception e) {
            if (Constants.DO_LOGGING) {
                Log.e(TAG, "Purchase not installed", e);
            }
            return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Purchase not installed: " + e);
        } finally {
            if (http != null) {
                // Released in finally, so the HTTP client is freed on success and on failure
                // alike.
                http.release();
            }
        }
        // For orders A and B with B refused, the result is an error naming B although A was
        // installed.
        return refused.isEmpty() ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase installed")
                : new IabResult(BILLING_RESPONSE_RESULT_ERROR, "The store refused " + refused);
    }

    private static String userUrl(Context context, String relativeUrl) {
        return StoreUrl.storeUrlWithUDIDFromRelativeUrlString(relativeUrl,
                UserAccountHelper.userParameters(context, null), true, context);
    }

    private static boolean isVerified(IgnitedHttpResponse response) throws IOException, JSONException {
        // A missing verified flag reads as false, while a body with no purchase object throws
        // JSONException.
        return new JSONObject(response.getResponseBodyAsString()).getJSONObject("purchase").optBoolean("verified");
    }

    /** Adds the store's book to the library (unless it is there already) and starts its download. */
    private static void installBook(final Context context, IgnitedHttp http, String repositoryId, boolean fromSync,
            boolean download) throws Exception {
        // A book already in the library is neither fetched nor downloaded again, so a repeated
        // restore installs only new books.
        if (LibraryManager.getStoreBookFromRepositoryId(context.getContentResolver(), repositoryId) != null) {
            return;
        }
        final String url = StoreUrl.storeUrlFromRelativeUrlString(String.format(Locale.US, Constants.URL_BOOK, repositoryId), context);
        StoreBook book = StoreBook.createFromJSON(new JSONObject(http.get(url, null, false, false, false)
                .retries(Constants.IAB_RETRIES).expecting(HttpStatus.SC_OK).send().getResponseBodyAsString())
                .getJSONObject("book"));
        // The sync source is set only while a user is logged in.
        if (fromSync && UserAccountHelper.isLoggedIn(context)) {
            book.setSyncSource(UserAccountHelper.loggedInUser(context));
        }
        // The book returned by the insert is the one used from here on.
        book = LibraryManager.insertBookWithStatus(context, book, StoreBook.Status.NOT_INSTALLED);
        if (download) {
            // A book whose chapters could not be fetched is left for the download service to prepare.
            LibraryManager.updateBookStatus(context.getContentResolver(), book, LibraryManager.prepareBookDownload(context, book)
                    ? StoreBook.Status.DOWNLOAD_REQUIRED : StoreBook.Status.METADATA_DOWNLOAD_REQUIRED);
            final StoreBook installed = book;
            // Posted to the main looper, because installBook runs on a background thread for both
            // restores and receipts.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    DownloaderClientMarshaller.startDownloadServiceIfRequired(context, installed);
                }
            });
        }
    }
}
