package com.galvivo.impl.iap.onestore;

import com.galvivo.impl.iap.MarketProduct;
import com.skplanet.dodo.pdu.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a ONE store product and fills the shared MarketProduct fields, with currency fixed to KRW.
 */
public class OneStoreProduct extends MarketProduct {
	String appid; // The App ID for which the products data is.
	String id; // The unique identification of products data.
	String name; // The name of products data or purchased item.
	String type;
	String kind;
	int validity; // The validity period of products data.
	double price; // The price of the app or an item (KRW)
	String startDate; // The start date for selling products.
	String endDate; // The end date for selling products.
	boolean purchasability; // Whether the product is selling now or not
	Response.Status status;

	public OneStoreProduct(Response.Product product) {
		this.appid = product.appid;
		this.id = product.id;
		this.name = product.name;
		this.type = product.type;
		this.kind = product.kind;
		// Boxed fields may be null; they fall back to 0, 0.0 and false instead of throwing on
		// unboxing.
		this.validity = (product.validity == null) ? 0 : product.validity.intValue();
		this.price = (product.price == null) ? 0.0d : product.price.doubleValue();
		this.startDate = product.startDate;
		this.endDate = product.endDate;
		this.purchasability = (product.purchasability == null) ? false : product.purchasability.booleanValue();
		this.status = product.status;
		
		mMarketPid = this.id;
		mMarketCurrency = "KRW";
		mMarketPrice = this.price;
		mMarketTitle = this.name;
		// The product has no separate description here, so the name is reused for both title and
		// description.
		mMarketDescription = this.name;
	}
	
	@Override
	public JSONObject toJSONObject() throws JSONException {
		JSONObject jsonOneStoreProduct = new JSONObject();
		jsonOneStoreProduct.put("id", id);
		jsonOneStoreProduct.put("name", name);
		jsonOneStoreProduct.put("type", type);
		jsonOneStoreProduct.put("kind", kind);
		jsonOneStoreProduct.put("price", price);
		return jsonOneStoreProduct;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getKind() {
		return kind;
	}

	public double getPrice() {
		return price;
	}

	@Override
	public String toString() {
		return "OneStoreProduct Info" + "\n id: " + id + "\n name: " + name + "\n type: " + type + "\n kind: " + kind
				+ "\n price: " + price;
	}

}
