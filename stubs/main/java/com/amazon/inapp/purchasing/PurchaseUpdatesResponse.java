// Stand-in for Amazon in-app purchasing v1 (not served here): the answer to a purchase updates request.
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse {

    public enum PurchaseUpdatesRequestStatus {
        SUCCESSFUL, FAILED
    }

    private final String requestId;
    private final String userId;
    private final PurchaseUpdatesRequestStatus status;
    private final Set<Receipt> receipts;

    PurchaseUpdatesResponse(String requestId, String userId, PurchaseUpdatesRequestStatus status, Set<Receipt> receipts) {
        this.requestId = requestId;
        this.userId = userId;
        this.status = status;
        this.receipts = receipts;
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
        return status;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getUserId() {
        return userId;
    }

    /** The items the user owns. */
    public Set<Receipt> getReceipts() {
        return receipts;
    }
}
