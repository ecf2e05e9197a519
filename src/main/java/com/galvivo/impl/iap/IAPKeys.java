/*
 * Constant keys for stored IAP properties, plus the selected-market values, which are taken from
 * each IAP.IAPType's string value so they always match that enum.
 */
package com.galvivo.impl.iap;

import com.galvivo.IAP;

public class IAPKeys {

    public static final String PURCHASE_TRANSACTION_INFO_PROPERTY = "iap.purchase_transaction_info";

    public static final String SELECTED_MARKET_PROPERTY = "iap.selected_market";
    public static final String SELECTED_MARKET_VALUE_APPLE_APPSTORE = IAP.IAPType.APPLE_APPSTORE.getStringValue();
    public static final String SELECTED_MARKET_VALUE_GOOGLE_PLAYSTORE = IAP.IAPType.GOOGLE_PLAYSTORE.getStringValue();
    public static final String SELECTED_MARKET_VALUE_ONESTORE = IAP.IAPType.ONESTORE.getStringValue();
    public static final String SELECTED_MARKET_VALUE_HIVE_LEBI = IAP.IAPType.HIVE_LEBI.getStringValue();

}
