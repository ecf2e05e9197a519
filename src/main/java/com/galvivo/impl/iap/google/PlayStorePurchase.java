/*
 * Parses one Play purchase record from its JSON text and signature, keeping both the raw string
 * and the parsed object. The developerPayload field is parsed a second time as a nested JSON
 * object to recover values packed into it, such as pid, vid, uid, market and game prices, server
 * id and extra info. When the payload is absent or can't be parsed, those values fall back to
 * empty strings and zeros and construction still succeeds.
 */
package com.galvivo.impl.iap.google;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStorePurchase {
    String mItemType;
    String mOrderId;
    String mPackageName;
    String mSku;
    long mPurchaseTime;
    int mPurchaseState;
    String mDeveloperPayload;
    String mToken;
    String mOriginalJson;
    JSONObject mOriginalJsonObject;
    String mSignature;

    String mPid;
    String mVid;
    String mUid;
    String mMarketCurrency;
    /**
     * Read with optLong, so a fractional market_price in the payload is truncated rather than
     * kept.
     */
    long mMarketPrice;

    String mGameCurrency;
    double mGamePrice;

    String mServerId;

    String mAdditionalInfo;

    public PlayStorePurchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        // Null or empty input is rejected up front with a JSONException, the same type the parser
        // throws when the text is not valid JSON.
        if (TextUtils.isEmpty(jsonPurchaseInfo)) throw new JSONException("jsonPurchaseInfo is null");
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mOriginalJsonObject = new JSONObject(mOriginalJson);
        mOrderId = mOriginalJsonObject.optString("orderId");
        mPackageName = mOriginalJsonObject.optString("packageName");
        mSku = mOriginalJsonObject.optString("productId");
        mPurchaseTime = mOriginalJsonObject.optLong("purchaseTime");
        mPurchaseState = mOriginalJsonObject.optInt("purchaseState");
        mDeveloperPayload = mOriginalJsonObject.optString("developerPayload");
        // Prefers a token key and falls back to purchaseToken, so either record format yields a
        // token; if neither key exists the result is an empty string.
        mToken = mOriginalJsonObject.optString("token", mOriginalJsonObject.optString("purchaseToken"));
        mSignature = signature;

        // Payload errors are caught here, so a purchase whose payload is malformed, for example
        // plain text that is not JSON, still constructs with its core fields intact.
        try {
            if( !TextUtils.isEmpty(mDeveloperPayload) ) {
                JSONObject devInfoJson = new JSONObject(mDeveloperPayload);
                mPid = devInfoJson.optString("pid");
                mVid = devInfoJson.optString("vid");
                mUid = devInfoJson.optString("uid");
                mMarketCurrency = devInfoJson.optString("market_currency");
                mMarketPrice = devInfoJson.optLong("market_price", 0);

                mGameCurrency = devInfoJson.optString("game_currency");
                mGamePrice = devInfoJson.optDouble("game_price", 0);

                mServerId = devInfoJson.optString("server_id");

                mAdditionalInfo = devInfoJson.optString("additionalinfo");
                // Accepts both the additionalinfo and additionalInfo spellings; the lowercase key
                // wins when it is non-empty.
                if(TextUtils.isEmpty(mAdditionalInfo)) mAdditionalInfo = devInfoJson.optString("additionalInfo");
            } else {
                // With no payload there are no packed values, so every payload field gets a blank
                // default rather than staying null.
                mPid = "";
                mVid ="";
                mUid = "";
                mMarketCurrency = "";
                mMarketPrice = 0;
                mGameCurrency = "";
                mGamePrice = 0;
                mServerId = "";
                mAdditionalInfo = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            mPid = "";
            mVid ="";
            mUid = "";
            mMarketCurrency = "";
            mMarketPrice = 0;
            mGameCurrency = "";
            mGamePrice = 0;
            mServerId = "";
            mAdditionalInfo = "";
        }
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public JSONObject getOriginalJsonObject() { return mOriginalJsonObject; }

    public String getSignature() {
        return mSignature;
    }

    public String getPid() { return mPid; }

    public String getVid() { return mVid; }

    public String getUid() { return mUid; }

    public String getMarketCurrency() { return mMarketCurrency; }

    public long getMarketPrice() { return mMarketPrice; }

    public String getGameCurrency() { return mGameCurrency; }

    public double getGamePrice() { return mGamePrice; }

    public String getServerId() { return mServerId; }

    public String getAdditionalInfo() { return mAdditionalInfo; }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }

}
