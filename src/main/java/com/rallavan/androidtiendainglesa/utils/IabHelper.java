// SKELETON (issue 8 replaces it), compile-only.
package com.rallavan.androidtiendainglesa.utils;

import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class IabHelper {
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result);
    }

    public IabHelper(Context context) {}
    public void startSetup(OnIabSetupFinishedListener listener) {}
    public void dispose() {}
    public Map<String, String> getCachedPriceDetails(List<String> skus) { return Collections.emptyMap(); }
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) { return false; }
    public static void purchaseResponseAsync(Context context, byte[] receipt, boolean isFree,
            OnIabPurchaseFinishedListener listener, boolean fromSync, boolean download) {}
}
