// SKELETON (issue 8 replaces it): stand-in for Amazon in-app purchasing v1, compile-only.
package com.amazon.inapp.purchasing;

public final class PurchasingManager {
    private PurchasingManager() {}
    public static void registerObserver(BasePurchasingObserver observer) {}
    public static String initiatePurchaseUpdatesRequest(Offset offset) { return null; }
}
