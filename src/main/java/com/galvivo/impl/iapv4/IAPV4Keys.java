/*
 * Holds the property key names used for IAPV4 storage, plus the string forms of the supported
 * markets. These are taken from IAP.IAPType, so stored market values match that enum's strings.
 */
package com.galvivo.impl.iapv4;

import com.galvivo.IAP;

public class IAPV4Keys {
	// PROPERTY Key for IAPV4 
	public final static String SELECTED_MARKET_PROPERTY = "iapv4.selected_market";
	public final static String PURCHASE_TRANSACTION_INFO_PROPERTY = "iapv4.purchase_transaction_info";
	public final static String PURCHASE_LOG_PROPERTY = "iapv4.purchase_log_data";

	public final static String SELECTED_MARKET_VALUE_GOOGLE_PLAYSTORE = IAP.IAPType.GOOGLE_PLAYSTORE.getStringValue();
	public final static String SELECTED_MARKET_VALUE_ONESTORE = IAP.IAPType.ONESTORE.getStringValue();
	public final static String SELECTED_MARKET_VALUE_HIVE_LEBI = IAP.IAPType.HIVE_LEBI.getStringValue();
	public final static String SELECTED_MARKET_VALUE_APPLE_APPSTORE = IAP.IAPType.APPLE_APPSTORE.getStringValue();

}
