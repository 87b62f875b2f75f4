// SKELETON (issue 8 replaces it): stand-in for Amazon in-app purchasing v1, compile-only.
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver {
    public BasePurchasingObserver(Context context) {}
    public void onSdkAvailable(boolean isSandboxMode) {}
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {}
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {}
}
