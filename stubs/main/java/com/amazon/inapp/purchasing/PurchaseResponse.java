// SKELETON (issue 8 replaces it): stand-in for Amazon in-app purchasing v1, compile-only.
package com.amazon.inapp.purchasing;

public class PurchaseResponse {
    public Object getPurchaseRequestStatus() { return null; }
    public String getRequestId() { return null; }
    public String getUserId() { return null; }
    public Receipt getReceipt() { return null; }
}
