// Stand-in for the ONE store IAP SDK v6+ (com.gaa.sdk.iap; not served here): parameters of acknowledgeAsync.
package com.gaa.sdk.iap;

public final class AcknowledgeParams {
    final PurchaseData purchaseData;

    private AcknowledgeParams(PurchaseData purchaseData) { this.purchaseData = purchaseData; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private PurchaseData purchaseData;

        public Builder setPurchaseData(PurchaseData purchaseData) { this.purchaseData = purchaseData; return this; }

        public AcknowledgeParams build() { return new AcknowledgeParams(purchaseData); }
    }
}
