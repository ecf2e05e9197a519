/*
 * Base for one app-store backend: it keeps a cache of shop data per location code, answers product
 * lookups from that cache, and supplies two helpers that subclasses call to fetch shop and badge
 * data from the server. internalShopInfo turns the market products into a request, stores the
 * returned shop in shopHashMap, and then asks IAPImpl for the balance before reporting.
 * internalBadge sends only the location code. The product lookups only see shops that an earlier
 * successful shop request put in the map.
 */
package com.galvivo.impl.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.IAP;
import com.galvivo.ResultAPI;
import com.galvivo.base.Logger;
import com.galvivo.impl.IAPImpl;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply initialization, purchase, restore and the other market calls; the lifecycle
 * hooks here do nothing except onDestroy.
 */
public abstract  class BaseMarketAPI {

    protected Context context;
    // i.e. ("JP", shop)
    protected HashMap<String, IAP.IAPShop> shopHashMap = new HashMap<>();
    protected IAPImpl.IAPMarket market;
    /**
     * Set by subclasses; this class only clears it, in onDestroy, so a destroyed instance reports
     * false until initialization runs again.
     */
    protected boolean isInitialized = false;


    public abstract void initialize (final IAP.IAPMarketInfoListener listener);
    public void onResume(Activity activity){}
    public void onPause(Activity activity){}
    public void onDestroy(Activity activity){
        isInitialized = false;
    }
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data){}
    public abstract void purchase (final String gamePid, final IAPImpl.InternalPurchaseListener listener);
    public abstract void restore (final IAPImpl.InternalRestoreListener listener);

    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Returns the cache map itself, so changes a caller makes to it change what the lookups below
     * see.
     */
    public HashMap<String, IAP.IAPShop> getShop() {
        return shopHashMap;
    }

    /**
     * Keys are stored upper-cased when the server sends a code, so a lookup with "jp" misses a
     * shop stored as "JP"; a null or empty code returns null without touching the map.
     */
    public IAP.IAPShop getShop(String locationCode){
        return TextUtils.isEmpty(locationCode) ? null : shopHashMap.get(locationCode);
    }

    public abstract void getShopInfo(final String locationCode,final IAP.IAPShopInfoListener listener);

    public abstract void getBalanceInfo(IAP.IAPBalanceInfoListener listener);
    public abstract void showCharge(IAP.IAPBalanceInfoListener listener);

    /**
     * Scans every cached shop and returns the first product whose gamePid matches, skipping null
     * shops, lists and products. HashMap iteration order is unspecified, so when two shops hold
     * the same gamePid either may be returned. TextUtils.equals treats two nulls as equal, so a
     * null gamePid matches a product whose gamePid is null.
     */
    public IAP.IAPProduct getProductInfo(String gamePid){
        Logger.v("[HiveIAP] getProductInfo (gamePid) :" + gamePid);
        for(IAP.IAPShop shop : shopHashMap.values()){
            if(shop == null || shop.productList == null)
                continue;
            for (IAP.IAPProduct product : shop.productList){
                if(product != null && TextUtils.equals(product.gamePid, gamePid))
                    return product;
            }
        }
        return null;
    }
    /**
     * Same scan as getProductInfo, matched on marketPid instead; it returns null while no shop has
     * been cached.
     */
    public IAP.IAPProduct getProductInfoByMarketPid(String marketPid){
        Logger.v("[HiveIAP] getProductInfoByMarketPid (marketPid) :" + marketPid);
        for(IAP.IAPShop shop : shopHashMap.values()){
            if(shop == null || shop.productList == null)
                continue;
            for (IAP.IAPProduct product : shop.productList){
                if(product != null && TextUtils.equals(product.marketPid, marketPid))
                    return product;
            }
        }
        return null;
    }
    public abstract void getBadgeInfo(final String locationCode, final IAP.IAPBadgeInfoListener listener);
    public abstract void showMarketSelection(IAP.IAPMarketInfoListener listener);

    /**
     * subLogTag only labels log lines and error messages. The request body is {"location_code":
     * ..., "market_product_list": [...]} with one entry per product, in array order.
     */
    protected void internalShopInfo(final String subLogTag, MarketProduct[] baseStoreProducts, final String locationCode,final IAP.IAPShopInfoListener listener){
        Logger.v("[HiveIAP] internal " + subLogTag + " shopInfo");

        // Every listener call below except none is posted here, so it runs on the main thread
        // whatever thread the network callback uses.
        final Handler handler = new Handler(Looper.getMainLooper());
        JSONObject jsonShopInfoData = new JSONObject();
        JSONArray jsonMarketProdectList = new JSONArray();
        try{
            // baseStoreProducts must not be null: the loop dereferences it and only JSONException
            // is caught below.
            for(MarketProduct storeProduct : baseStoreProducts) {
                jsonMarketProdectList.put(storeProduct.toJSONObject());
            }
            jsonShopInfoData.put("location_code", locationCode);
            jsonShopInfoData.put("market_product_list", jsonMarketProdectList);
        }catch (JSONException e){
            Logger.w("[HiveIAP] "+subLogTag+" shopInfo Error : " + e.toString());
            // On a JSON failure no request is sent; the listener gets a parameter error with a
            // null shop and zero balance.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onIAPShopInfo(new ResultAPI(-1,ResultAPI.Code.IAPShopInfoParamJsonException, "[HiveIAP] "+subLogTag+" shopInfo Error : " + e.toString()),null, 0 );
                }
            });
            return;
        }

        IAPNetwork.getInstance().shop(jsonShopInfoData, new IAPNetwork.OnRequestNetworkTaskListener() {
            @Override
            public void onRequestNetworkTaskListener(IAPNetwork.Gateway.REQUEST_NETWORK_API requestCmd, final IAPNetwork.Response response) {
                Logger.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_SHOP: " + response );
                // Each failure path reports a null shop and a balance of 0, so listeners must
                // check the result before reading either.
                if(response == null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onIAPShopInfo(new ResultAPI(-5,ResultAPI.Code.IAPNetworkError, "[HiveIAP] "+subLogTag+" shopInfo response error"),null, 0 );
                        }
                    });
                } else if (response.isSuccess()) {
                    if (response instanceof IAPNetwork.ResponseShop) {
                        final IAPNetwork.ResponseShop responseShop = (IAPNetwork.ResponseShop) response;
                        Logger.d("[HiveIAP] " + subLogTag + " ShopInfo REQUEST_SHOP was successful. " + responseShop.mResult);
                        // The cache key is the server's location code upper-cased with Locale.US,
                        // e.g. "jp" becomes "JP"; if the server sends none, the caller's
                        // locationCode is used as given. The put happens before the balance call,
                        // so lookups see the new shop even if the balance callback never comes.
                        shopHashMap.put((!TextUtils.isEmpty(responseShop.mShop.locationCode) ? responseShop.mShop.locationCode.toUpperCase(Locale.US) : locationCode), responseShop.mShop);
                        // The listener is only told after the balance answer arrives; the balance
                        // result code is not checked, so the shop result goes out with whatever
                        // balance value comes back.
                        IAPImpl.getInstance().getBalanceInfo(new IAP.IAPBalanceInfoListener() {
                            @Override
                            public void onIAPBalance(ResultAPI result, final int balance) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onIAPShopInfo(responseShop.mResult, responseShop.mShop, balance );
                                    }
                                });
                            }
                        });
                    } else {
                        Logger.w("[HiveIAP] " + subLogTag + " REQUEST_SHOP ResponseShop instance error");

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onIAPShopInfo(new ResultAPI(-5, ResultAPI.Code.IAPNetworkError, "[HiveIAP] " + subLogTag + " ResponseShop instance error"), null, 0);
                            }
                        });
                    }
                } else {
                    // A server-side failure passes the response's own result through unchanged.
                    Logger.w("[HiveIAP] " + subLogTag + " REQUEST_SHOP error: " + response.mResult);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onIAPShopInfo(response.mResult, null, 0);
                        }
                    });
                }
            }
        });
    }

    /**
     * Follows internalShopInfo without caching: the request holds only the location code, and a
     * successful response is handed to the listener as its badge object.
     */
    protected void internalBadge(final String subLogTag, final String locationCode, final IAP.IAPBadgeInfoListener listener){
        Logger.v("[HiveIAP] internal " + subLogTag + " badge - locationCode: " + locationCode);

        final Handler handler = new Handler(Looper.getMainLooper());
        JSONObject jsonBadgeData = new JSONObject();
        try{
            jsonBadgeData.put("location_code", locationCode);
        }catch (JSONException e){
            Logger.w("[HiveIAP] "+subLogTag+" badge Error : " + e.toString());
            // Unlike every other path here, this error is reported directly on the calling thread
            // rather than posted to the main looper.
            listener.onIAPBadge(new ResultAPI(-1,ResultAPI.Code.IAPBadgeParamJsonException, "[HiveIAP] "+subLogTag+" badge Error : " + e.toString()), null );
            return;
        }

        IAPNetwork.getInstance().shopBadge(jsonBadgeData, new IAPNetwork.OnRequestNetworkTaskListener() {
            @Override
            public void onRequestNetworkTaskListener(IAPNetwork.Gateway.REQUEST_NETWORK_API requestCmd, final IAPNetwork.Response response) {
                Logger.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_SHOP_BADGE: " + response );
                if(response == null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onIAPBadge(new ResultAPI(-5,ResultAPI.Code.IAPNetworkError, "[HiveIAP] " +subLogTag + " badge response error"),null);
                        }
                    });
                } else if (response.isSuccess()) {
                    if (response instanceof IAPNetwork.ResponseShopBadge) {
                        final IAPNetwork.ResponseShopBadge responseShopBadge = (IAPNetwork.ResponseShopBadge) response;
                        Logger.d("[HiveIAP] " + subLogTag + "badge REQUEST_SHOP_BADGE was successful. " + responseShopBadge.mResult);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onIAPBadge(responseShopBadge.mResult, responseShopBadge.mBadge);
                            }
                        });
                    } else {
                        Logger.w("[HiveIAP] "+subLogTag+" REQUEST_SHOP_BADGE ResponseShopBadge instance error");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onIAPBadge(new ResultAPI(-5,ResultAPI.Code.IAPNetworkError, "[HiveIAP] " +subLogTag + " ResponseShopBadge instance error"),null);
                            }
                        });
                    }
                } else {
                    Logger.w("[HiveIAP] "+subLogTag+" REQUEST_SHOP_BADGE error: " + response.mResult);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onIAPBadge(response.mResult,null);
                        }
                    });
                }
            }
        });

    }

}
