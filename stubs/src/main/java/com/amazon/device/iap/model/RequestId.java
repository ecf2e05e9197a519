// Stand-in for the Amazon Appstore SDK (IAP 2.x; not served here): the id of one PurchasingService request.
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {
    private final String id = UUID.randomUUID().toString();

    public RequestId() {}

    @Override
    public String toString() { return id; }
}
