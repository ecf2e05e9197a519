/*
 * Holds one Play Store product's listing fields and copies them into the MarketProduct fields that
 * the shared store layer reads. It is built either from a bare product id, with every other field
 * blank or zero, or from a PlayStoreSkuDetails. toJSONObject writes the Play-specific fields under
 * snake_case keys.
 */
package com.galvivo.impl.iap.google;

import com.galvivo.impl.iap.MarketProduct;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreProduct extends MarketProduct {

    String product_id;
    String type;
    String price;
    Long price_amount_micros;
    String price_currency_code;
    String title;
    String description;

    /**
     * Placeholder for a product id that has no listing details; the other fields start empty or
     * zero, so the getters and toJSONObject never see null from them.
     */
    public PlayStoreProduct(String _pid) {
        this.product_id = _pid;
        this.type = "";
        this.price = "";
        this.price_amount_micros = 0L;
        this.price_currency_code = "";
        this.title = "";
        this.description = "";

        // The market fields are copied from the blanks just set, so mMarketPrice is 0 here and
        // needs no micros conversion.
        this.mMarketPid = this.product_id;
        this.mMarketCurrency = this.price_currency_code;
        this.mMarketPrice = this.price_amount_micros;
        this.mMarketTitle = this.title;
        this.mMarketDescription = this.description;
    }

    public PlayStoreProduct(PlayStoreSkuDetails sku) {
        this.product_id = sku.getSku();
        this.type = sku.getType();
        this.price = sku.getPrice();
        this.price_amount_micros = sku.getPrice_amount_micros();
        this.price_currency_code = sku.getPrice_currency_code();
        this.title = sku.getTitle();
        this.description = sku.getDescription();

        this.mMarketPid = this.product_id;
        this.mMarketCurrency = this.price_currency_code;
        // Micros are converted to whole currency units for the shared price field, e.g. 1990000
        // micros becomes 1.99, while price_amount_micros keeps the raw integer.
        this.mMarketPrice = (double)(this.price_amount_micros) / 1E6;
        this.mMarketTitle = this.title;
        this.mMarketDescription = this.description;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        // Only the Play-side fields are written; the inherited market fields are not included in
        // the JSON.
        json.put("product_id", product_id);
        json.put("type", type);
        json.put("price", price);
        json.put("price_amount_micros", price_amount_micros);
        json.put("price_currency_code", price_currency_code);
        json.put("title", title);
        json.put("description", description);

        return json;
    }

    public String getProductId() {
        return product_id;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public Long getPriceAmountMicros() {
        return price_amount_micros;
    }

    public String getPriceCurrencyCode() {
        return price_currency_code;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "PlayStoreProduct Info\n"
                + " product_id: " + product_id + "\n"
                + " type: " + type + "\n"
                + " price: " + price + "\n"
                + " price_amount_micros: " + price_amount_micros + "\n"
                + " price_currency_code: " + price_currency_code + "\n"
                + " title: " + title + "\n"
                + " description: " + description;
    }

}
