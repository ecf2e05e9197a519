/*
 * Abstract value holder for one store product: its id, currency, price, title, description and
 * receipt. Subclasses fill the protected fields and decide the JSON form; only the receipt has a
 * public setter, so it can be attached after purchase.
 */
package com.galvivo.impl.iap;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class MarketProduct {
	
	protected String mMarketPid;
	protected String mMarketCurrency;
	protected double mMarketPrice;
	protected String mMarketTitle;
	protected String mMarketDescription;
	protected String mReceipt;
	
	public String getMarketPid() {
		return mMarketPid;
	}

	public String getMarketCurrency() {
		return mMarketCurrency;
	}

	public double getMarketPrice() {
		return mMarketPrice;
	}

	public String getMarketTitle() {
		return mMarketTitle;
	}

	public String getMarketDescription() {
		return mMarketDescription;
	}

	public String getReceipt() {
		return mReceipt;
	}
	
	public void setReceipt(String receipt) {
		this.mReceipt = receipt;
	}
	
	/**
	 * Each subclass chooses which fields to serialize and may fail with JSONException.
	 */
	abstract public JSONObject toJSONObject() throws JSONException;
}
