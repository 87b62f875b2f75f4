// Stand-in for Amazon in-app purchasing v1, its test-side face: the switch to paid (for test code alone) and the
// receipt check the store stand-in asks of Amazon.
package com.amazon.inapp.purchasing;

public final class AmazonStandIn {

    private AmazonStandIn() {
    }

    /** Paid: purchases complete and are kept as the user's. Unpaid (the default): a purchase fails. */
    public static void setPaid(boolean paid) {
        PurchasingManager.paid = paid;
    }

    /** Whether the user bought sku with this purchase token. */
    public static boolean purchased(String sku, String purchaseToken) {
        synchronized (PurchasingManager.class) {
            return sku.equals(PurchasingManager.PURCHASES.get(purchaseToken));
        }
    }
}
