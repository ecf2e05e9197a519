/*
 * Parses a purchase record given as a JSON string into typed fields once, in the constructor, and
 * exposes them through read-only getters. The raw string is kept so it can be returned or printed
 * unchanged.
 */
package com.galvivo.impl.iap.lebi;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LebiStorePurchaseInfo {
	long mUid;
	long mVid;
	long mTradeno;
	String mBillItemId;
	String mGameName;
	String mAppId;
	int mTradeMoney;
	String mTradeDate;
	String mItemName;
	String mOriginalJson;

	public LebiStorePurchaseInfo(String jsonPurchaseInfo) throws JSONException {
		// A null or empty input is rejected as a JSONException, the same exception type the
		// JSONObject constructor throws for malformed JSON.
		if (TextUtils.isEmpty(jsonPurchaseInfo)) {
			throw new JSONException("jsonPurchaseInfo is null");
		}
		mOriginalJson = jsonPurchaseInfo;
		JSONObject purchaseJson = new JSONObject(mOriginalJson);
		// The opt getters do not throw on a missing key. An absent number becomes 0 and an absent
		// string becomes "", so {"uid":5} yields uid 5, tradeno 0 and itemName "".
		mUid = purchaseJson.optLong("uid");
		mVid = purchaseJson.optLong("vid");
		mTradeno = purchaseJson.optLong("tradeno");
		mBillItemId = purchaseJson.optString("billitemid");
		mGameName = purchaseJson.optString("game_name");
		mAppId = purchaseJson.optString("appid");
		mTradeMoney = purchaseJson.optInt("trademoney");
		mTradeDate = purchaseJson.optString("tradedate");
		mItemName = purchaseJson.optString("itemname");
	}

	public long getUid() {
		return mUid;
	}

	public long getVid() {
		return mVid;
	}

	public long getTradeNo() {
		return mTradeno;
	}

	public String getBillItemId() {
		return mBillItemId;
	}

	public String getGameName() {
		return mGameName;
	}

	public String getAppId() {
		return mAppId;
	}

	public int getTradeMoney() {
		return mTradeMoney;
	}

	public String getTradeDate() {
		return mTradeDate;
	}

	public String getItemName() {
		return mItemName;
	}
	
	public String getOriginalJson(){
		return mOriginalJson;
	}
	
	@Override
	public String toString() {
		return "LebiStore Purchase Info: " + mOriginalJson;
	}
}
