/*
 * Adapts the IAPV4 in-app purchase API to the module's argument-and-callback convention. Each
 * public entry point takes either a JSON string, which the inherited gson parses into a
 * C2SModuleArgument, or an argument object. It then resolves a completion handler (the caller's,
 * or one that forwards to the inherited delegate tagged with a C2SModuleApi value), checks the
 * required keys, starts an asynchronous IAPV4 request and returns an empty C2SModuleError at once.
 * The IAPV4 listeners turn products, receipts, market types and balances into C2SModuleArgument
 * payloads and translate failures through getInappV4Error. They then post the handler call to the
 * UI thread of HiveActivity's most recent activity.
 */
package com.daldavel.module;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.prilerex.hivecore.Logger;
import com.galvivo.HiveActivity;
import com.galvivo.IAPV4;
import com.galvivo.ResultAPI;
import com.galvivo.standalone.HiveLifecycle;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * The request operations are static and share state only through inherited static members and the
 * completionHandler field. initialize and the payment-key helpers are instance methods, so they
 * need a module object, and the lifecycle overrides at the end do nothing.
 */
public class C2SModuleInappV4 extends C2SModule {
    /**
     * onProcessUri compares each incoming URI with this value using equals, so only an exact,
     * case-sensitive match produces the update callback. A URI with an added path, query or
     * trailing slash is ignored.
     */
    private static final String IAPV4_LIFE_CYCLE_ON_PROCESS_URI_SCHEME_IAP_UPDATED = "interwork://hive/iapupdated";
    /**
     * These market numbers are matched against IAPV4Type.getValue() in getIAPV4TypeMarketName. The
     * numbering skips 8, so a type whose value is 8, like any other unlisted value, maps to the
     * empty name.
     */
    private static final int IAPV4_MARKET_NUM_APPLE_APPSTORE = 1;
    private static final int IAPV4_MARKET_NUM_GOOGLE_PLAYSTORE = 2;
    private static final int IAPV4_MARKET_NUM_HIVE_LEBI = 3;
    private static final int IAPV4_MARKET_NUM_ONESTORE = 4;
    private static final int IAPV4_MARKET_NUM_AMAZON_APPSTORE = 5;
    private static final int IAPV4_MARKET_NUM_SAMSUNG_GALAXYSTORE = 6;
    private static final int IAPV4_MARKET_NUM_HUAWEI_APPGALLERY = 7;
    private static final int IAPV4_MARKET_NUM_OPPO_APPMARKET = 9;
    private static final int IAPV4_MARKET_NUM_VIVO_APPSTORE = 10;
    private static final int IAPV4_MARKET_NUM_TENCENT_APPSTORE = 11;
    private static final int IAPV4_MARKET_NUM_XIAOMI_APPSTORE = 12;
    private static final int IAPV4_MARKET_NUM_HUAWAI_APPGALLERY_CHINA = 13;
    private static final int IAPV4_MARKET_NUM_FACEBOOK_CLOUD_GAME = 14;
    /**
     * Holds the handler resolved by the most recent SelectMarket call, and each call overwrites
     * it. The other operations declare local variables of the same name, which shadow this field
     * inside those methods.
     */
    public static C2SModuleCompletionHandler completionHandler;
    
    /**
     * Pairs a human-readable message with a module error code. getInappV4Error fills both fields
     * on every path, so callers pass them straight to the C2SModuleError constructor.
     */
    private static class InappV4ErrorCodeAndMsg
    {
        String inappV4ErrorMsg;
        C2SModuleError.Code inappV4ErrorCode;
    }
    /**
     * Translates an IAPV4 failure into the module's error vocabulary by comparing
     * err.getErrorCode() with each ResultAPI category in turn. The first match wins, and the final
     * else catches anything unlisted. The message is a fixed label followed by the detailed code
     * value in parentheses: a timeout whose detailed code value is V becomes "network timeout(V)"
     * with NetworkError.
     */
    private static InappV4ErrorCodeAndMsg getInappV4Error(String api, ResultAPI err)
    {
        // A fresh holder is made per call, and both fields are assigned on every branch below,
        // including the fallback, so the returned code is never null.
        InappV4ErrorCodeAndMsg inappV4ErrorMsg = new InappV4ErrorCodeAndMsg();
        
        if(err.getErrorCode() == ResultAPI.Companion.getINVALID_PARAM()) {
            inappV4ErrorMsg.inappV4ErrorMsg = "invalid param(" + err.getCode().getValue() +")";
            inappV4ErrorMsg.inappV4ErrorCode = C2SModuleError.Code.InvalidArg;
        }else if(err.getErrorCode() == ResultAPI.Companion.getIN_PROGRESS()) {
            // An in-progress request is reported as FailOperation, the same code as a failed
            // response or delayed delivery. Only the message label tells these cases apart.
            inappV4ErrorMsg.inappV4ErrorMsg = "in progress(" + err.getCode().getValue() +")";
            inappV4ErrorMsg.inappV4ErrorCode = C2SModuleError.Code.FailOperation;
        }else if(err.getErrorCode() == ResultAPI.Companion.getTIMEOUT()) {
            // TIMEOUT and NETWORK below both yield NetworkError; only the label ("network timeout"
            // versus "network error") distinguishes them.
            inappV4ErrorMsg.inappV4ErrorMsg = "network timeout(" + err.getCode().getValue() +")";
            inappV4ErrorMsg.inappV4ErrorCode = C2SModuleError.Code.NetworkError;
        }else if(err.getErrorCode() == ResultAPI.Companion.getNETWORK()) {
            inappV4ErrorMsg.inappV4ErrorMsg = "network error(" + err.getCode().getValue() +")";
            inappV4ErrorMsg.inappV4ErrorCode = C2SModuleError.Code.NetworkError;
        }else if(err.getErrorCode() == ResultAPI.Companion.getNEED_INITIALIZE()) {
            inappV4ErrorMsg.inappV4ErrorMsg = "need initialize(" + err.getCode().getValue() +")";
            inappV4ErrorMsg.inappV4ErrorCode = C2SModuleError.Code.NeedInitialize;
        }else if(err.getErrorCode() == ResultAPI.Companion.getRESPONSE_FAIL()) {
            inappV4ErrorMsg.inappV4ErrorMsg = "response fail(" + err.getCode().getValue() +")";
            inappV4ErrorMsg.inappV4ErrorCode = C2SModuleError.Code.FailOperation;
        }else if(err.getErrorCode() == ResultAPI.Companion.getINVALID_SESSION()) {
            // An invalid session is surfaced as NeedLogin, the same code Purchase returns
            // synchronously when no login id is present.
            inappV4ErrorMsg.inappV4ErrorMsg = "invalid session(" + err.getCode().getValue() +")";
            inappV4ErrorMsg.inappV4ErrorCode = C2SModuleError.Code.NeedLogin;
        }else if(err.getErrorCode() == ResultAPI.Companion.getRESTORE_NOT_OWNED()) {
            // RESTORE_NOT_OWNED here and NOT_OWNED further down both map to RestoreNotOwnedItem,
            // so callers see one code for either case.
            inappV4ErrorMsg.inappV4ErrorMsg = "restore not owned(" + err.getCode().getValue() +")";
            inappV4ErrorMsg.inappV4ErrorCode = C2SModuleError.Code.RestoreNotOwnedItem;
        }else if(err.getErrorCode() == ResultAPI.Companion.getITEM_DELIVERY_DELAYED()) {
            inappV4ErrorMsg.inappV4ErrorMsg = "item delivery delayed(" + err.getCode().getValue() +")";
            inappV4ErrorMsg.inappV4ErrorCode = C2SModuleError.Code.FailOperation;
        }else if(err.getErrorCode() == ResultAPI.Companion.getITEM_PENDING()) {
            // A pending item is the only category mapped to OperationPending, which keeps it
            // separate from outright failures and from cancellation.
            inappV4ErrorMsg.inappV4ErrorMsg = "item pending(" + err.getCode().getValue() +")";
            inappV4ErrorMsg.inappV4ErrorCode = C2SModuleError.Code.OperationPending;
        }else if(err.getErrorCode() == ResultAPI.Companion.getCANCELED()) {
            inappV4ErrorMsg.inappV4ErrorMsg = "canceled(" + err.getCode().getValue() +")";
            inappV4ErrorMsg.inappV4ErrorCode = C2SModuleError.Code.CancelOperation;
        }else if(err.getErrorCode() == ResultAPI.Companion.getNEED_RESTORE()) {
            inappV4ErrorMsg.inappV4ErrorMsg = "need restore(" + err.getCode().getValue() +")";
            inappV4ErrorMsg.inappV4ErrorCode = C2SModuleError.Code.NeedRestore;
        }else if(err.getErrorCode() == ResultAPI.Companion.getNOT_OWNED()) {
            inappV4ErrorMsg.inappV4ErrorMsg = "not owned(" + err.getCode().getValue() +")";
            inappV4ErrorMsg.inappV4ErrorCode = C2SModuleError.Code.RestoreNotOwnedItem;
        }else if(err.getErrorCode() == ResultAPI.Companion.getNOT_SUPPORTED()) {
            inappV4ErrorMsg.inappV4ErrorMsg = "not supported(" + err.getCode().getValue() +")";
            inappV4ErrorMsg.inappV4ErrorCode = C2SModuleError.Code.NotSupported;
        }else if(err.getErrorCode() == ResultAPI.Companion.getUNKNOWN()) {
            inappV4ErrorMsg.inappV4ErrorMsg = "unknown error(" + err.getCode().getValue() +")";
            inappV4ErrorMsg.inappV4ErrorCode = C2SModuleError.Code.Unknown;
        }else{
            // Any category not listed above lands here as "fail(...)" with FailOperation. That
            // includes SUCCESS, which no branch compares against.
            inappV4ErrorMsg.inappV4ErrorMsg = "fail(" + err.getCode().getValue() +")";
            inappV4ErrorMsg.inappV4ErrorCode = C2SModuleError.Code.FailOperation;
        }
        return inappV4ErrorMsg;
    }

