// Stand-in for the ONE store IAP SDK v4 (com.skplanet.dodo; not served here): what sendPaymentRequest is asked to sell.
package com.skplanet.dodo.helper;

public final class PaymentParams {
    public final String appId;
    public final String productId;
    public final String tid;
    public final String gameUserId;

    private PaymentParams(Builder b) {
        appId = b.appId;
        productId = b.productId;
        tid = b.tid;
        gameUserId = b.gameUserId;
    }

    public static final class Builder {
        private final String appId;
        private final String productId;
        private String tid;
        private String gameUserId;

        public Builder(String appId, String productId) {
            this.appId = appId;
            this.productId = productId;
        }

        public Builder addTid(String tid) { this.tid = tid; return this; }

        public Builder addGameUserId(String gameUserId) { this.gameUserId = gameUserId; return this; }

        public PaymentParams build() { return new PaymentParams(this); }
    }
}
