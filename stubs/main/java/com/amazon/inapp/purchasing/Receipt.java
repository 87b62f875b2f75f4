// SKELETON (issue 8 replaces it): stand-in for Amazon in-app purchasing v1, compile-only.
package com.amazon.inapp.purchasing;

public class Receipt {
    public String getSku() { return null; }
    public String getPurchaseToken() { return null; }
}
