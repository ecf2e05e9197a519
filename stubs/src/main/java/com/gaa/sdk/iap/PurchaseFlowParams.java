// Stand-in for the ONE store IAP SDK v6+ (com.gaa.sdk.iap; not served here): what launchPurchaseFlow is asked to sell.
package com.gaa.sdk.iap;

public final class PurchaseFlowParams {
    String productId;
    String productType;
    String productName;
    String developerPayload;
    String gameUserId;
    String oldProductId;

    private PurchaseFlowParams() {}

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final PurchaseFlowParams p = new PurchaseFlowParams();

        public Builder setProductId(String v) { p.productId = v; return this; }

        public Builder setProductType(String v) { p.productType = v; return this; }

        public Builder setProductName(String v) { p.productName = v; return this; }

        public Builder setDeveloperPayload(String v) { p.developerPayload = v; return this; }

        public Builder setGameUserId(String v) { p.gameUserId = v; return this; }

        public Builder setOldProductId(String v) { p.oldProductId = v; return this; }

        public PurchaseFlowParams build() { return p; }
    }
}
