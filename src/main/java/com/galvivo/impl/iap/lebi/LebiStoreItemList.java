package com.galvivo.impl.iap.lebi;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The item list parsed from the initialize response. The raw array text is kept for
 * getOriginalJson and toString.
 */
public class LebiStoreItemList {

    String mOriginalJson;
    LebiStoreProduct[] lebiProductList;

    /**
     * 레비스토어 아이템 목록
     *
     * @param jsonItemListInfo 아이템 목록 Json 정보
     * @throws JSONException
     */
    public LebiStoreItemList(String jsonItemListInfo) throws JSONException  {
        mOriginalJson = jsonItemListInfo;
        JSONArray itemArray = new JSONArray(mOriginalJson);
        lebiProductList = createLebiProductList(itemArray);
    }

    /**
     * An empty array gives a zero-length array, not null. Every element must be a JSON object,
     * otherwise the whole list fails with JSONException.
     */
    LebiStoreProduct[] createLebiProductList(JSONArray array) throws JSONException {
        if(array == null)
            throw new JSONException("Invalid LebiStore product list");

        int length = array.length();
        LebiStoreProduct[] pList = new LebiStoreProduct[length];

        for(int i=0; i<length; i++) {
            pList[i] = new LebiStoreProduct(array.getJSONObject(i).toString());
        }

        return pList;
    }
    /**
     * 전체 아이템 목록 반환
     *
     * @return 레비스토어 전체 아이템 목록 정보
     */
    public LebiStoreProduct[] getLebiStoreProductList() {
        return lebiProductList;
    }

    /**
     * 응답으로 받은 LebiStoreItemList Json String 정보
     * @return lebiStoreItemlist json string
     */
    public String getOriginalJson() {
        return mOriginalJson;
    }


    @Override
    public String toString() {
        return "LebiStore ItemList Info: " + mOriginalJson;
    }

}
