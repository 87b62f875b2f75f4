// SKELETON (issue 8 replaces it): stand-in for Amazon in-app purchasing v1, compile-only.
package com.amazon.inapp.purchasing;

public class PurchaseUpdatesResponse {
    public Object getPurchaseUpdatesRequestStatus() { return null; }
    public String getRequestId() { return null; }
}
