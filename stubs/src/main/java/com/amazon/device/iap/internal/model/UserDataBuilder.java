// Stand-in for the Amazon Appstore SDK (IAP 2.x; not served here): builds a UserData.
package com.amazon.device.iap.internal.model;

import com.amazon.device.iap.model.UserData;

public class UserDataBuilder {
    private String userId;
    private String marketplace;

    public UserDataBuilder setUserId(String userId) { this.userId = userId; return this; }

    public UserDataBuilder setMarketplace(String marketplace) { this.marketplace = marketplace; return this; }

    public UserData build() { return new UserData(userId, marketplace); }
}
