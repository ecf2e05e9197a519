/*
 * Parses a Lebi balance JSON string into total, real and bonus integer amounts, and keeps the raw
 * text for toString and getOriginalJson.
 */
package com.galvivo.impl.iap.lebi;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LebiStoreBalance {

    String mOriginalJson;
    int mTotal;
    int mReal;
    int mBonus;

    public LebiStoreBalance(String jsonLebiBalanceInfo) throws JSONException {
        // Rejects null or empty text before parsing; in valid JSON, missing keys read as 0 through
        // optInt instead of throwing.
        if (TextUtils.isEmpty(jsonLebiBalanceInfo)) throw new JSONException("jsonLebiBalanceInfo is null");
        mOriginalJson = jsonLebiBalanceInfo;
        JSONObject json = new JSONObject(mOriginalJson);
        mTotal = json.optInt("total");
        mReal = json.optInt("real");
        mBonus = json.optInt("bonus");
    }

    public int getTotal() {
        return mTotal;
    }

    public int getReal() {
        return mReal;
    }

    public int getBonus() {
        return mBonus;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    @Override
    public String toString() {
        return "LebiBalance Info: " + mOriginalJson;
    }

}
