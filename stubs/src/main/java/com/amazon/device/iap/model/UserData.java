// Stand-in for the Amazon Appstore SDK (IAP 2.x; not served here): the Amazon user of the device and his marketplace.
package com.amazon.device.iap.model;

public final class UserData {
    private final String userId;
    private final String marketplace;

    public UserData(String userId, String marketplace) {
        this.userId = userId;
        this.marketplace = marketplace;
    }

    public String getUserId() { return userId; }

    public String getMarketplace() { return marketplace; }

    @Override
    public String toString() { return "UserData{userId=" + userId + ", marketplace=" + marketplace + "}"; }
}
