package com.rallavan.model;

import com.rallavan.util.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class PurchaseReceipt contains the information relative to a book purchased by the user.
 */
public class PurchaseReceipt {

    /** The purchase state of the product */
    public final PurchaseState purchaseState;

    /** The Developer Payload field, which stores a String value associated with a purchase */
    public final String developerPayload;

    /** The Purchase Time */
    public final long purchaseTime;

    /** The Product Id */
    public String productId;

    /** The Order Id */
    public final String orderId;

    /** The notificationId of the purchase */
    public final String notificationId;

    /** If the purchase is verified or not */
    public final boolean isVerified;

    /** The purchase token */
    public final String purchaseToken;

    /** The package name */
    public final String packageName;

    /** if a download is required for the purchase **/
    private boolean isDownloadRequired;

    /**
     * The download flag always starts false and is set later through setDownloadRequired.
     */
    public PurchaseReceipt(PurchaseState purchaseState, String notificationId, String productId,
            String orderId, long purchaseTime, String developerPayload, boolean isVerified,
            String purchaseToken, String packageName) {
        this.purchaseState = purchaseState;
        this.notificationId = notificationId;
        this.productId = productId;
        this.orderId = orderId;
        this.purchaseTime = purchaseTime;
        this.developerPayload = developerPayload;
        this.isVerified = isVerified;
        this.purchaseToken = purchaseToken;
        this.packageName = packageName;
        this.isDownloadRequired = false;
    }

    public boolean isDownloadRequired() {
        return isDownloadRequired;
    }

    public void setDownloadRequired(boolean isDownloadRequired) {
        this.isDownloadRequired = isDownloadRequired;
    }

    /**
     * Sets up a JSONObject from its members
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject result = new JSONObject();
        // The state is stored as its ordinal and read back through PurchaseState.valueOf(int), so
        // the enum constants must keep their order.
        result.put("purchaseState", purchaseState.ordinal());
        result.put("productId", productId);
        result.put("purchaseTime", purchaseTime);
        // Null optional fields are left out rather than written.
        if (orderId != null) {
            result.put("orderId", orderId);
        }
        if (notificationId != null) {
            result.put("notificationId", notificationId);
        }
        if (developerPayload != null) {
            result.put("developerPayload", developerPayload);
        }
        // isDownloadRequired is not written, so a receipt rebuilt from this JSON starts with it
        // false.
        result.put("verified", isVerified);
        result.put("packageName", packageName);
        if (purchaseToken != null) {
            result.put("purchaseToken", purchaseToken);
        }
        return result;
    }

    public static PurchaseReceipt parseReceiptData(JSONObject jElement) throws JSONException {
        // purchaseState, productId, purchaseTime and packageName are required: getInt, getString
        // and getLong throw JSONException when they are missing. An unknown state number becomes
        // CANCELED.
        int purchaseStateInt = jElement.getInt("purchaseState");
        PurchaseState purchaseState = PurchaseState.valueOf(purchaseStateInt);
        String productId = jElement.getString("productId");
        long purchaseTime = jElement.getLong("purchaseTime");
        String orderId = AndroidUtils.optString(jElement, "orderId");
        String notifyId = null;
        if (jElement.has("notificationId")) {
            notifyId = jElement.getString("notificationId");
        }

        String developerPayload = AndroidUtils.optString(jElement, "developerPayload");
        // An absent verified flag reads as false.
        boolean isVerified = jElement.optBoolean("verified");
        String packageName = jElement.getString("packageName");

        String purchaseToken = AndroidUtils.optString(jElement, "purchaseToken");

        return new PurchaseReceipt(purchaseState, notifyId, productId, orderId, purchaseTime,
                developerPayload, isVerified, purchaseToken, packageName);
    }

    /**
     * Parse receipt list.
     * 
     * @param signedData
     *            the signed data of the available transactions
     * @return the list of available transactions
     * @throws JSONException
     */
    public static List<PurchaseReceipt> parseReceiptsData(String signedData) throws JSONException {
        // Invalid signedData throws JSONException. A missing "orders" array gives an empty list,
        // and one malformed order aborts the whole list.
        JSONObject jObject = new JSONObject(signedData);
        JSONArray jTransactionsArray = jObject.optJSONArray("orders");
        int numTransactions = jTransactionsArray != null ? jTransactionsArray.length() : 0;
        List<PurchaseReceipt> purchases = new ArrayList<PurchaseReceipt>(numTransactions);
        for (int i = 0; i < numTransactions; i++) {
            JSONObject jElement = jTransactionsArray.getJSONObject(i);
            PurchaseReceipt transaction = parseReceiptData(jElement);
            purchases.add(transaction);
        }
        return purchases;
    }

    /**
     * Enumeration to define the states of the purchase.
     */
    public static enum PurchaseState {
        /**
         * Declaration order defines the ordinals stored in JSON, so new states go at the end.
         */
        PURCHASED,
        CANCELED,
        REFUNDED;

        // Converts from an ordinal value in the PurchaseState enum to a
        // PurchaseState enum object, CANCELED if out of range.
        public static PurchaseState valueOf(int index) {
            PurchaseState[] values = PurchaseState.values();
            if (index < 0 || index >= values.length) {
                return CANCELED;
            }
            return values[index];
        }
    }

}
