/*
 * Fallback market used when in-app purchase has no supported store. Each operation logs a warning
 * and at once calls its listener with a failure: code -2, IAPNotSupportedMarket, and null or zero
 * in place of data. Nothing is stored or fetched, so calls may repeat in any order. Every listener
 * is called directly and must not be null.
 */
package com.galvivo.impl.iap;

import com.galvivo.IAP;
import com.galvivo.ResultAPI;
import com.galvivo.base.Logger;
import com.galvivo.impl.IAPImpl;

public class NotSupportMarket extends BaseMarketAPI {
	private static NotSupportMarket mInstance = null;

	/**
	 * Lazily creates the single shared instance on first call; it holds no state, so one object
	 * serves every caller.
	 */
	public static NotSupportMarket getInstance() {
		if (mInstance == null) {
			mInstance = new NotSupportMarket();
		}
		return mInstance;
	}

	private NotSupportMarket() {
	}

	@Override
	public void initialize(IAP.IAPMarketInfoListener listener) {
		Logger.w("[HiveIAP] NotSupportMarket initialize");
		listener.onIAPMarketInfo(new ResultAPI(-2, ResultAPI.Code.IAPNotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null);
	}

	@Override
	public void getShopInfo(String locationCode, IAP.IAPShopInfoListener listener) {
		Logger.w("[HiveIAP] NotSupportMarket shopInfo");
		listener.onIAPShopInfo(new ResultAPI(-2, ResultAPI.Code.IAPNotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null, 0);
	}

	@Override
	public void purchase(String pid, IAPImpl.InternalPurchaseListener listener) {
		Logger.w("[HiveIAP] NotSupportMarket purchase");
		// Both the purchase payload and the extra result are null, so callers must check the
		// result code before reading them.
		listener.onIAPPurchase(new ResultAPI(-2, ResultAPI.Code.IAPNotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null, null);
	}

	@Override
	public void restore(IAPImpl.InternalRestoreListener listener) {
		Logger.w("[HiveIAP] NotSupportMarket restore");
		// Restore returns null for all four data arguments, and balance calls below report 0.
		listener.onIAPRestore(new ResultAPI(-2, ResultAPI.Code.IAPNotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null, null, null, null);
	}

	@Override
	public void getBalanceInfo(IAP.IAPBalanceInfoListener listener) {
		Logger.w("[HiveIAP] NotSupportMarket balance");
		listener.onIAPBalance(new ResultAPI(-2, ResultAPI.Code.IAPNotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), 0);
	}

	@Override
	public void getBadgeInfo(String locationCode, IAP.IAPBadgeInfoListener listener) {
		Logger.w("[HiveIAP] NotSupportMarket badge");
		listener.onIAPBadge(new ResultAPI(-2, ResultAPI.Code.IAPNotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null);
	}

	@Override
	public void showMarketSelection(IAP.IAPMarketInfoListener listener) {
		Logger.w("[HiveIAP] NotSupportMarket showPayment");
		listener.onIAPMarketInfo(new ResultAPI(-2, ResultAPI.Code.IAPNotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null);
	}
	
	@Override
	public void showCharge(IAP.IAPBalanceInfoListener listener) {
		Logger.w("[HiveIAP] NotSupportMarket showCharge");
		listener.onIAPBalance(new ResultAPI(-2, ResultAPI.Code.IAPNotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), 0);
	}
}