    /**
     * Flat holder for the product fields exposed by ItemInfo. getInappV4ProductInfo fills it, and
     * toJSON writes it out with key names equal to the field names.
     */
    private static class InappV4ProductInfo {
        String productType;
        String marketPid;
        String currency;
        double price;
        String displayPrice;
        String title;
        String description;
        String originalJson;
        String displayOriginalPrice;
        double originalPrice;
        String iconUrl;
        int coinsReward;

        /**
         * Builds a JSONObject with one key per field. org.json's put removes the key when the
         * value is null, so a product without a title or icon URL produces JSON without that key.
         * A NaN or infinite price makes put throw, and the catch then returns null rather than a
         * partial object.
         */
        public JSONObject toJSON(){
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("productType", productType);
                jsonObject.put("marketPid", marketPid);
                jsonObject.put("currency", currency);
                jsonObject.put("price", price);
                jsonObject.put("displayPrice", displayPrice);
                jsonObject.put("title", title);
                jsonObject.put("description", description);
                jsonObject.put("originalJson", originalJson);
                jsonObject.put("displayOriginalPrice", displayOriginalPrice);
                jsonObject.put("originalPrice", originalPrice);
                jsonObject.put("iconUrl", iconUrl);
                jsonObject.put("coinsReward", coinsReward);
            }catch (Exception e){
                return null;
            }

