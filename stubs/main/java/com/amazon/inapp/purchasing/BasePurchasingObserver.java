// Stand-in for Amazon in-app purchasing v1 (not served here): the observer the SDK answers.
package com.amazon.inapp.purchasing;

import android.content.Context;

/** Hears the answers to PurchasingManager's requests, on the main thread. */
public abstract class BasePurchasingObserver {

    public BasePurchasingObserver(Context context) {
    }

    public void onSdkAvailable(boolean isSandboxMode) {
    }

    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
    }

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
    }
}
