// Stand-in for Amazon in-app purchasing v1 (not served here): it answers unpaid (a purchase fails, nothing is
// owned) unless code among the tests sets it to paid (AmazonStandIn in stubs/store).
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Sends requests to the app store; each answer reaches the registered observer on the main thread. */
public final class PurchasingManager {

    private static final String USER_ID = "amazon-stand-in-user";

    /** Set by test code alone: purchases complete. */
    static volatile boolean paid;
    /** The user's purchases: purchase token -> sku. */
    static final Map<String, String> PURCHASES = new LinkedHashMap<>();

    private static BasePurchasingObserver observer;
    private static int lastRequestId;

    private PurchasingManager() {
    }

    public static synchronized void registerObserver(BasePurchasingObserver purchasingObserver) {
        observer = purchasingObserver;
    }

    /** Buys sku; the answer is FAILED while the stand-in is unpaid. */
    public static synchronized String initiatePurchaseRequest(String sku) {
        final String requestId = Integer.toString(++lastRequestId);
        Receipt receipt = null;
        if (paid) {
            receipt = new Receipt(sku, UUID.randomUUID().toString());
            PURCHASES.put(receipt.getPurchaseToken(), sku);
        }
        final PurchaseResponse response = new PurchaseResponse(requestId, USER_ID, receipt == null
                ? PurchaseResponse.PurchaseRequestStatus.FAILED : PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, receipt);
        answer(response);
        return requestId;
    }

    /** Asks for the user's purchases (the stand-in keeps no offsets: always all of them). */
    public static synchronized String initiatePurchaseUpdatesRequest(Offset offset) {
        final String requestId = Integer.toString(++lastRequestId);
        final Set<Receipt> receipts = new LinkedHashSet<>();
        for (Map.Entry<String, String> purchase : PURCHASES.entrySet()) {
            receipts.add(new Receipt(purchase.getValue(), purchase.getKey()));
        }
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(requestId, USER_ID,
                PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, receipts);
        answer(response);
        return requestId;
    }

    /** Hands the answer to the observer registered now, if any. */
    private static void answer(final Object response) {
        final BasePurchasingObserver target = observer;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (response instanceof PurchaseResponse) {
                        target.onPurchaseResponse((PurchaseResponse) response);
                    } else {
                        target.onPurchaseUpdatesResponse((PurchaseUpdatesResponse) response);
                    }
                }
            });
        }
    }
}
