// Stand-in for the Amazon Appstore SDK (IAP 2.x; not served here): builds a PurchaseResponse.
package com.amazon.device.iap.internal.model;

import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

public class PurchaseResponseBuilder {
    private RequestId requestId;
    private PurchaseResponse.RequestStatus requestStatus;
    private UserData userData;
    private Receipt receipt;

    public PurchaseResponseBuilder setRequestId(RequestId requestId) { this.requestId = requestId; return this; }

    public PurchaseResponseBuilder setRequestStatus(PurchaseResponse.RequestStatus status) { this.requestStatus = status; return this; }

    public PurchaseResponseBuilder setUserData(UserData userData) { this.userData = userData; return this; }

    public PurchaseResponseBuilder setReceipt(Receipt receipt) { this.receipt = receipt; return this; }

    public PurchaseResponse build() { return new PurchaseResponse(requestId, requestStatus, userData, receipt); }
}
