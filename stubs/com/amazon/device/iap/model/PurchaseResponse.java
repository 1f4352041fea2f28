/*
 * Stand-in for Amazon in-app purchasing (com.amazon.device.iap), the members AmazonIabService and
 * AmazonPurchasingListener call: a purchase's outcome, its receipt when paid.
 */
package com.amazon.device.iap.model;

public class PurchaseResponse {
    public enum RequestStatus {
        /**
         * The real enum also has ALREADY_PURCHASED and NOT_SUPPORTED.
         */
        SUCCESSFUL, FAILED, INVALID_SKU
    }

    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private final Receipt receipt;

    public PurchaseResponse(RequestId requestId, RequestStatus requestStatus, Receipt receipt) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.receipt = receipt;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public Receipt getReceipt() {
        return receipt;
    }
}
