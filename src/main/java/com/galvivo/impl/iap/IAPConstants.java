/*
 * Defines the in-app payment log tag and a fixed set of action strings, grouped in an enum so each
 * constant carries its string.
 */
package com.galvivo.impl.iap;

public interface IAPConstants {
    /**
     * Interface fields are implicitly public static final, so implementers and callers share this
     * one tag.
     */
    final String TAG = "HiveIAP";

    public interface Action {
        enum ACTIVITY_ACTION_NAME {
            PAYMENT_ACTION("com.galvivo.iap.action.PAYMENT"),
            PAYMENT_V4_ACTION("com.galvivo.iap.action.PAYMENT_V4"),
            PLAYSTORE_ACTION("com.galvivo.iap.action.PLAYSTORE"),
            PLAYSTORE_V4_ACTION("com.galvivo.iap.action.PLAYSTORE_V4"),
            LEBISTORE_ACTION("com.galvivo.iap.action.LEBISTORE"),
            ONESTORE_PRODUCTINFO_ACTION("com.galvivo.iap.action.ONESTORE_PRODUCTINFO"),
            ONESTORE_PRODUCTINFO_V4_ACTION("com.galvivo.iap.action.ONESTORE_PRODUCTINFO_V4"),
            ONESTORE_PURCHASE_ACTION("com.galvivo.iap.action.ONESTORE_PURCHASE"),
            ONESTORE_PURCHASE_V4_ACTION("com.galvivo.iap.action.ONESTORE_PURCHASE_V4");
            /**
             * Assigned only by the private setter called from the constructor, so each constant
             * keeps the string given in its declaration.
             */
            private String value;

            ACTIVITY_ACTION_NAME(String value) {
                setValue(value);
            }

            public String getValue() {
                return this.value;
            }

            private void setValue(String value) {
                this.value = value;
            }

        }
    }

}
