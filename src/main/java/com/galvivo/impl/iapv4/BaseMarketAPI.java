/*
 * Shared base for store-specific purchase back ends. Subclasses implement the connect, product,
 * purchase, finish and restore operations, while this class holds the common state: the
 * initialized flag, the context, the market and the cached product list. internalProductInfo turns
 * store products into a server product request, caches the returned list, then fetches the balance
 * before reporting to the listener on the main thread. getProductInfo(String) finds entries only
 * after a product list has been stored.
 */
package com.galvivo.impl.iapv4;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.IAPV4.IAPV4BalanceInfoListener;
import com.galvivo.IAPV4.IAPV4MarketInfoListener;
import com.galvivo.IAPV4.IAPV4Product;
import com.galvivo.IAPV4.IAPV4ProductInfoListener;
import com.galvivo.IAPV4.IAPV4PurchaseListener;
import com.galvivo.IAPV4.IAPV4RestoreListener;
import com.galvivo.IAPV4.IAPV4TransactionFinishListener;
import com.galvivo.IAPV4.IAPV4TransactionMultiFinishListener;
import com.galvivo.ResultAPI;
import com.galvivo.base.Logger;
import com.galvivo.impl.IAPV4Impl;
import com.galvivo.impl.IAPV4Impl.IAPV4Market;
import com.galvivo.impl.iap.MarketProduct;
import com.galvivo.impl.iapv4.IAPV4Network.Gateway.REQUEST_NETWORK_API;
import com.galvivo.impl.iapv4.IAPV4Network.Response;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseMarketAPI {
	private static final String TAG = "[HiveIAP]";

	protected boolean isInitialized = false;
	protected Context context;
	protected IAPV4Market market;
	protected List<IAPV4Product> productList;
	
	public void onResume(Activity activity) {
	};

	public void onPause(Activity activity) {
	};

	/**
	 * After destroy, isInitialized reports false until a subclass sets the flag again.
	 */
	public void onDestroy(Activity activity) {
		isInitialized = false;
	};

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	};

	public boolean isInitialized() {
		return isInitialized;
	}
	
	/**
	 * True once a product list has been stored, for example by a successful internalProductInfo.
	 */
	public boolean isGetProductList(){
		return (productList != null);
	}
	
	/**
	 * Linear search of the cached list by marketPid using TextUtils.equals, so a null marketPid
	 * matches only a product whose marketPid is also null. Returns null when nothing matches or no
	 * list is cached.
	 */
	public IAPV4Product getProductInfo(String marketPid) {
		Logger.v(TAG + " getProductInfo (marketPid) :" + marketPid);
		
		if(productList != null) {
			for(IAPV4Product product : productList) {
				if(product != null && TextUtils.equals(product.marketPid, marketPid)) {
					return product;
				}
			} 
		} else {
			Logger.w(TAG + " getProductInfo error : product list is null. plz first getProductInfo()");
		}
		
		return null;
	}
	
	public abstract void marketConnect(IAPV4MarketInfoListener listener);

	public abstract void showMarketSelection(IAPV4MarketInfoListener listener);

	public abstract void getProductInfo(IAPV4ProductInfoListener listener);

	public abstract void getBalanceInfo(IAPV4BalanceInfoListener listener);

	public abstract void purchase(String productId, String developerPayload, IAPV4PurchaseListener listener);

	public abstract void transactionFinish(String transactionId, IAPV4TransactionFinishListener listener);

	public abstract void transactionMultiFinish(List<String> purchasedTIdList,
			IAPV4TransactionMultiFinishListener listener);

	public abstract void restore(IAPV4RestoreListener listener);
	
	public abstract void showCharge(IAPV4BalanceInfoListener listener);
	
	protected void internalProductInfo(final String subLogTag, MarketProduct[] baseStoreProducts, final IAPV4ProductInfoListener listener) {
		
		Logger.v(TAG + " internal "+ subLogTag+" productInfo");
		// Every listener callback is posted to this main-looper handler, so results reach the
		// listener on the UI thread whatever thread the network callback runs on.
		final Handler handler =  new Handler(Looper.getMainLooper()); //UI thread
		JSONObject jsonProductInfoData = new JSONObject();
		JSONArray jsonMarketProdectList = new JSONArray();
		// A JSONException from any product aborts the whole request. The listener gets -1 with
		// IAPV4ProductInfoJsonException, a null list and balance 0, and no network call is made.
		try {
			for (MarketProduct storeProduct : baseStoreProducts) {
				jsonMarketProdectList.put(storeProduct.toJSONObject());
			}		
			// The request body has the form {"market_product_list":[...]}, with one entry per
			// store product in array order.
			jsonProductInfoData.put("market_product_list", jsonMarketProdectList);
		} catch (JSONException e) {
			Logger.w(TAG + " "+ subLogTag+" productInfo Error : " + e.toString());
			handler.post(new Runnable() {
				@Override
				public void run() {
	                listener.onIAPV4ProductInfo(new ResultAPI(-1, 
	                		ResultAPI.Code.IAPV4ProductInfoJsonException, TAG + " "+ subLogTag+" productInfo Error : " + e.toString()), null, 0);
	            }
			});
			return;
		}
		
		// launch IAPNetwork product
		IAPV4Network.getInstance().product(jsonProductInfoData, new IAPV4Network.OnRequestNetworkTaskListener() {
			@Override
			public void onRequestNetworkTaskListener(REQUEST_NETWORK_API requestCmd, Response response) {
				Logger.i(TAG + " onRequestNetworkTaskListener REQUEST_PRODUCT: " + response);
				// A null response is reported as -5 IAPV4NetworkError with a null list and balance
				// 0, the same shape as the other failure paths.
				if (response == null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onIAPV4ProductInfo(new ResultAPI(-5, 
									ResultAPI.Code.IAPV4NetworkError , TAG + " "+ subLogTag +" productInfo response error"), null, 0);
						}
					});
				} else {
					if (response.isSuccess()) {
						
						// A successful response that is not a ResponseProduct carries no product
						// list, so it is also reported as -5 IAPV4NetworkError.
						if(response instanceof IAPV4Network.ResponseProduct) {
							final IAPV4Network.ResponseProduct responseProduct = (IAPV4Network.ResponseProduct) response;
							// The list is cached before the balance request, so
							// getProductInfo(String) already works while the balance is pending.
							Logger.d(TAG + " "+ subLogTag +" ProductInfo REQUEST_PRODUCT was successful. " + responseProduct.mResult);
							
							// succeed
							productList = responseProduct.productList; 
							
							// The listener is called only after the balance callback, with the
							// product result, the product list and that balance. The balance
							// call's own result is not passed on.
							IAPV4Impl.getInstance().getBalanceInfo(new IAPV4BalanceInfoListener() {
								@Override
								public void onIAPV4Balance(ResultAPI result, final int balance) {
									// action after getProductInfo 
									handler.post(new Runnable() {
										@Override
										public void run() {
											listener.onIAPV4ProductInfo(responseProduct.mResult, responseProduct.productList, balance);
										}
									});
								}
							});

						} else {
							Logger.w(TAG + " "+ subLogTag +" REQUEST_PRODUCT ResponseProduct instance error");
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onIAPV4ProductInfo(new ResultAPI(-5, 
											ResultAPI.Code.IAPV4NetworkError, TAG + " "+ subLogTag +" ResponseProduct instance error"), null, 0);
								}
							});
						}
					} else {
						// A server-side failure is passed through as response.mResult, so the
						// listener sees the server's own result.
						Logger.w(TAG + " "+ subLogTag +" REQUEST_PRODUCT error: " + response.mResult);
						handler.post(new Runnable() {
							@Override
							public void run() {
								listener.onIAPV4ProductInfo(response.mResult, null, 0);
							}
						});
					}
				}
			}
		});

	}

}
