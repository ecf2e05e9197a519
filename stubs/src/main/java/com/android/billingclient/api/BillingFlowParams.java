// Stand-in for Google Play Billing Library 5.x (not served here): what launchBillingFlow is asked to sell.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams {
    final List<ProductDetailsParams> productDetailsParamsList;
    final SubscriptionUpdateParams subscriptionUpdateParams;
    final String obfuscatedAccountId;

    private BillingFlowParams(Builder b) {
        productDetailsParamsList = b.productDetailsParamsList;
        subscriptionUpdateParams = b.subscriptionUpdateParams;
        obfuscatedAccountId = b.obfuscatedAccountId;
    }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private List<ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        private SubscriptionUpdateParams subscriptionUpdateParams;
        private String obfuscatedAccountId;

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) { productDetailsParamsList = new ArrayList<>(list); return this; }

        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams params) { subscriptionUpdateParams = params; return this; }

        public Builder setObfuscatedAccountId(String id) { obfuscatedAccountId = id; return this; }

        public BillingFlowParams build() {
            if (productDetailsParamsList.isEmpty()) throw new IllegalArgumentException("Details of the products must be provided.");
            return new BillingFlowParams(this);
        }
    }

    public static final class ProductDetailsParams {
        final ProductDetails productDetails;
        final String offerToken;

        private ProductDetailsParams(ProductDetails productDetails, String offerToken) {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
        }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private ProductDetails productDetails;
            private String offerToken;

            public Builder setProductDetails(ProductDetails productDetails) { this.productDetails = productDetails; return this; }

            public Builder setOfferToken(String offerToken) { this.offerToken = offerToken; return this; }

            /**
             * The real builder throws for a subscription without an offer token; this one accepts
             * it.
             */
            public ProductDetailsParams build() {
                if (productDetails == null) throw new IllegalArgumentException("ProductDetails is required");
                return new ProductDetailsParams(productDetails, offerToken);
            }
        }
    }

    public static final class SubscriptionUpdateParams {
        final String oldPurchaseToken;
        /**
         * Ignored here; Play applies this mode to the switch.
         */
        final int replaceProrationMode;

        private SubscriptionUpdateParams(String oldPurchaseToken, int replaceProrationMode) {
            this.oldPurchaseToken = oldPurchaseToken;
            this.replaceProrationMode = replaceProrationMode;
        }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private String oldPurchaseToken;
            private int replaceProrationMode;

            public Builder setOldPurchaseToken(String token) { oldPurchaseToken = token; return this; }

            public Builder setReplaceProrationMode(int mode) { replaceProrationMode = mode; return this; }

            public SubscriptionUpdateParams build() { return new SubscriptionUpdateParams(oldPurchaseToken, replaceProrationMode); }
        }
    }

    /**
     * Only one of the real class's modes is defined here.
     */
    public static final class ProrationMode {
        private ProrationMode() {}

        public static final int IMMEDIATE_WITH_TIME_PRORATION = 1;
    }
}
