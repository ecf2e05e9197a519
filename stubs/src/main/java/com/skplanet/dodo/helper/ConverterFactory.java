// Stand-in for the ONE store IAP SDK v4 (com.skplanet.dodo; not served here): reads an answer's JSON into a Response
// (and, for the stand-in's own IapPlugin, writes one).
package com.skplanet.dodo.helper;

import com.skplanet.dodo.pdu.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public final class ConverterFactory {
    private static final Converter CONVERTER = new Converter();

    private ConverterFactory() {}

    public static Converter getConverter() { return CONVERTER; }

    public static final class Converter {
        private Converter() {}

        /** Null when the text is no answer. */
        public Response fromJson(String text) {
            try {
                JSONObject o = new JSONObject(text);
                Response r = new Response();
                r.api_version = o.optString("api_version", null);
                r.identifier = o.optString("identifier", null);
                r.method = o.optString("method", null);
                JSONObject res = o.getJSONObject("result");
                r.result = new Response.Result();
                r.result.code = res.optString("code", null);
                r.result.message = res.optString("message", null);
                r.result.txid = res.optString("txid", null);
                r.result.receipt = res.optString("receipt", null);
                r.result.count = res.has("count") ? res.getInt("count") : null;
                JSONArray list = res.optJSONArray("product");
                if (list != null) {
                    r.result.product = new ArrayList<>();
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject p = list.getJSONObject(i);
                        Response.Product product = new Response.Product();
                        product.appid = p.optString("appid", null);
                        product.id = p.optString("id", null);
                        product.name = p.optString("name", null);
                        product.type = p.optString("type", null);
                        product.kind = p.optString("kind", null);
                        product.validity = p.has("validity") ? p.getInt("validity") : null;
                        product.price = p.has("price") ? p.getDouble("price") : null;
                        product.startDate = p.optString("startDate", null);
                        product.endDate = p.optString("endDate", null);
                        product.purchasability = p.has("purchasability") ? p.getBoolean("purchasability") : null;
                        r.result.product.add(product);
                    }
                }
                return r;
            } catch (JSONException | RuntimeException e) {
                return null;
            }
        }

        /** The JSON of one product, as fromJson reads it. */
        public JSONObject toJson(Response.Product p) throws JSONException {
            return new JSONObject().put("appid", p.appid).put("id", p.id).put("name", p.name).put("type", p.type)
                    .put("kind", p.kind).put("validity", p.validity).put("price", p.price).put("startDate", p.startDate)
                    .put("endDate", p.endDate).put("purchasability", p.purchasability);
        }
    }
}