            return jsonObject;
        }
    }

    /**
     * Copies every IAPV4Product, in list order, into an InappV4ProductInfo field by field, the
     * same way getInappV4ProductInfo does. A null or empty input returns null rather than an empty
     * list, so callers treat null as "no products".
     */
    private static ArrayList<InappV4ProductInfo> getInappV4ProductInfoList(ArrayList<IAPV4.IAPV4Product> iapv4ProductList){
        if(iapv4ProductList == null || iapv4ProductList.size() <= 0) return null;

        ArrayList<InappV4ProductInfo> inappV4Products = new ArrayList<>();
        // Each element is dereferenced through its getters, so the input list must not contain
        // null entries.
        for(int i=0;i<iapv4ProductList.size();++i){
            InappV4ProductInfo inappV4Product = new InappV4ProductInfo();
            inappV4Product.productType = iapv4ProductList.get(i).getProductType();
            inappV4Product.marketPid = iapv4ProductList.get(i).getMarketPid();
            inappV4Product.currency = iapv4ProductList.get(i).getCurrency();
            inappV4Product.price = iapv4ProductList.get(i).getPrice();
            inappV4Product.displayPrice = iapv4ProductList.get(i).getDisplayPrice();
            inappV4Product.title = iapv4ProductList.get(i).getTitle();
            inappV4Product.description = iapv4ProductList.get(i).getDescription();
            inappV4Product.originalJson = iapv4ProductList.get(i).getOriginalJson();
            inappV4Product.displayOriginalPrice = iapv4ProductList.get(i).getDisplayOriginalPrice();
            inappV4Product.originalPrice = iapv4ProductList.get(i).getOriginalPrice();
            inappV4Product.iconUrl = iapv4ProductList.get(i).getIconURL();
            inappV4Product.coinsReward = iapv4ProductList.get(i).getCoinsReward();;

            inappV4Products.add(inappV4Product);
        }
        return inappV4Products;
    }

    /**
     * Single-product form of the copy. It returns null for a null product; otherwise it returns a
     * new holder with all twelve fields read from the product's getters, ready for toJSON.
     */
    private static InappV4ProductInfo getInappV4ProductInfo(IAPV4.IAPV4Product iapv4ProductInfo){
        if(iapv4ProductInfo == null) return null;

        InappV4ProductInfo inappV4Product = new InappV4ProductInfo();
        inappV4Product.productType = iapv4ProductInfo.getProductType();
        inappV4Product.marketPid = iapv4ProductInfo.getMarketPid();
        inappV4Product.currency = iapv4ProductInfo.getCurrency();
        inappV4Product.price = iapv4ProductInfo.getPrice();
        inappV4Product.displayPrice = iapv4ProductInfo.getDisplayPrice();
        inappV4Product.title = iapv4ProductInfo.getTitle();
        inappV4Product.description = iapv4ProductInfo.getDescription();
        inappV4Product.originalJson = iapv4ProductInfo.getOriginalJson();
        inappV4Product.displayOriginalPrice = iapv4ProductInfo.getDisplayOriginalPrice();
        inappV4Product.originalPrice = iapv4ProductInfo.getOriginalPrice();
        inappV4Product.iconUrl = iapv4ProductInfo.getIconURL();
        inappV4Product.coinsReward = iapv4ProductInfo.getCoinsReward();

        return inappV4Product;
    }

    /**
     * JSON-string entry with no caller handler, so results go to the delegate under
     * InappV4ItemInfo. A null or empty string leaves args null; the main overload then replaces it
     * with an empty argument and rejects the call for the missing type. Malformed JSON returns
     * InvalidJsonFormat with the parser's message and starts no request.
     */
    public static C2SModuleError ItemInfo(String paramsString) {
        C2SModuleArgument args = null;
        if (paramsString != null && paramsString.isEmpty() == false) {
            try {
                args = gson.fromJson(paramsString, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return ItemInfo(args, null);
    }

    /**
     * Parses like the single-argument string form, but a non-null supplied handler receives the
     * result instead of the delegate.
     */
    public static C2SModuleError ItemInfo(String paramsString, C2SModuleCompletionHandler completionBlock) {
        C2SModuleArgument args = null;
        if (paramsString != null && paramsString.isEmpty() == false) {
            try {
                args = gson.fromJson(paramsString, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return ItemInfo(args, completionBlock);
    }
    
    /**
     * Argument-object entry whose result is routed to the delegate under InappV4ItemInfo.
     */
    public static C2SModuleError ItemInfo(C2SModuleArgument args) {
        return ItemInfo(args, null);
    }

    /**
     * Requests product details for the "type" key: "consumable" calls getProductInfo and
     * "subscription" calls getSubscriptionProductInfo. The empty C2SModuleError returned here only
     * means the request was issued. Products arrive later through the handler on the UI thread,
     * under "productList" next to the echoed "type". An empty type returns InvalidArg
     * synchronously, and the handler is not called.
     */
    public static C2SModuleError ItemInfo(C2SModuleArgument args, final C2SModuleCompletionHandler completionBlock) {
        args = (args == null) ? new C2SModuleArgument() : args;
        // A null completionBlock is replaced by an adapter that forwards outArgs and error to
        // delegate.C2SModuleResult tagged InappV4ItemInfo. Every later path can therefore call the
        // handler without a null check.
        final C2SModuleCompletionHandler completionHandler = (completionBlock == null) ? new C2SModuleCompletionHandler() {
            @Override
            public void onComplete(C2SModuleArgument outArgs, C2SModuleError error) {
                delegate.C2SModuleResult(C2SModuleApi.InappV4ItemInfo, outArgs, error);
            }
        } : completionBlock;

        // Created once per call and captured by the listener's runnables, which add "productList"
        // just before invoking the handler. The request-time "type" entry is already in it by
        // then.
        final C2SModuleArgument outArgs = new C2SModuleArgument();

        String argsType = args.getString("type");
        // TextUtils.isEmpty rejects both null and the empty string, so an absent key and "" fail
        // the same way.
        if (TextUtils.isEmpty(argsType) == true) {
            return new C2SModuleError("ItemInfo type is empty", C2SModuleError.Code.InvalidArg);
        }
        outArgs.put("type", argsType);

        Logger.INSTANCE.d("[C2SModuleInappV4] InApp ItemInfo");

        if (argsType.equals("consumable")) {
            final C2SModuleCompletionHandler handlerForCompletion = completionHandler;
            IAPV4.INSTANCE.getProductInfo(new IAPV4.IAPV4ProductInfoListener() {
                @Override
                public void onIAPV4ProductInfo(@NotNull ResultAPI resultAPI, @Nullable ArrayList<IAPV4.IAPV4Product> arrIAPProduct, int snapshotTime) {
                    Logger.INSTANCE.d("[C2SModuleInappV4] InApp ItemInfo, getProductInfo onIAPV4ProductInfo");

                    final ArrayList<C2SModuleArgument> arrInappV4ProductInfo = new ArrayList<>();
                    // Each product is copied and serialized on its own. If converting one throws,
                    // its stack trace is printed and only that product is left out, while the rest
                    // are still collected for the result.
                    if(resultAPI.getErrorCode() == ResultAPI.Companion.getSUCCESS()){
                        if(arrIAPProduct != null && arrIAPProduct.size()>0) {
                            for (int i = 0; i < arrIAPProduct.size(); ++i) {
                                try {
                                    InappV4ProductInfo inappV4ProductInfo = getInappV4ProductInfo(arrIAPProduct.get(i));
                                    C2SModuleArgument advProductInfo = new C2SModuleArgument(inappV4ProductInfo.toJSON());
                                    arrInappV4ProductInfo.add(advProductInfo);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // Posting through runOnUiThread on HiveActivity's most recent activity
                            // puts the handler call on the UI thread, whatever thread the SDK
                            // listener runs on.
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // The collected arguments are turned into an Object
                                            // array for the argument map. With three products that
                                            // all convert, productList holds three JSON-backed
                                            // arguments and the error is Success.
                                            outArgs.put("productList", arrInappV4ProductInfo.toArray(new Object[arrIAPProduct.size()]));
                                            C2SModuleError error = new C2SModuleError("Success(consumable)", C2SModuleError.Code.Success);
                                            handlerForCompletion.onComplete(outArgs, error);
                                        }
                                    }
                            );
                        }else{
                            // A successful call with a null or empty product list is still
                            // reported with Success, an explanatory message and an empty
                            // productList. Callers distinguish it by the message, not by the code.
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            outArgs.put("productList", arrInappV4ProductInfo.toArray());
                                            C2SModuleError error = new C2SModuleError("ProductInfo(consumable) is null or empty", C2SModuleError.Code.Success);
                                            handlerForCompletion.onComplete(outArgs, error);
                                        }
                                    }
                            );
                        }
                    } else{
                        // On failure the error comes from getInappV4Error, and the handler
                        // receives null arguments, so neither "type" nor "productList" reaches the
                        // caller on this path.
                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        outArgs.put("productList", arrInappV4ProductInfo.toArray());
                                        InappV4ErrorCodeAndMsg errorMsg = getInappV4Error("consumable", resultAPI);

                                        C2SModuleError error = new C2SModuleError(errorMsg.inappV4ErrorMsg, errorMsg.inappV4ErrorCode);
                                        handlerForCompletion.onComplete(null, error);
                                    }
                                }
                        );
                    }
                }
            });
        } else if (argsType.equals("subscription")) {
            // Mirrors the consumable branch but calls getSubscriptionProductInfo and uses
            // "(subscription)" in its messages. Per-product conversion, empty-list handling and
            // failure mapping are identical.
            final C2SModuleCompletionHandler handlerForCompletion = completionHandler;
            IAPV4.INSTANCE.getSubscriptionProductInfo(new IAPV4.IAPV4ProductInfoListener() {
                @Override
                public void onIAPV4ProductInfo(@NotNull ResultAPI resultAPI, @Nullable ArrayList<IAPV4.IAPV4Product> arrIAPProduct, int snapshotTime) {
                    Logger.INSTANCE.d("[C2SModuleInappV4] InApp ItemInfo, getSubscriptionProductInfo onIAPV4ProductInfo");

                    final ArrayList<C2SModuleArgument> arrInappV4ProductInfo = new ArrayList<>();
                    if(resultAPI.getErrorCode() == ResultAPI.Companion.getSUCCESS()){
                        if(arrIAPProduct != null && arrIAPProduct.size()>0) {
                            for (int i = 0; i < arrIAPProduct.size(); ++i) {
                                try {
                                    InappV4ProductInfo inappV4ProductInfo = getInappV4ProductInfo(arrIAPProduct.get(i));
                                    C2SModuleArgument advProductInfo = new C2SModuleArgument(inappV4ProductInfo.toJSON());
                                    arrInappV4ProductInfo.add(advProductInfo);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            outArgs.put("productList", arrInappV4ProductInfo.toArray(new Object[arrIAPProduct.size()]));
                                            C2SModuleError error = new C2SModuleError("Success(subscription)", C2SModuleError.Code.Success);
                                            handlerForCompletion.onComplete(outArgs, error);
                                        }
                                    }
                            );
                        }else{
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            outArgs.put("productList", arrInappV4ProductInfo.toArray());
                                            C2SModuleError error = new C2SModuleError("ProductInfo(subscription) is null or empty", C2SModuleError.Code.Success);
                                            handlerForCompletion.onComplete(outArgs, error);
                                        }
                                    }
                            );
                        }
                    } else{
                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        outArgs.put("productList", arrInappV4ProductInfo.toArray());
                                        InappV4ErrorCodeAndMsg errorMsg = getInappV4Error("subscription", resultAPI);

                                        C2SModuleError error = new C2SModuleError(errorMsg.inappV4ErrorMsg, errorMsg.inappV4ErrorCode);
                                        handlerForCompletion.onComplete(null, error);
                                    }
                                }
                        );
                    }
                }
            });
        }

        // Returned right after the request is issued; results, including SDK failures, come only
        // through the handler.
        return new C2SModuleError();
    }

    /**
     * Maps an IAPV4Type numeric value to the lowercase market name used in results. Any value
     * without a constant, such as 8, yields the empty string rather than an error, so marketList
     * may contain "" entries.
     */
    private static String getIAPV4TypeMarketName(int marketNum){
        switch (marketNum){
            case IAPV4_MARKET_NUM_APPLE_APPSTORE:
                return "apple_appstore";
            case IAPV4_MARKET_NUM_GOOGLE_PLAYSTORE:
                return "google_playstore";
            case IAPV4_MARKET_NUM_HIVE_LEBI:
                return "hive_lebi";
            case IAPV4_MARKET_NUM_ONESTORE:
                return "onestore";
            case IAPV4_MARKET_NUM_AMAZON_APPSTORE:
                return "amazon_appstore";
            case IAPV4_MARKET_NUM_SAMSUNG_GALAXYSTORE:
                return "samsung_galaxystore";
            case IAPV4_MARKET_NUM_HUAWEI_APPGALLERY:
                return "huawei_appgallery";
            case IAPV4_MARKET_NUM_OPPO_APPMARKET:
                return "oppo_appmarket";
            case IAPV4_MARKET_NUM_VIVO_APPSTORE:
                return "vivo_appstore";
            case IAPV4_MARKET_NUM_TENCENT_APPSTORE:
                return "tencent_appstore";
            case IAPV4_MARKET_NUM_XIAOMI_APPSTORE:
                return "xiaomi_appstore";
            case IAPV4_MARKET_NUM_HUAWAI_APPGALLERY_CHINA:
                return "huawei_appgallery_china";
            case IAPV4_MARKET_NUM_FACEBOOK_CLOUD_GAME:
                return "facebook_cloud_game";
            default:
                return "";
        }
    }

    /**
     * JSON-string entry for market selection with no handler, so the outcome goes to the delegate
     * under InappV4SelectMarket. Parse errors return InvalidJsonFormat before anything is posted
     * to the UI thread.
     */
    public static C2SModuleError SelectMarket(String paramsString) {
        C2SModuleArgument args = null;
        if (paramsString != null && paramsString.isEmpty() == false) {
            try {
                args = gson.fromJson(paramsString, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return SelectMarket(args, null);
    }

    /**
     * Same parsing, with a caller handler that, when non-null, replaces the delegate.
     */
    public static C2SModuleError SelectMarket(String paramsString, C2SModuleCompletionHandler completionBlock) {
        C2SModuleArgument args = null;
        if (paramsString != null && paramsString.isEmpty() == false) {
            try {
                args = gson.fromJson(paramsString, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return SelectMarket(args, completionBlock);
    }
    
    /**
     * Argument-object entry whose result is routed to the delegate.
     */
    public static C2SModuleError SelectMarket(C2SModuleArgument args) {
        return SelectMarket(args, null);
    }

    /**
     * Shows market selection and then connects to the market. The resolved handler is stored in
     * the static completionHandler field, and showMarketSelection is invoked from a runnable on
     * the UI thread. On a successful selection with a list, each IAPV4Type is converted to a name
     * before marketConnect is called, and the handler sees marketList only after that connect
     * succeeds. The immediate return carries no outcome.
     */
    public static C2SModuleError SelectMarket(C2SModuleArgument args, final C2SModuleCompletionHandler completionBlock) {
        args = (args == null) ? new C2SModuleArgument() : args;
        C2SModuleCompletionHandler completionHandler = (completionBlock == null) ? new C2SModuleCompletionHandler() {
            @Override
            public void onComplete(C2SModuleArgument outArgs, C2SModuleError error) {
                delegate.C2SModuleResult(C2SModuleApi.InappV4SelectMarket, outArgs, error);
            }
        } : completionBlock;
        
        C2SModuleInappV4.completionHandler = completionHandler;

        final C2SModuleArgument outArgs = new C2SModuleArgument();

        final C2SModuleCompletionHandler handlerForCompletion = completionHandler;
        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs inside the posted runnable, so the selection request starts from the UI
                // thread whatever thread SelectMarket was called on.
                IAPV4.INSTANCE.showMarketSelection(new IAPV4.IAPV4MarketInfoListener() {
                    @Override
                    public void onIAPV4MarketInfo(@NotNull ResultAPI resultAPI, @Nullable ArrayList<IAPV4.IAPV4Type> marketList) {
                        Logger.INSTANCE.d("[C2SModuleInappV4] InApp SelectMarket, showMarketSelection onIAPV4MarketInfo");

                        final ArrayList<String> arrMarketList = new ArrayList<>();
                        if(resultAPI.getErrorCode() == ResultAPI.Companion.getSUCCESS()){
                            // The marketList reported to the caller is built from the selection
                            // callback's list, in its order, before marketConnect runs.
                            if(marketList != null) {
                                for (int i = 0; i < marketList.size(); ++i) {
                                    arrMarketList.add(getIAPV4TypeMarketName(marketList.get(i).getValue()));
                                }

                                // The connect runs only after a successful selection with a
                                // non-null list. If it fails, the mapped connect error goes to the
                                // handler with null arguments, even though a market was already
                                // selected.
                                IAPV4.INSTANCE.marketConnect(new IAPV4.IAPV4MarketInfoListener() {
                                    @Override
                                    public void onIAPV4MarketInfo(@NotNull ResultAPI resultAPI, @Nullable ArrayList<IAPV4.IAPV4Type> arrIAPV4Type) {
                                        if(resultAPI.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
                                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // The array is sized to the selection list; with two
                                                            // market types selected, the caller receives two
                                                            // names under marketList together with Success.
                                                            outArgs.putData("marketList", arrMarketList.toArray(new Object[marketList.size()]));
                                                            C2SModuleError error = new C2SModuleError("Success", C2SModuleError.Code.Success);
                                                            handlerForCompletion.onComplete(outArgs, error);
                                                        }
                                                    }
                                            );
                                        } else {
                                            // A failed connect is labelled "selectMarket" but
                                            // classified from the connect listener's own
                                            // ResultAPI, which shadows the selection result inside
                                            // this listener.
                                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            outArgs.putData("marketList", arrMarketList.toArray());
                                                            InappV4ErrorCodeAndMsg errorMsg = getInappV4Error("selectMarket", resultAPI);

                                                            C2SModuleError error = new C2SModuleError(errorMsg.inappV4ErrorMsg, errorMsg.inappV4ErrorCode);
                                                            handlerForCompletion.onComplete(null, error);
                                                        }
                                                    }
                                            );
                                        }
                                    }
                                });
                            } else{
                                // A successful selection that returns a null list skips
                                // marketConnect and reports Success, with the message "MarketList
                                // is null or empty" and null arguments.
                                HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                outArgs.putData("marketList", arrMarketList.toArray());
                                                C2SModuleError error = new C2SModuleError("MarketList is null or empty", C2SModuleError.Code.Success);
                                                handlerForCompletion.onComplete(null, error);
                                            }
                                        }
                                );
                            }
                        }else{
                            // A failed selection never reaches marketConnect; the mapped selection
                            // error goes to the handler with null arguments.
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            outArgs.putData("marketList", arrMarketList.toArray());
                                            InappV4ErrorCodeAndMsg errorMsg = getInappV4Error("selectMarket", resultAPI);

                                            C2SModuleError error = new C2SModuleError(errorMsg.inappV4ErrorMsg, errorMsg.inappV4ErrorCode);
                                            handlerForCompletion.onComplete(null, error);
                                        }
                                    }
                            );
                        }
                    }
                });
            }
        });

        // Returned before the posted runnable runs, so it cannot reflect whether the selection was
        // shown or succeeded.
        return new C2SModuleError();
    }

    //----------------------------------------------------------------------------

    public static C2SModuleError Restore(String paramsString) {
        // JSON-string entry for restore; results go to the delegate under InappV4Restore.
        // Unparsable JSON returns InvalidJsonFormat and makes no SDK call.
        C2SModuleArgument args = null;
        if (paramsString != null && paramsString.isEmpty() == false) {
            try {
                args = gson.fromJson(paramsString, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Restore(args, null);
    }

    /**
     * Same parsing, with a caller handler that, when non-null, replaces the delegate.
     */
    public static C2SModuleError Restore(String paramsString, C2SModuleCompletionHandler completionBlock) {
        C2SModuleArgument args = null;
        if (paramsString != null && paramsString.isEmpty() == false) {
            try {
                args = gson.fromJson(paramsString, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Restore(args, completionBlock);
    }

    /**
     * Argument-object entry whose result is routed to the delegate.
     */
    public static C2SModuleError Restore(C2SModuleArgument args) {
        return Restore(args, null);
    }

    /**
     * Restores earlier purchases for the "type" key: "consumable" calls restore and "subscription"
     * calls restoreSubscription. Each receipt's toJSON output is wrapped in a C2SModuleArgument
     * and delivered under "receiptList" on the UI thread, with "type" stored in outArgs at request
     * time. An empty type returns InvalidArg synchronously, with the message "Purchase type is
     * empty".
     */
    public static C2SModuleError Restore(C2SModuleArgument args, final C2SModuleCompletionHandler completionBlock) {
        args = (args == null) ? new C2SModuleArgument() : args;
        final C2SModuleCompletionHandler completionHandler = (completionBlock == null) ? new C2SModuleCompletionHandler() {
            @Override
            public void onComplete(C2SModuleArgument outArgs, C2SModuleError error) {
                delegate.C2SModuleResult(C2SModuleApi.InappV4Restore, outArgs, error);
            }
        } : completionBlock;

        final C2SModuleArgument outArgs = new C2SModuleArgument();
        
        String argsType = args.getString("type");
        if (TextUtils.isEmpty(argsType) == true) {
            return new C2SModuleError("Purchase type is empty", C2SModuleError.Code.InvalidArg);
        }
        outArgs.putData("type", argsType);

        Logger.INSTANCE.d("[C2SModuleInappV4] InApp restore");

        if (argsType.equals("consumable")) {
            final C2SModuleCompletionHandler handlerForCompletion = completionHandler;
            IAPV4.INSTANCE.restore(new IAPV4.IAPV4RestoreListener() {
                @Override
                public void onIAPV4Restore(@NotNull ResultAPI resultAPI, @Nullable ArrayList<IAPV4.IAPV4Receipt> arrIAPV4Receipt) {
                    Logger.INSTANCE.d("[C2SModuleInappV4] InApp Restore, restore onIAPV4Restore");

                    final ArrayList<C2SModuleArgument> arrInappV4Receipt = new ArrayList<>();
                    if(resultAPI.getErrorCode() == ResultAPI.Companion.getSUCCESS()){
                        // Unlike ItemInfo, a non-null but empty receipt list takes this branch. A
                        // restore that finds nothing therefore reports "Success(consumable)" with
                        // an empty receiptList and the type.
                        if(arrIAPV4Receipt != null) {
                            for(int i=0;i<arrIAPV4Receipt.size();++i) {
                                try {
                                    C2SModuleArgument advReceipt = new C2SModuleArgument(arrIAPV4Receipt.get(i).toJSON());
                                    arrInappV4Receipt.add(advReceipt);
                                } catch (Exception e) {
                                    // A receipt whose toJSON or wrapping throws is skipped after
                                    // its stack trace is printed; the remaining receipts are still
                                    // returned.
                                    e.printStackTrace();
                                }
                            }
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // The array is sized to the SDK's receipt count; with
                                            // two receipts that both convert, receiptList holds
                                            // two arguments.
                                            outArgs.putData("receiptList", arrInappV4Receipt.toArray(new Object[arrIAPV4Receipt.size()]));
                                            C2SModuleError error = new C2SModuleError("Success(consumable)", C2SModuleError.Code.Success);
                                            handlerForCompletion.onComplete(outArgs, error);
                                        }
                                    }
                            );
                        } else {
                            // A null receipt list still counts as Success, but the handler
                            // receives null arguments and the message "ReceiptList(consumable) is
                            // null or empty".
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            outArgs.putData("receiptList", arrInappV4Receipt.toArray());
                                            C2SModuleError error = new C2SModuleError("ReceiptList(consumable) is null or empty", C2SModuleError.Code.Success);
                                            handlerForCompletion.onComplete(null, error);
                                        }
                                    }
                            );
                        }
                    } else{
                        // A failed restore maps its error through getInappV4Error and passes null
                        // arguments, so the echoed type is not delivered.
                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        outArgs.putData("receiptList", arrInappV4Receipt.toArray());
                                        InappV4ErrorCodeAndMsg errorMsg = getInappV4Error("consumable", resultAPI);

                                        C2SModuleError error = new C2SModuleError(errorMsg.inappV4ErrorMsg, errorMsg.inappV4ErrorCode);
                                        handlerForCompletion.onComplete(null, error);
                                    }
                                }
                        );
                    }
                }
            });
        } else if (argsType.equals("subscription")) {
            // Same flow as the consumable branch but calls restoreSubscription. Here the success
            // message is plain "Success", and the null-list message has no type label.
            final C2SModuleCompletionHandler handlerForCompletion = completionHandler;
            IAPV4.INSTANCE.restoreSubscription(new IAPV4.IAPV4RestoreListener() {
                @Override
                public void onIAPV4Restore(@NotNull ResultAPI resultAPI, @Nullable ArrayList<IAPV4.IAPV4Receipt> arrIAPV4Receipt) {
                    Logger.INSTANCE.d("[C2SModuleInappV4] InApp Restore, restoreSubscription onIAPV4Restore");

                    final ArrayList<C2SModuleArgument> arrInappV4Receipt = new ArrayList<>();
                    if(resultAPI.getErrorCode() == ResultAPI.Companion.getSUCCESS()){
                        if(arrIAPV4Receipt != null) {
                            for(int i=0;i<arrIAPV4Receipt.size();++i) {
                                try {
                                    C2SModuleArgument advReceipt = new C2SModuleArgument(arrIAPV4Receipt.get(i).toJSON());
                                    arrInappV4Receipt.add(advReceipt);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            outArgs.putData("receiptList", arrInappV4Receipt.toArray(new Object[arrIAPV4Receipt.size()]));
                                            C2SModuleError error = new C2SModuleError("Success", C2SModuleError.Code.Success);
                                            handlerForCompletion.onComplete(outArgs, error);
                                        }
                                    }
                            );
                        } else {
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            outArgs.putData("receiptList", arrInappV4Receipt.toArray());
                                            C2SModuleError error = new C2SModuleError("ReceiptList is null or empty", C2SModuleError.Code.Success);
                                            handlerForCompletion.onComplete(null, error);
                                        }
                                    }
                            );
                        }
                    } else{
                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        outArgs.putData("receiptList", arrInappV4Receipt.toArray());
                                        InappV4ErrorCodeAndMsg errorMsg = getInappV4Error("subscription", resultAPI);

                                        C2SModuleError error = new C2SModuleError(errorMsg.inappV4ErrorMsg, errorMsg.inappV4ErrorCode);
                                        handlerForCompletion.onComplete(null, error);
                                    }
                                }
                        );
                    }
                }
            });
        }

        return new C2SModuleError();
    }

    //----------------------------------------------------------------------------

    public static C2SModuleError Purchase(String paramsString) {
        // JSON-string entry for purchase; results go to the delegate under InappV4Purchase. Parse
        // errors are returned before the main overload's login check runs.
        C2SModuleArgument args = null;
        if (paramsString != null && paramsString.isEmpty() == false) {
            try {
                args = gson.fromJson(paramsString, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Purchase(args, null);
    }

    /**
     * Same parsing, with a caller handler that, when non-null, replaces the delegate.
     */
    public static C2SModuleError Purchase(String paramsString, C2SModuleCompletionHandler completionBlock) {
        C2SModuleArgument args = null;
        if (paramsString != null && paramsString.isEmpty() == false) {
            try {
                args = gson.fromJson(paramsString, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Purchase(args, completionBlock);
    }

    /**
     * Argument-object entry whose result is routed to the delegate.
     */
    public static C2SModuleError Purchase(C2SModuleArgument args) {
        return Purchase(args, null);
    }

    /**
     * Buys the product named by "pid". "pid" and "type" are required, "additionalInfo" defaults to
     * the empty string, and the type chooses purchase for "consumable" or
     * purchaseSubscriptionUpdate for "subscription". Results carry type, pid and the receipt as a
     * C2SModuleArgument, and the subscription path also carries oldMarketPid.
     */
    public static C2SModuleError Purchase(C2SModuleArgument args, final C2SModuleCompletionHandler completionBlock) {
        // The login check comes before any argument handling. With a null vid the call returns
        // NeedLogin synchronously, even when the arguments are also missing, and no handler call
        // follows.
        if (C2SModule.social.vid == null) {
            return new C2SModuleError("login first", C2SModuleError.Code.NeedLogin);
        }

        args = (args == null) ? new C2SModuleArgument() : args;
        final C2SModuleCompletionHandler handlerForCompletion = (completionBlock == null) ? new C2SModuleCompletionHandler() {
            @Override
            public void onComplete(C2SModuleArgument outArgs, C2SModuleError error) {
                delegate.C2SModuleResult(C2SModuleApi.InappV4Purchase, outArgs, error);
            }
        } : completionBlock;

        final C2SModuleArgument outArgs = new C2SModuleArgument();

        // "pid" is checked before "type", so a call missing both reports "Purchase pid is empty".
        final String marketPid = args.getString("pid");
        if (TextUtils.isEmpty(marketPid) == true) {
            return new C2SModuleError("Purchase pid is empty", C2SModuleError.Code.InvalidArg);
        }

        final String type = args.getString("type");
        if (TextUtils.isEmpty(type) == true) {
            return new C2SModuleError("Purchase type is empty", C2SModuleError.Code.InvalidArg);
        }

        // A missing or empty additionalInfo becomes "", so the SDK always receives a non-null
        // string here.
        String additionalInfo = args.getString("additionalInfo");
        if(TextUtils.isEmpty(additionalInfo) == true) additionalInfo = "";

        Logger.INSTANCE.d("[C2SModuleInappV4] InApp Purchase");

        if (type.equals("consumable")) {
            IAPV4.INSTANCE.purchase(marketPid, additionalInfo, new IAPV4.IAPV4PurchaseListener() {
                @Override
                public void onIAPV4Purchase(@NotNull ResultAPI resultAPI, @Nullable IAPV4.IAPV4Receipt iapv4Receipt) {
                    Logger.INSTANCE.d("[C2SModuleInappV4] InApp Purchase, onIAPV4Purchase");

                    if(resultAPI.getErrorCode() == ResultAPI.Companion.getSUCCESS()){
                        if(iapv4Receipt != null) {
                            C2SModuleArgument advReceipt = new C2SModuleArgument();
                            // If toJSON or the wrapping throws, the stack trace is printed and the
                            // empty argument created above is kept. The purchase is then still
                            // reported as Success, with an empty receipt.
                            try {
                                advReceipt = new C2SModuleArgument(iapv4Receipt.toJSON());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            final C2SModuleArgument receiptArgs = advReceipt;
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            outArgs.putData("type", type);
                                            outArgs.putData("pid", marketPid);
                                            outArgs.putData("receipt", receiptArgs);
                                            C2SModuleError error = new C2SModuleError("Success(consumable)", C2SModuleError.Code.Success);
                                            handlerForCompletion.onComplete(outArgs, error);
                                        }
                                    }
                            );
                        } else{
                            // Success with a null receipt: outArgs is filled with type, pid and an
                            // empty receipt, but the handler receives null arguments and the
                            // message "Receipt(consumable) is null or empty".
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            outArgs.putData("type", type);
                                            outArgs.putData("pid", marketPid);
                                            outArgs.putData("receipt", new C2SModuleArgument());
                                            C2SModuleError error = new C2SModuleError("Receipt(consumable) is null or empty", C2SModuleError.Code.Success);

                                            handlerForCompletion.onComplete(null, error);
                                        }
                                    }
                            );
                        }
                    } else{
                        // A failed consumable purchase maps its error through getInappV4Error and
                        // passes null arguments to the handler.
                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        outArgs.putData("type", type);
                                        outArgs.putData("pid", marketPid);
                                        outArgs.putData("receipt", new C2SModuleArgument());
                                        InappV4ErrorCodeAndMsg errorMsg = getInappV4Error("consumable", resultAPI);

                                        C2SModuleError error = new C2SModuleError(errorMsg.inappV4ErrorMsg, errorMsg.inappV4ErrorCode);
                                        handlerForCompletion.onComplete(null, error);
                                    }
                                }
                        );
                    }
                }
            });
        } else if (type.equals("subscription")) {
            // oldMarketPid is optional and is passed to purchaseSubscriptionUpdate as read,
            // possibly null or empty.
            String oldMarketPid = args.getString("oldMarketPid");
            
            IAPV4.INSTANCE.purchaseSubscriptionUpdate(marketPid, oldMarketPid, additionalInfo, new IAPV4.IAPV4PurchaseListener() {
                @Override
                public void onIAPV4Purchase(@NotNull ResultAPI resultAPI, @Nullable IAPV4.IAPV4Receipt iapv4Receipt) {
                    Logger.INSTANCE.d("[C2SModuleInappV4] InApp Purchase, purchaseSubscriptionUpdate onIAPV4Purchase");

                    if(resultAPI.getErrorCode() == ResultAPI.Companion.getSUCCESS()){
                        if(iapv4Receipt != null) {
                            C2SModuleArgument advReceipt = new C2SModuleArgument();
                            try{
                                advReceipt = new C2SModuleArgument(iapv4Receipt.toJSON());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            final C2SModuleArgument receiptArgs = advReceipt;

                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            outArgs.putData("type", type);
                                            outArgs.putData("pid", marketPid);
                                            // A null or empty oldMarketPid is reported as an empty
                                            // C2SModuleArgument instead of a string, so the key is
                                            // present in every subscription result.
                                            outArgs.putData("oldMarketPid", TextUtils.isEmpty(oldMarketPid) ? new C2SModuleArgument() : oldMarketPid);
                                            outArgs.putData("receipt", receiptArgs);
                                            C2SModuleError error = new C2SModuleError("Success(subscription)", C2SModuleError.Code.Success);
                                            handlerForCompletion.onComplete(outArgs, error);
                                        }
                                    }
                            );
                        } else {
                            // Unlike the consumable branch, a null subscription receipt still
                            // hands the filled outArgs to the handler, with Success and an empty
                            // receipt.
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            outArgs.putData("type", type);
                                            outArgs.putData("pid", marketPid);
                                            outArgs.putData("oldMarketPid", TextUtils.isEmpty(oldMarketPid) ? new C2SModuleArgument() : oldMarketPid);
                                            outArgs.putData("receipt", new C2SModuleArgument());
                                            C2SModuleError error = new C2SModuleError("Receipt(subscription) is null or empty", C2SModuleError.Code.Success);
                                            handlerForCompletion.onComplete(outArgs, error);
                                        }
                                    }
                            );
                        }
                    } else{
                        // A failed subscription purchase also passes outArgs, so the caller gets
                        // type, pid and oldMarketPid alongside the mapped error. The consumable
                        // branch passes null at this point.
                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        outArgs.putData("type", type);
                                        outArgs.putData("pid", marketPid);
                                        outArgs.putData("oldMarketPid", TextUtils.isEmpty(oldMarketPid) ? new C2SModuleArgument() : oldMarketPid);
                                        outArgs.putData("receipt", new C2SModuleArgument());
                                        InappV4ErrorCodeAndMsg errorMsg = getInappV4Error("subscription", resultAPI);

                                        C2SModuleError error = new C2SModuleError(errorMsg.inappV4ErrorMsg, errorMsg.inappV4ErrorCode);
                                        handlerForCompletion.onComplete(outArgs, error);
                                    }
                                }
                        );
                    }
                }
            });
        }

        return new C2SModuleError();
    }

    //----------------------------------------------------------------------------

    public static C2SModuleError TransactionFinish(String paramsString) {
        // JSON-string entry for finishing a transaction; results go to the delegate under
        // InappV4TransactionFinish.
        C2SModuleArgument args = null;
        if (paramsString != null && paramsString.isEmpty() == false) {
            try {
                args = gson.fromJson(paramsString, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return TransactionFinish(args, null);
    }

    /**
     * Same parsing, with a caller handler that, when non-null, replaces the delegate.
     */
    public static C2SModuleError TransactionFinish(String paramsString, C2SModuleCompletionHandler completionBlock) {
        C2SModuleArgument args = null;
        if (paramsString != null && paramsString.isEmpty() == false) {
            try {
                args = gson.fromJson(paramsString, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return TransactionFinish(args, completionBlock);
    }

    /**
     * Argument-object entry whose result is routed to the delegate.
     */
    public static C2SModuleError TransactionFinish(C2SModuleArgument args) {
        return TransactionFinish(args, null);
    }

    /**
     * Completes the transaction for "pid" through IAPV4.transactionFinish. An empty pid returns
     * InvalidArg synchronously. The listener puts the callback's marketPid under "pid", or "" when
     * it is empty. Both success and failure hand outArgs to the handler, so callers can tell which
     * transaction a result concerns.
     */
    public static C2SModuleError TransactionFinish(C2SModuleArgument args, final C2SModuleCompletionHandler completionBlock) {
        args = (args == null) ? new C2SModuleArgument() : args;
        final C2SModuleCompletionHandler completionHandler = (completionBlock == null) ? new C2SModuleCompletionHandler() {
            @Override
            public void onComplete(C2SModuleArgument outArgs, C2SModuleError error) {
                delegate.C2SModuleResult(C2SModuleApi.InappV4TransactionFinish, outArgs, error);
            }
        } : completionBlock;

        Logger.INSTANCE.d("[C2SModuleInappV4] InApp transactionFinish");

        final String pid = args.getString("pid");
        if (TextUtils.isEmpty(pid) == true) {
            return new C2SModuleError("TransactionFinish pid is empty", C2SModuleError.Code.InvalidArg);
        }

        boolean isPurchaseSuccess = args.getBoolean("isPurchaseSuccess");

        final C2SModuleArgument outArgs = new C2SModuleArgument();

        final C2SModuleCompletionHandler handlerForCompletion = completionHandler;
        IAPV4.INSTANCE.transactionFinish(pid, new IAPV4.IAPV4TransactionFinishListener() {
            @Override
            public void onIAPV4TransactionFinish(@NotNull ResultAPI resultAPI,  @NotNull String marketPid) {
                if(resultAPI.getErrorCode() == ResultAPI.Companion.getSUCCESS()){
                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if(!TextUtils.isEmpty(marketPid)) {
                                        outArgs.putData("pid", marketPid);
                                    } else {
                                        outArgs.putData("pid", "");
                                    }
                                    
                                    C2SModuleError error = new C2SModuleError("Success", C2SModuleError.Code.Success);
                                    handlerForCompletion.onComplete(outArgs, error);
                                }
                            }
                    );
                } else{
                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if(!TextUtils.isEmpty(marketPid)) {
                                        outArgs.putData("pid", marketPid);
                                    } else {
                                        outArgs.putData("pid", "");
                                    }
                                    InappV4ErrorCodeAndMsg errorMsg = getInappV4Error("transactionFinish", resultAPI);

                                    C2SModuleError error = new C2SModuleError(errorMsg.inappV4ErrorMsg, errorMsg.inappV4ErrorCode);
                                    handlerForCompletion.onComplete(outArgs, error);
                                }
                            }
                    );
                }
            }
        });

        return new C2SModuleError();
    }

    //----------------------------------------------------------------------------

    public static C2SModuleError RequestBalance(String paramsString) {
        // JSON-string entry for the balance query; results go to the delegate under
        // InappV4RequestBalance.
        C2SModuleArgument args = null;
        if (paramsString != null && paramsString.isEmpty() == false) {
            try {
                args = gson.fromJson(paramsString, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return RequestBalance(args, null);
    }

    /**
     * Same parsing, with a caller handler that, when non-null, replaces the delegate.
     */
    public static C2SModuleError RequestBalance(String paramsString, C2SModuleCompletionHandler completionBlock) {
        C2SModuleArgument args = null;
        if (paramsString != null && paramsString.isEmpty() == false) {
            try {
                args = gson.fromJson(paramsString, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return RequestBalance(args, completionBlock);
    }

    /**
     * Argument-object entry whose result is routed to the delegate.
     */
    public static C2SModuleError RequestBalance(C2SModuleArgument args) {
        return RequestBalance(args, null);
    }

    /**
     * Queries the balance with getBalanceInfo, reading no request arguments. The listener's int
     * balance is put under "balance" on both paths, and outArgs reaches the handler in both cases.
     * On failure the caller therefore still gets the value the SDK supplied, alongside the mapped
     * error.
     */
    public static C2SModuleError RequestBalance(C2SModuleArgument args, final C2SModuleCompletionHandler completionBlock) {
        args = (args == null) ? new C2SModuleArgument() : args;
        final C2SModuleCompletionHandler completionHandler = (completionBlock == null) ? new C2SModuleCompletionHandler() {
            @Override
            public void onComplete(C2SModuleArgument outArgs, C2SModuleError error) {
                delegate.C2SModuleResult(C2SModuleApi.InappV4RequestBalance, outArgs, error);
            }
        } : completionBlock;

        final C2SModuleArgument outArgs = new C2SModuleArgument();

        Logger.INSTANCE.d("[C2SModuleInappV4] InApp RequestBalance");

        final C2SModuleCompletionHandler handlerForCompletion = completionHandler;
        IAPV4.INSTANCE.getBalanceInfo(new IAPV4.IAPV4BalanceInfoListener() {
            @Override
            public void onIAPV4Balance(@NotNull ResultAPI resultAPI, final int balance) {
                Logger.INSTANCE.d("[C2SModuleInappV4] InApp RequestBalance, getBalanceInfo onIAPV4Balance");

                if (resultAPI.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // The int from the listener is stored unchanged; a balance of
                                    // 0 is reported as 0 with Success, not as an empty result.
                                    outArgs.putData("balance", balance);
                                    C2SModuleError error = new C2SModuleError("Success", C2SModuleError.Code.Success);
                                    handlerForCompletion.onComplete(outArgs, error);
                                }
                            }
                    );
                } else {
                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    outArgs.putData("balance", balance);
                                    InappV4ErrorCodeAndMsg errorMsg = getInappV4Error("requestBalance", resultAPI);

                                    C2SModuleError error = new C2SModuleError(errorMsg.inappV4ErrorMsg, errorMsg.inappV4ErrorCode);
                                handlerForCompletion.onComplete(outArgs, error);
                                }
                            }
                    );
                }
            }
        });

        return new C2SModuleError();
    }
    
    /**
     * JSON-string entry for the charge flow; results go to the delegate under
     * InappV4ChargeBalance.
     */
    public static C2SModuleError ChargeBalance(String paramsString) {
        C2SModuleArgument args = null;
        if (paramsString != null && paramsString.isEmpty() == false) {
            try {
                args = gson.fromJson(paramsString, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return ChargeBalance(args, null);
    }

    /**
     * Same parsing, with a caller handler that, when non-null, replaces the delegate.
     */
    public static C2SModuleError ChargeBalance(String paramsString, C2SModuleCompletionHandler completionBlock) {
        C2SModuleArgument args = null;
        if (paramsString != null && paramsString.isEmpty() == false) {
            try {
                args = gson.fromJson(paramsString, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return ChargeBalance(args, completionBlock);
    }

    /**
     * Argument-object entry whose result is routed to the delegate.
     */
    public static C2SModuleError ChargeBalance(C2SModuleArgument args) {
        return ChargeBalance(args, null);
    }

    /**
     * Opens the charge flow with showCharge from a runnable posted to the UI thread, then reports
     * the resulting balance under "balance". Both outcomes pass outArgs, with the balance, to the
     * handler.
     */
    public static C2SModuleError ChargeBalance(C2SModuleArgument args, final C2SModuleCompletionHandler completionBlock) {
        args = (args == null) ? new C2SModuleArgument() : args;
        final C2SModuleCompletionHandler completionHandler = (completionBlock == null) ? new C2SModuleCompletionHandler() {
            @Override
            public void onComplete(C2SModuleArgument outArgs, C2SModuleError error) {
                delegate.C2SModuleResult(C2SModuleApi.InappV4ChargeBalance, outArgs, error);
            }
        } : completionBlock;

        final C2SModuleArgument outArgs = new C2SModuleArgument();

        Logger.INSTANCE.d("[C2SModuleInappV4] InApp showCharge");

        final C2SModuleCompletionHandler handlerForCompletion = completionHandler;
        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IAPV4.INSTANCE.showCharge(new IAPV4.IAPV4BalanceInfoListener() {
                    @Override
                    public void onIAPV4Balance(@NotNull ResultAPI resultAPI, int balance) {
                        Logger.INSTANCE.d("[C2SModuleInappV4] InApp showCharge, onIAPV4Balance");

                        // Success here is decided by the detailed code equalling
                        // ResultAPI.Code.Success. Any other detailed code goes to getInappV4Error,
                        // which then classifies the result by its error category.
                        if (resultAPI.getCode() == ResultAPI.Code.Success) {
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            outArgs.putData("balance", balance);
                                            C2SModuleError error = new C2SModuleError("Success", C2SModuleError.Code.Success);
                                            handlerForCompletion.onComplete(outArgs, error);
                                        }
                                    }
                            );
                        } else {
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            outArgs.putData("balance", balance);
                                            InappV4ErrorCodeAndMsg errorMsg = getInappV4Error("chargeBalance", resultAPI);

                                            C2SModuleError error = new C2SModuleError(errorMsg.inappV4ErrorMsg, errorMsg.inappV4ErrorCode);
                                            handlerForCompletion.onComplete(outArgs, error);
                                        }
                                    }
                            );
                        }
                    }
                });
            }
        });

        return new C2SModuleError();
    }

    //---------------------------------------------------------------------------------------------------

    public static C2SModuleError GetSelectedMarket(String paramsString) {
        // JSON-string entry for reading the selected market; results go to the delegate under
        // InappV4GetSelectedMarket.
        C2SModuleArgument args = null;
        if (paramsString != null && paramsString.isEmpty() == false) {
            try {
                args = gson.fromJson(paramsString, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return GetSelectedMarket(args, null);
    }

    /**
     * Same parsing, with a caller handler that, when non-null, replaces the delegate.
     */
    public static C2SModuleError GetSelectedMarket(String paramsString, C2SModuleCompletionHandler completionBlock) {
        C2SModuleArgument args = null;
        if (paramsString != null && paramsString.isEmpty() == false) {
            try {
                args = gson.fromJson(paramsString, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return GetSelectedMarket(args, completionBlock);
    }

    /**
     * Argument-object entry whose result is routed to the delegate.
     */
    public static C2SModuleError GetSelectedMarket(C2SModuleArgument args) {
        return GetSelectedMarket(args, null);
    }

    /**
     * Reads the selected market synchronously with getSelectedMarket, but still posts the handler
     * call to the UI thread. A non-null type is reported as its market name under "selectedMarket"
     * with Success. A null type reports "" with a FailOperation error.
     */
    public static C2SModuleError GetSelectedMarket(C2SModuleArgument args, C2SModuleCompletionHandler completionBlock) {
        args = (args == null) ? new C2SModuleArgument() : args;
        C2SModuleCompletionHandler completionHandler = (completionBlock == null) ? new C2SModuleCompletionHandler() {
            @Override
            public void onComplete(C2SModuleArgument outArgs, C2SModuleError error) {
                delegate.C2SModuleResult(C2SModuleApi.InappV4GetSelectedMarket, outArgs, error);
            }
        } : completionBlock;

        final C2SModuleArgument outArgs = new C2SModuleArgument();

        Logger.INSTANCE.d("[C2SModuleInappV4] InApp showCharge");

        IAPV4.IAPV4Type iapv4Type = null;
        // Any exception from getSelectedMarket is printed and leaves iapv4Type null, which sends
        // the call down the failure branch.
        try {
            iapv4Type = IAPV4.INSTANCE.getSelectedMarket();
        } catch (Exception e){
            e.printStackTrace();
        }
        
        String outputMarketName = "";
        // A type with an unlisted value still counts as success: a value of 8 yields
        // selectedMarket "" with Success, a payload that differs from the failure case only in its
        // error.
        if(iapv4Type!=null) {
            outputMarketName = getIAPV4TypeMarketName(iapv4Type.getValue());
            
            final C2SModuleCompletionHandler handlerForCompletion = completionHandler;
            final String finalOutputMarketName = outputMarketName;
            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // finalOutputMarketName exists because the runnable may capture only
                            // effectively final locals, and outputMarketName is assigned twice.
                            outArgs.putData("selectedMarket", finalOutputMarketName);
                            C2SModuleError error = new C2SModuleError("Success", C2SModuleError.Code.Success);
                            handlerForCompletion.onComplete(outArgs, error);
                        }
                    }
            );
        } else{
            final C2SModuleCompletionHandler handlerForCompletion = completionHandler;
            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            outArgs.putData("selectedMarket", "");
                            // With no SDK result to map, a ResultAPI is built with the
                            // RESPONSE_FAIL category and the IAPV4ResponseError detailed code.
                            // getInappV4Error then returns FailOperation with "response fail("
                            // followed by that code's value.
                            InappV4ErrorCodeAndMsg errorMsg = getInappV4Error("getSelectedMarket",
                                    new ResultAPI(ResultAPI.Companion.getRESPONSE_FAIL(), ResultAPI.Code.IAPV4ResponseError, "invalid market"));

                            C2SModuleError error = new C2SModuleError(errorMsg.inappV4ErrorMsg, errorMsg.inappV4ErrorCode);
                            handlerForCompletion.onComplete(outArgs, error);
                        }
                    }
            );
        }

        return new C2SModuleError();
    }

    //---------------------------------------------------------------------------------------------------

    public static C2SModuleError MarketConnect(String paramsString) {
        // JSON-string entry for connecting to the market; results go to the delegate under
        // InappV4MarketConnect.
        C2SModuleArgument args = null;
        if (paramsString != null && paramsString.isEmpty() == false) {
            try {
                args = gson.fromJson(paramsString, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return MarketConnect(args, null);
    }

    /**
     * Same parsing, with a caller handler that, when non-null, replaces the delegate.
     */
    public static C2SModuleError MarketConnect(String paramsString, C2SModuleCompletionHandler completionBlock) {
        C2SModuleArgument args = null;
        if (paramsString != null && paramsString.isEmpty() == false) {
            try {
                args = gson.fromJson(paramsString, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return MarketConnect(args, completionBlock);
    }

    /**
     * Argument-object entry whose result is routed to the delegate.
     */
    public static C2SModuleError MarketConnect(C2SModuleArgument args) {
        return MarketConnect(args, null);
    }

    /**
     * Resolves the handler and hands off to inappV4MarketConnect, the routine initialize also
     * uses. Both report the same marketList payloads and differ only in the C2SModuleApi tag of
     * the default handler.
     */
    public static C2SModuleError MarketConnect(C2SModuleArgument args, C2SModuleCompletionHandler completionBlock) {
        args = (args == null) ? new C2SModuleArgument() : args;
        C2SModuleCompletionHandler completionHandler = (completionBlock == null) ? new C2SModuleCompletionHandler() {
            @Override
            public void onComplete(C2SModuleArgument outArgs, C2SModuleError error) {
                delegate.C2SModuleResult(C2SModuleApi.InappV4MarketConnect, outArgs, error);
            }
        } : completionBlock;

        inappV4MarketConnect(completionHandler);

        return new C2SModuleError();
    }

    //---------------------------------------------------------------------------------------------------

    public C2SModuleError initialize(C2SModuleArgument args) {
        // Results go to the delegate under InappV4Initialize, with no way to pass a caller
        // handler. The payment settings are applied synchronously before marketConnect is called,
        // and the empty error returned does not reflect the connect result.
        args = (args == null) ? new C2SModuleArgument() : args;

        C2SModuleCompletionHandler completionHandler = new C2SModuleCompletionHandler() {
            @Override
            public void onComplete(C2SModuleArgument outArgs, C2SModuleError error) {
                delegate.C2SModuleResult(C2SModuleApi.InappV4Initialize, outArgs, error);
            }
        };
        // WeChat app id and payment key are taken from string resources and set only when present.
        setWechatPay();
        inappV4MarketConnect(completionHandler);
        return new C2SModuleError();
    }

    /**
     * Calls marketConnect and converts each returned IAPV4Type to a name with
     * getIAPV4TypeMarketName. Success with a list reports outArgs with marketList; success with a
     * null list reports Success with null arguments. Failure maps the error, labelled "initialize
     * iapv4", also with null arguments. completionBlock is called on every path without a check,
     * so it must be non-null; both callers pass one.
     */
    private static void inappV4MarketConnect(final C2SModuleCompletionHandler completionBlock){
        Logger.INSTANCE.d("[C2SModuleInappV4] InApp marketConnect");

        final C2SModuleArgument outArgs = new C2SModuleArgument();
        IAPV4.INSTANCE.marketConnect(new IAPV4.IAPV4MarketInfoListener() {
            @Override
            public void onIAPV4MarketInfo(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Type> marketList){
                Logger.INSTANCE.d("[C2SModuleInappV4] InApp marketConnect, onIAPV4MarketInfo");
                final ArrayList<String> arrMarketList = new ArrayList<>();
                if(resultAPI.getErrorCode() == ResultAPI.Companion.getSUCCESS()){
                    if(marketList != null) {
                        for(int i=0;i<marketList.size();++i){
                            arrMarketList.add(getIAPV4TypeMarketName(marketList.get(i).getValue()));
                        }

                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // The names keep the SDK's order; three market types
                                        // returned by the connect produce three names under
                                        // marketList.
                                        outArgs.putData("marketList", arrMarketList.toArray(new Object[marketList.size()]));
                                        C2SModuleError error = new C2SModuleError("Success", C2SModuleError.Code.Success);
                                        completionBlock.onComplete(outArgs, error);
                                    }
                                }
                        );
                    } else{
                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // A successful connect with a null list reports Success
                                        // with the message "MarketList is null or empty" and null
                                        // arguments, matching the SelectMarket behaviour.
                                        outArgs.putData("marketList", arrMarketList.toArray());
                                        C2SModuleError error = new C2SModuleError("MarketList is null or empty", C2SModuleError.Code.Success);
                                        completionBlock.onComplete(null, error);
                                    }
                                }
                        );
                    }
                }else{
                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    outArgs.putData("marketList", arrMarketList.toArray());
                                    InappV4ErrorCodeAndMsg errorMsg = getInappV4Error("initialize iapv4", resultAPI);

                                    C2SModuleError error = new C2SModuleError(errorMsg.inappV4ErrorMsg, errorMsg.inappV4ErrorCode);
                                    completionBlock.onComplete(null, error);
                                }
                            }
                    );
                }
            }
        });
    }

    /**
     * Registers a lifecycle listener whose only active hook is onProcessUri; initialize, setup,
     * sign-in, sign-out and reset events are ignored. When the URI equals the update URI, the
     * handler runs on the UI thread with outArgs holding api "iapupdated" and a null error, so
     * handlers must accept a null error. completionBlock is invoked without a null check, and the
     * empty error returns immediately.
     */
    public static C2SModuleError setIAPV4LifecycleListener(final C2SModuleCompletionHandler completionBlock){
        C2SModuleError error = new C2SModuleError();

        HiveLifecycle.INSTANCE.registerHiveLifecycleListeners(new HiveLifecycle.HiveLifecycleListener() {
            @Override
            public void onInitializeFinished() {

            }

            @Override
            public void onSetupFinished() {

            }

            @Override
            public void onSignIn(@NotNull HiveLifecycle.HiveAccount account) {
            }

            @Override
            public void onSignOut() {

            }

            @Override
            public void onReset() {

            }

            @Override
            public void onProcessUri(@NotNull String uri) {
                if(uri.equals(IAPV4_LIFE_CYCLE_ON_PROCESS_URI_SCHEME_IAP_UPDATED)){
                    final C2SModuleArgument outArgs = new C2SModuleArgument();
                    // The payload identifies the event only by api "iapupdated"; no product,
                    // receipt or market details are attached.
                    outArgs.putData("api", "iapupdated");

                    final C2SModuleCompletionHandler handlerForCompletion = completionBlock;
                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    handlerForCompletion.onComplete(outArgs, null);
                                }
                            }
                    );
                }
            }
        });
                
        return error;
    }

    //---------------------------------------------------------------------------------------------------

    private void setWechatPay() {
        // Both values are looked up through HiveActivity's most recent activity. When that
        // activity is null, each getter returns null and the matching setter only logs that the
        // value is empty.
        Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatPay");
        setWechatAppId(getWechatAppId(HiveActivity.INSTANCE.getRecentActivity()));
        setWechatPaymentKey(getWechatPaymentKey(HiveActivity.INSTANCE.getRecentActivity()));
    }

    /**
     * Passes the app id to IAPV4 only when it is non-empty. The id itself is written to the debug
     * log, whereas the payment-key setter logs only that a key was set.
     */
    private void setWechatAppId(String wechatAppId){
        Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatAppId");
        if(!TextUtils.isEmpty(wechatAppId)) {
            Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatAppId, setWechatAppId : " + wechatAppId);
            IAPV4.INSTANCE.setWechatAppId(wechatAppId);
        } else{
            Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatAppId, setWechatAppId is empty ");
        }
    }

    /**
     * Forwards the payment key only when it is non-empty, and keeps the key out of the log.
     */
    private void setWechatPaymentKey(String wechatKey){
        Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatPaymentKey");
        if(!TextUtils.isEmpty(wechatKey)){
            Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatPaymentKey, wechatPaymentKey is set");
            IAPV4.INSTANCE.setWechatPaymentKey(wechatKey);
        } else{
            Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatPaymentKey, wechatPaymentKey is empty ");
        }
    }

    /**
     * Looks up the string resource "wechat_appid" by name in the application's package.
     * getIdentifier returns 0 when no such resource exists, and getString(0) then throws
     * Resources.NotFoundException, which is caught, logged and turned into null. A null activity
     * also yields null.
     */
    private String getWechatAppId(Activity activity){
        try {
            if (activity != null) {
                return activity.getApplicationContext().getString(activity.getApplicationContext().getResources().getIdentifier("wechat_appid", "string", activity.getApplicationContext().getPackageName()));
            }
            return null;
        } catch (Exception e) {
            Logger.INSTANCE.d("[IAPV4 InAppV4Util] getWechatAppId exception");
        }

        return null;
    }
    
    /**
     * Same lookup for the "wechat_key" string resource. A missing resource or a null activity
     * gives null, which setWechatPaymentKey treats as empty.
     */
    private String getWechatPaymentKey(Activity activity){
        try {
            if (activity != null) {
                return activity.getApplicationContext().getString(activity.getApplicationContext().getResources().getIdentifier("wechat_key", "string", activity.getApplicationContext().getPackageName()));
            }
            return null;
        } catch (Exception e) {
            Logger.INSTANCE.d("[IAPV4 InAppV4Util] getWechatPaymentKey exception");
        }

        return null;
    }

    //---------------------------------------------------------------------------------------------------

    @Override
    public void onStartInternal() {
    }

    /**
     * These overrides are empty, so activity lifecycle changes, new intents, activity results,
     * focus changes and permission results cause no work here. Results come from the listeners
     * passed with each request.
     */
    @Override
    public void onStopInternal() {
    }

    @Override
    public void onResumeInternal() {
    }

    @Override
    public void onPauseInternal() {
    }

    @Override
    public void onRestartInternal() {
    }

    @Override
    public void onDestroyInternal() {
    }

    @Override
    public void onNewIntentInternal(Intent intent) {
    }

    @Override
    public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onWindowFocusChangedInternal(boolean hasFocus) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
