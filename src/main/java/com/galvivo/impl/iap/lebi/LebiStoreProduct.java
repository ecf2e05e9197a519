/*
 * Parses one LebiStore item from a JSON object string into typed fields and copies the key ones
 * onto the generic MarketProduct fields, so the item can be handled like any other market product.
 * All fields are set only in the constructor. toJSONObject writes the same nine keys back out, and
 * each getter returns its parsed value as stored.
 */
package com.galvivo.impl.iap.lebi;

import android.text.TextUtils;

import com.galvivo.impl.iap.MarketProduct;

import org.json.JSONException;
import org.json.JSONObject;

public class LebiStoreProduct extends MarketProduct {

    String game_name;
    int lebi;
    double rmb;
    double usd;
    String billitemid;
    String sale_status;
    String item_name;
    String item_name_en;
    String itemdiv;

    /**
     * 레비스토어 상품에 대한 정보
     *
     * @param jsonLebiStoreProductInfo 레비스토어 아이템 정보 Json String
     * @throws JSONException
     */
    public LebiStoreProduct(String jsonLebiStoreProductInfo) throws JSONException {
        // Null or empty input is rejected up front as a JSONException, the same exception a
        // malformed string raises on the next line.
        if(TextUtils.isEmpty(jsonLebiStoreProductInfo))
            throw new JSONException("jsonLebiStoreProductInfo is null");

        JSONObject json = new JSONObject(jsonLebiStoreProductInfo);
        // The opt getters do not throw for missing keys: absent strings become "", an absent lebi
        // becomes 0, and an absent rmb or usd becomes NaN.
        game_name = json.optString("game_name");
        lebi = json.optInt("lebi");
        rmb = json.optDouble("rmb");
        usd = json.optDouble("usd");
        billitemid = json.optString("billitemid");
        sale_status = json.optString("sale_status");
        item_name = json.optString("item_name");
        item_name_en = json.optString("item_name_en");
        itemdiv = json.optString("itemdiv");

        // The generic fields take the store's own values: id from billitemid, a fixed "LEBI"
        // currency, and price from the lebi count, so lebi 300 gives price 300; rmb and usd are
        // kept only in this class.
        mMarketPid = billitemid;
        mMarketCurrency = "LEBI";
        mMarketPrice = lebi;
        mMarketTitle = item_name;
        mMarketDescription = itemdiv;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        // Uses the same keys the constructor reads, so the result can be parsed back into an equal
        // product; a NaN rmb or usd makes put throw JSONException.
        JSONObject jsonLebiStoreProduct = new JSONObject();
        jsonLebiStoreProduct.put("game_name", game_name);
        jsonLebiStoreProduct.put("lebi", lebi);
        jsonLebiStoreProduct.put("rmb", rmb);
        jsonLebiStoreProduct.put("usd", usd);
        jsonLebiStoreProduct.put("billitemid", billitemid);
        jsonLebiStoreProduct.put("sale_status", sale_status);
        jsonLebiStoreProduct.put("item_name", item_name);
        jsonLebiStoreProduct.put("item_name_en", item_name_en);
        jsonLebiStoreProduct.put("itemdiv", itemdiv);

        return jsonLebiStoreProduct;
    }

    /**
     * 게임명
     *
     * @return 게임명
     */
    public String getGameName() {
        return game_name;
    }
    /**
     * 레비
     *
     * @return 레비
     */
    public int getLebi() {
        return lebi;
    }

    /**
     * rmb
     *
     * @return rmb
     */
    public double getRmb() {
        return rmb;
    }

    /**
     * usd
     *
     * @return usd
     */
    public double getUsd() {
        return usd;
    }

    /**
     * 빌링아이템 ID
     *
     * @return 빌링아이템ID (LebiStore 아이템ID, 상품ID)
     */
    public String getBillItemId() {
        return billitemid;
    }

    /**
     * 판매 상태 정보
     *
     * @return 판매 상태
     */
    public String getSaleStatus() {
        return sale_status;
    }

    /**
     * 아이템 명
     *
     * @return 아이템명
     */
    public String getItemName() {
        return item_name;
    }

    /**
     * 아이템 명_en 영어
     *
     * @return 아이템명_en 아이템명 (영어)
     */
    public String getItemNameEn() {
        return item_name_en;
    }

    /**
     * 아이템 구분 정보
     *
     * @return 아이템 구분
     */
    public String getItemDiv() {
        return itemdiv;
    }


    @Override
    public String toString() {
        // Lists the parsed field values one per line, not the input JSON text.
        return "LebiStoreProduct Info\n game_name: " + game_name + "\n lebi: " + lebi + "\n rmb: " + rmb + "" +
                "\n usd: " + usd + "\n billitemid: " + billitemid + "\n sale_status: " + sale_status +
                "\n item_name: " + item_name + "\n item_name_en: " + item_name_en + "\n itemdiv: " + itemdiv;
    }

}
