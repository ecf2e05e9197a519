/*
 * Connects the IAPV4 layer to the Lebi store through a LebiStoreHelper and reports outcomes
 * through IAPV4Impl callbacks. marketConnect creates the helper and caches the product list, so it
 * must run before purchase, getBalanceInfo or showCharge, which all dereference mHelper. A
 * purchase checks the account and the balance, opens a charge web view when the balance is short,
 * then buys through the helper. Each successful purchase is recorded in the shared
 * IAPV4Impl.TransactionInfo list, where restore replays it until transactionFinish or
 * transactionMultiFinish removes it. The isPurchasing flag is shared by purchase, restore and the
 * finish methods, so each of these flows blocks the others until the flag is cleared.
 */
package com.galvivo.impl.iapv4.lebi;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.Configuration;
import com.galvivo.IAPV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.base.Resource;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.IAPV4Impl;
import com.galvivo.impl.iap.IAPWebViewDialog;
import com.galvivo.impl.iap.lebi.LebiStoreBalance;
import com.galvivo.impl.iap.lebi.LebiStoreChargeDialog;
import com.galvivo.impl.iap.lebi.LebiStoreHelper;
import com.galvivo.impl.iap.lebi.LebiStoreItemList;
import com.galvivo.impl.iap.lebi.LebiStoreProduct;
import com.galvivo.impl.iap.lebi.LebiStorePurchaseInfo;
import com.galvivo.impl.iapv4.BaseMarketAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Singleton adapter. The context, market and isInitialized fields it assigns are inherited from
 * BaseMarketAPI rather than declared here.
 */
public class LebiStore extends BaseMarketAPI {

    /**
     * Created on the first getInstance call; later calls return this same object and ignore their
     * arguments.
     */
    private static LebiStore mLebiStore = null;

    /**
     * Assigned only in marketConnect, and each marketConnect call replaces it with a fresh helper.
     */
    LebiStoreHelper mHelper = null;
    /**
     * Set when a purchase passes its account check and when restore finds Lebi transactions.
     * Cleared by finishPurchaseTransaction, finishRestoreTransaction, the charge-dialog cancel
     * path, the invalid-product path, both finish methods and onDestroy.
     */
    boolean isPurchasing = false;
    /**
     * Product list from the last successful initialization; stays null until then and keeps its
     * old value when a later initialization fails.
     */
    LebiStoreProduct[] lebiStoreProducts;

    /**
     * Private so that instances come only from getInstance.
     */
    private  LebiStore(Context context, IAPV4Impl.IAPV4Market market){
        Logger.v("[HiveIAP] create LebiStore");
        this.context = context;
        this.market = market;
    }

    /**
     * The context and market take effect only on the call that creates the instance.
     */
    public static LebiStore getInstance(Context context, IAPV4Impl.IAPV4Market market) {
        Logger.v("[HiveIAP] LebiStore getInstance");
        if (mLebiStore == null) {
            mLebiStore = new LebiStore(context, market);
        }

        return mLebiStore;
    }

    /**
     * 마켓과 통신하여 초기화를 수행하고 성공 여부를 알려주는 API
     * @param listener 성공 여부를 알려줄 리스너 호출
     */
    @Override
    public void marketConnect(final IAPV4.IAPV4MarketInfoListener listener) {
        Logger.v("[HiveIAP] LebiStore marketConnect");
        // Used to post the listener call to the main thread, whatever thread the helper calls back
        // on.
        final Handler handler = new Handler(Looper.getMainLooper());

        mHelper = new LebiStoreHelper(context);

        // Holds only HIVE_LEBI and is handed to the listener on the failure and success paths
        // alike.
        final List<IAPV4.IAPV4Type> iapTypeList = new ArrayList<>();
        iapTypeList.add(IAPV4.IAPV4Type.HIVE_LEBI);
        // Without market data the call fails at once with -5, and the listener runs on the calling
        // thread rather than being posted.
        if (market == null) {
            Logger.e("[HiveIAP] LebiStore market data is nothing.");
            isInitialized = false;
            listener.onIAPV4MarketInfo(new ResultAPI(-5, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] LebiStore market data is nothing."), iapTypeList);
            return;
        } else {
            // The market's pids are only logged here; initialization does not filter products by
            // them.
            for (String pid : market.marketPidList) {
                Logger.i("[HiveIAP] LebiStore pid : " + pid);
            }

            mHelper.initialize(new LebiStoreHelper.OnLebiStoreInitializeListener() {
                @Override
                public void onLebiStoreInitializeListener(final ResultAPI result, LebiStoreItemList itemList) {
                    Logger.i("[HiveIAP] LebiStore onLebiStoreInitializeListener: " + result + ", itemList: " + itemList);

                    // Rewrites the result's code and message in place before the failure check, so
                    // the listener sees the IAPV4 code.
                    lebiIAPV4ErrorCodeConvert(result);
                    if (result.isFailure()) {
                        Logger.w("[HiveIAP] LebiStore initialize failed");
                        isInitialized = false;
                    } else {
                        Logger.i("[HiveIAP] LebiStore initialize success");
                        // Products are replaced only on success, which keeps any earlier list when
                        // initialization fails.
                        lebiStoreProducts = itemList.getLebiStoreProductList();
                        isInitialized = true;
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onIAPV4MarketInfo(result, iapTypeList);
                        }
                    });
                }
            });
        }
    }

    /**
     * 상품 정보를 요청하는 API
     * @param listener 함수를 호출한 측에서 정의한 상품 정보를 받는 리스너
     */
    @Override
    public void getProductInfo(IAPV4.IAPV4ProductInfoListener listener) {
        Logger.v("[HiveIAP] LebiStore shopInfo");
        // Delegates to the base class with the cached array, which is null until marketConnect has
        // succeeded.
        internalProductInfo("LebiStore", lebiStoreProducts, listener);
    }

    /**
     * SDK 사용자가 요청한 상품을 구매 요청하는 API
     * @param marketPid 결제 요청할 상품의 마켓 식별자
     * @param additionalInfo 사용자 추가 정보
     * @param listener Market에 결제 요청한 결과(IAPV4PurchaseListener 참조)
     */
    @Override
    public synchronized void purchase(final String marketPid, final String additionalInfo, final IAPV4.IAPV4PurchaseListener listener) {
        Logger.v("[HiveIAP] LebiStore purchase");

        // Posts the purchase-finish callbacks of both purchase branches to the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        // The synchronized modifier guards only this synchronous part, and the flag blocks a
        // second purchase for the whole asynchronous flow. A rejected call finishes with -3 and no
        // receipt.
        if (isPurchasing) {
            Logger.e("[HiveIAP] LebiStore purchase error: now Purchasing!");
            IAPV4Impl.getInstance().onPurchaseFinish(new ResultAPI(-3,
                            ResultAPI.Code.IAPV4InProgressPurchasing,
                            "[HiveIAP] LebiStore purchase error: now Purchasing!"),
                            null, listener);
            return;
        }

        // The purchase needs a HIVE uid from the current AuthV4 account; with no account the uid
        // stays empty.
        String uid = "";
        AuthV4Impl.AccountV4 accountV4 = AuthV4Impl.getAccountV4();
        if (accountV4 != null) {
            uid = accountV4.uid;
        }

        // Without a uid an error dialog is shown and the listener is called only when the user
        // clicks it. isPurchasing is not set on this path.
        if (TextUtils.isEmpty(uid)) {
            Logger.e("[HiveIAP] LebiStore purchase error: Need to sync to HIVE!");

            LebiStorePurchaseErrorDialog lebiPurchaseErrorPopup = new LebiStorePurchaseErrorDialog(context, new LebiStorePurchaseErrorDialog.OnClickListener() {
                @Override
                public void onClick() {
                    IAPV4Impl.getInstance().onPurchaseFinish(new ResultAPI(ResultAPI.Code.IAPV4NeedsHiveSyncing, ""), null, listener);
                }
            });
            lebiPurchaseErrorPopup.show();
            return;
        }

        // Set before the asynchronous balance query, so restore and further purchases are rejected
        // while the query is pending.
        isPurchasing = true;

        // The balance query's own result is not inspected. On failure getBalanceInfo reports a
        // balance of 0, so any product with a positive price leads to the charge dialog.
        getBalanceInfo(new IAPV4.IAPV4BalanceInfoListener() {
            @Override
            public void onIAPV4Balance(ResultAPI result, final int balance) {
                double productPrice = 0.00;

                // Looks the pid up in the product info held by the base class; null means the pid
                // is unknown or no products are loaded.
                IAPV4.IAPV4Product product = getProductInfo(marketPid);
                if (product != null) {
                    productPrice = product.price;
                }

                Logger.i("[HiveIAP] LebiStore purchase marketPid: " + marketPid);

                // An empty pid or unknown product ends the purchase with -1 and clears the flag,
                // so a new purchase can start.
                if (TextUtils.isEmpty(marketPid) || product == null) {
                    Logger.w("[HiveIAP] LebiStore purchase error: need product info for market pid: " + marketPid);
                    IAPV4Impl.getInstance().onPurchaseFinish(new ResultAPI(-1,
                                    ResultAPI.Code.IAPV4EmptyParamMarketPID,
                                    "[HiveIAP] LebiStore purchase error: need product info for market pid"),
                                    null, listener);
                    isPurchasing = false;
                    return;
                }

                Logger.i("[HiveIAP] LebiStore purchase - productPrice : " + productPrice + ", balance : " + balance);

                // Compares the double price with the int balance. Price 6.0 with balance 5 opens
                // the charge dialog, while price 5.0 with balance 5 buys directly.
                if (productPrice > balance) {
                    LebiStoreChargeDialog lebiChargePopup = new LebiStoreChargeDialog(context, balance, new LebiStoreChargeDialog.LebiChargeListener() {
                        @Override
                        public void onCharge() {

                            // After the charge web view closes, the balance is queried again, but
                            // the purchase proceeds without comparing the new balance to the
                            // price.
                            showCharge(new IAPV4.IAPV4BalanceInfoListener() {
                                @Override
                                public void onIAPV4Balance(ResultAPI result, int balance) {
                                    // The same pid is passed as both the pid and the market pid
                                    // arguments.
                                    mHelper.purchase(marketPid, marketPid, additionalInfo, new LebiStoreHelper.OnLebiStorePurchaseListener() {
                                        @Override
                                        public void onLebiStorePurchaseListener(final ResultAPI result, String pid, final String marketPid, final String additionalInfo, final LebiStorePurchaseInfo purchaseInfo) {

                                            lebiIAPV4ErrorCodeConvert(result);

                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (result.isSuccess()) {
                                                        // On success the purchase is stored in the shared
                                                        // transaction list, with the store's original JSON
                                                        // as the receipt. restore and transactionFinish find
                                                        // it there by market id and pid.
                                                        IAPV4Impl.TransactionInfo.Transaction tr = new IAPV4Impl.TransactionInfo.Transaction();
                                                        tr.marketId = IAPV4.IAPV4Type.HIVE_LEBI.getValue();
                                                        tr.marketPid = marketPid;
                                                        tr.serverId = ConfigurationImpl.getInstance().getServerId();
                                                        tr.additionalInfo = additionalInfo;
                                                        tr.purchaseVid = String.valueOf(purchaseInfo.getVid());
                                                        tr.receipt = purchaseInfo.getOriginalJson();
                                                        IAPV4Impl.TransactionInfo.add(tr);
                                                    }
                                                    // Runs for success and failure alike; the stored
                                                    // transaction stays in the list until a finish
                                                    // method removes it.
                                                    finishPurchaseTransaction(result, marketPid, additionalInfo, purchaseInfo, listener);
                                                }
                                            });

                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onCancel() {
                            Logger.w("[HiveIAP] LebiStore purchase error: lebi charge popup user canceled.");
                            IAPV4Impl.getInstance().onPurchaseFinish(new ResultAPI(-6,
                                    ResultAPI.Code.IAPV4LebiCancel,
                                    "[HiveIAP] LebiStore purchase error: lebi charge popup user canceled."),
                                    null, listener);
                            isPurchasing = false;
                        }
                    });

                    // A local handler that shadows the outer one; it only shows the dialog on the
                    // main thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            lebiChargePopup.show();
                        }
                    });

                } else {
                    // With enough balance the purchase goes straight to the helper and follows the
                    // same success and finish steps as the charge branch.
                    mHelper.purchase(marketPid, marketPid, additionalInfo, new LebiStoreHelper.OnLebiStorePurchaseListener() {
                        @Override
                        public void onLebiStorePurchaseListener(final ResultAPI result, String pid, final String marketPid, final String additionalInfo, final LebiStorePurchaseInfo purchaseInfo) {

                            lebiIAPV4ErrorCodeConvert(result);

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (result.isSuccess()) {
                                        IAPV4Impl.TransactionInfo.Transaction tr = new IAPV4Impl.TransactionInfo.Transaction();
                                        tr.marketId = IAPV4.IAPV4Type.HIVE_LEBI.getValue();
                                        tr.marketPid = marketPid;
                                        tr.serverId = ConfigurationImpl.getInstance().getServerId();
                                        tr.additionalInfo = additionalInfo;
                                        tr.purchaseVid = String.valueOf(purchaseInfo.getVid());
                                        tr.receipt = purchaseInfo.getOriginalJson();
                                        IAPV4Impl.TransactionInfo.add(tr);
                                    }

                                    finishPurchaseTransaction(result, marketPid, additionalInfo, purchaseInfo, listener);
                                }
                            });

                        }
                    });
                }
            }
        });

    }

    /**
     * 복원 가능한 내역이 있을 경우 복원된 항목을 리스너로 전달하는 API
     * @param listener 복원 요청한 결과(IAPV4RestoreListener 참조)
     */
    @Override
    public void restore(IAPV4.IAPV4RestoreListener listener) {
        Logger.v("[HiveIAP] LebiStore restore");

        // A restore during a purchase is rejected with -3 and no receipts.
        if (isPurchasing) {
            Logger.e("[HiveIAP] LebiStore restore error: now Purchasing!");
            IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(-3,
                            ResultAPI.Code.IAPV4InProgressPurchasing,
                            "[HiveIAP] LebiStore restore error: now Purchasing!"),
                    null, listener);
            return;
        }

        // The flag doubles as a found marker: it becomes true if any stored transaction belongs to
        // HIVE_LEBI, and finishRestoreTransaction clears it.
        List<IAPV4Impl.TransactionInfo.Transaction> trList = IAPV4Impl.TransactionInfo.get();
        for(IAPV4Impl.TransactionInfo.Transaction tr : trList) {
            if (tr.marketId == IAPV4.IAPV4Type.HIVE_LEBI.getValue()) {
                isPurchasing = true;
            }
        }

        // With no Lebi transactions stored, restore reports code 10 (nothing to restore) and the
        // flag stays false.
        if(isPurchasing) {
            finishRestoreTransaction(listener);
        } else {
            Logger.i("[HiveIAP] LebiStore restore transaction is nothing");
            IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(10,
                            ResultAPI.Code.IAPV4NothingToRestore,
                            "[HiveIAP] LebiStore restore HIVEIAP_RESTORE_NOT_OWNED"),
                    null, listener);
        }
    }

    /**
     * 지연 소비 상품을 소비 상태 업데이트 하는 API
     *
     * @param marketPid 지연 소비 상품의 식별자
     * @param listener IAPV4TransactionFinishListener 기반 리스너
     */
    @Override
    public void transactionFinish(String marketPid, IAPV4.IAPV4TransactionFinishListener listener) {
        Logger.v("[HiveIAP] LebiStore transactionFinish : " + marketPid);

        ResultAPI ret;
        IAPV4.IAPV4ReceiptLebi receiptLebi = null;

        // Looks up the stored transaction by the HIVE_LEBI market id and the given pid.
        IAPV4Impl.TransactionInfo.Transaction tr = IAPV4Impl.TransactionInfo.get(IAPV4.IAPV4Type.HIVE_LEBI.getValue(), marketPid);
        if (tr != null) {
            LebiStorePurchaseInfo purchaseInfo = null;
            try {
                // Parses the stored receipt JSON. A parse exception leaves purchaseInfo null,
                // which yields the -8 failure below.
                purchaseInfo = new LebiStorePurchaseInfo(tr.receipt);
            } catch (Exception e) {
                Logger.w("[HiveIAP] LebiStore invalid transaction data: " + e.toString());
            }

            if (purchaseInfo == null) {
                Logger.w("[HiveIAP] LebiStore invalid transaction data");
                ret = new ResultAPI(-8,
                        ResultAPI.Code.IAPV4LebiFinishFail,
                        "[HiveIAP] LebiStore invalid response data");
            } else {
                Logger.d("[HiveIAP] LebiStore transaction consume : " + tr);
                ret = new ResultAPI();
                receiptLebi = new IAPV4.IAPV4ReceiptLebi(getProductInfo(tr.marketPid), tr.additionalInfo, purchaseInfo);
            }

            // The transaction is removed whether or not its receipt parsed, so an unreadable
            // receipt is not offered to restore again.
            IAPV4Impl.TransactionInfo.remove(tr);
        } else {
            Logger.w("[HiveIAP] LebiStore transactionFinish consume - not owned purchase item : " + marketPid);
            ret = new ResultAPI(-8,
                    ResultAPI.Code.IAPV4LebiFinishFail,
                    "[HiveIAP] LebiStore transactionFinish - not owned purchase item : " + marketPid);
        }
        // Cleared whether or not a transaction was found, which also releases a flag left set by
        // restore.
        isPurchasing = false;

        // receiptLebi is null on every failure path; only a parsed receipt produces a receipt
        // object.
        IAPV4Impl.getInstance().onTransactionFinish(ret, marketPid, receiptLebi, listener);
    }

    /**
     * 복수 지연 소비 상품을 소비 상태 업데이트 하는 API
     * @param marketPidList 복수 지연 소비 상품의 식별자 리스트
     * @param listener IAPV4TransactionMultiFinishListener를 기반으로 작성된 지연 소비 복수 처리 완료 리스너
     */
    @Override
    public void transactionMultiFinish(List<String> marketPidList, IAPV4.IAPV4TransactionMultiFinishListener listener) {
        Logger.v("[HiveIAP] LebiStore transactionMultiFinish");

        List<ResultAPI> retList = new ArrayList<ResultAPI>();
        List<IAPV4.IAPV4Receipt> purchaseInfoList = new ArrayList<IAPV4.IAPV4Receipt>();

        // Each pid goes through the same lookup, parse and remove steps as transactionFinish. The
        // result and receipt lists stay index-aligned with marketPidList, with a null receipt for
        // each failed entry, and an empty input yields two empty lists.
        for(String marketPid : marketPidList) {
            Logger.v("[HiveIAP] LebiStore transactionMultiFinish : " + marketPid);
            ResultAPI ret;
            IAPV4.IAPV4ReceiptLebi receiptLebi = null;

            IAPV4Impl.TransactionInfo.Transaction tr = IAPV4Impl.TransactionInfo.get(IAPV4.IAPV4Type.HIVE_LEBI.getValue(), marketPid);
            if (tr != null) {
                LebiStorePurchaseInfo purchaseInfo = null;

                try {
                    purchaseInfo = new LebiStorePurchaseInfo(tr.receipt);
                } catch (Exception e) {
                    Logger.w("[HiveIAP] LebiStore invalid transaction data: " + e.toString());
                }

                if (purchaseInfo == null) {
                    Logger.w("[HiveIAP] LebiStore invalid transaction data");
                    ret = new ResultAPI(-8,
                            ResultAPI.Code.IAPV4LebiFinishFail,
                            "[HiveIAP] LebiStore invalid response data");
                } else {
                    Logger.d("[HiveIAP] LebiStore transaction consume : " + tr);
                    ret = new ResultAPI();
                    receiptLebi = new IAPV4.IAPV4ReceiptLebi(getProductInfo(tr.marketPid), tr.additionalInfo, purchaseInfo);
                }

                IAPV4Impl.TransactionInfo.remove(tr);
            } else {
                Logger.w("[HiveIAP] LebiStore transactionFinish consume - not owned purchase item : " + marketPid);
                ret = new ResultAPI(-8,
                        ResultAPI.Code.IAPV4LebiFinishFail,
                        "[HiveIAP] LebiStore transactionFinish - not owned purchase item : " + marketPid);
            }

            retList.add(ret);
            purchaseInfoList.add(receiptLebi);
        }

        // Cleared once after the loop, even if every entry failed.
        isPurchasing = false;
        IAPV4Impl.getInstance().onTransactionMultiFinish(retList, marketPidList, purchaseInfoList, listener);
    }

    /**
     * LEBI Balance 정보를 요청한다.
     * @param listener 잔액 조회 결과를 받을 리스너
     */
    @Override
    public void getBalanceInfo(final IAPV4.IAPV4BalanceInfoListener listener) {
        Logger.v("[HiveIAP] LebiStore balance");

        final Handler handler = new Handler(Looper.getMainLooper());
        // Requires mHelper from marketConnect.
        mHelper.balance(new LebiStoreHelper.OnLebiStoreBalanceListener() {
            @Override
            public void onLebiStoreBalanceListener(final ResultAPI result, final LebiStoreBalance lebiBalance) {
                lebiIAPV4ErrorCodeConvert(result);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed query reports a balance of 0, so callers must check the result
                        // to tell failure from an empty balance.
                        listener.onIAPV4Balance(result, result.isSuccess() ? lebiBalance.getTotal() : 0);
                    }
                });
            }
        });
    }

    @Override
    public void showMarketSelection(IAPV4.IAPV4MarketInfoListener listener) {
        // Not supported by this market: it always fails with -2 and a null type list, called
        // synchronously.
        Logger.v("[HiveIAP] LebiStore showPayment");

        Logger.w("[HiveIAP] LebiStore showPayment not supported mIWXAPI");
        listener.onIAPV4MarketInfo(new ResultAPI(-2, ResultAPI.Code.IAPV4MarketNotSupportedAPI, "[HiveIAP] LebiStore showPayment not supported mIWXAPI"), null);

    }

    @Override
    public void showCharge(final IAPV4.IAPV4BalanceInfoListener listener) {
        Logger.v("[HiveIAP] LebiStore showCharge");

        // Properties are loaded on demand so that the device id below can be read.
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(context);
        }

        String vid = "";
        String vidType = "";
        String vidSessionkey = "";
        String uid = "";
        String uidSession = "";

        // Without an account, all five credential values stay empty strings.
        AuthV4Impl.AccountV4 accountV4 = AuthV4Impl.getAccountV4();

        if (accountV4 != null) {
            vid = accountV4.vid;
            vidType = accountV4.vidType;
            vidSessionkey = accountV4.accessToken;
            uid = accountV4.uid;
            uidSession = accountV4.uidSession;
        }

        String appid  = ConfigurationImpl.getInstance().getAppId();
        String did = Property.getInstance().getValue("auth.did");

        // HashMap iteration order is unspecified, so the parameter order in the body may vary
        // between runs; the values are URL-encoded.
        Map<String, String> params = new HashMap();
        params.put("uid", TextUtils.isEmpty(uid) ? "" : uid);
        params.put("sessionKey_hive", TextUtils.isEmpty(uidSession) ? "" : uidSession);
        params.put("vid", TextUtils.isEmpty(vid) ? "" : vid);
        params.put("vid_type", TextUtils.isEmpty(vidType) ? "" : vidType);
        params.put("sessionKey_lc", TextUtils.isEmpty(vidSessionkey) ? "" : vidSessionkey);
        params.put("appid", appid);
        params.put("did", TextUtils.isEmpty(did) ? "" : did);

        // wid is always sent. isWcht is Y only when both the WeChat app id and the payment key are
        // set and the WeChat app is installed; every other case sends N.
        String wid = Configuration.getWechatAppId();
        String payKey = Configuration.getWechatPaymentKey();
        params.put("wid", wid);
        if(!TextUtils.isEmpty(wid)){
            if(!TextUtils.isEmpty(payKey)){
                if(LebiOnWXPay.isWechatAppInstalled(context)) {
                    params.put("isWcht", "Y");
                } else {
                    params.put("isWcht", "N");
                }
            } else {
                params.put("isWcht", "N");
            }
        } else {
            params.put("isWcht", "N");
        }

        // Builds a form body of key=value pairs joined by '&'. Keys are written as they are and
        // values go through Uri.encode, so uid "a b" becomes uid=a%20b.
        StringBuilder sbody = new StringBuilder();
        Set entries = params.entrySet();

        for(Iterator iterator = entries.iterator();iterator.hasNext(); ) {
            Map.Entry param = (Map.Entry)iterator.next();
            sbody.append((String)param.getKey()).append('=').append(Uri.encode((String)param.getValue()));
            if(iterator.hasNext()) {
                sbody.append('&');
            }
        }

        String body = sbody.toString();

        // Sends the body to the helper's charge URL in a web view. When the view finishes, the
        // balance is queried again and passed to the caller's listener.
        IAPWebViewDialog iapWebViewDialog = new IAPWebViewDialog(IAPWebViewDialog.ACTION_TYPE.ACTION_LEBISTORE, mHelper.getChargeUrl(), body,
                new IAPWebViewDialog.IAPWebViewDialogListener() {
                    @Override
                    public void onWebViewFinish(String url) {
                        getBalanceInfo(listener);
                    }
                });
        iapWebViewDialog.show();
    }

    /**
     * SDK를 더 이상 사용하지 않을 때 호출되어 초기화 및 구매 상태를 해제한다.
     * @param activity 종료되는 Activity
     */
    @Override
    public void onDestroy(Activity activity) {
        // Resets both flags; the helper and the cached products are kept.
        Logger.v("[HiveIAP] LebiStore destroy");
        isInitialized = false;
        isPurchasing = false;
        super.onDestroy(activity);
    }

    /**
     * Builds a receipt only on success, clears the flag and hands off to IAPV4Impl. The stored
     * transaction itself is not removed here.
     */
    private void finishPurchaseTransaction(ResultAPI result, String pid, String additionalInfo, LebiStorePurchaseInfo purchaseInfo, IAPV4.IAPV4PurchaseListener purchaseListener) {
        Logger.d("[HiveIAP] LebiStore finish purchase transaction: " + result);

        IAPV4.IAPV4ReceiptLebi receiptLebi = null;
        if (result.isSuccess()) {
            receiptLebi = new IAPV4.IAPV4ReceiptLebi(getProductInfo(pid), additionalInfo, purchaseInfo);
        }
        isPurchasing = false;

        IAPV4Impl.getInstance().onPurchaseFinish(result, receiptLebi, purchaseListener);
    }

    private void finishRestoreTransaction(IAPV4.IAPV4RestoreListener restoreListener) {
        Logger.d("[HiveIAP] LebiStore finish restore transaction");

        List<IAPV4.IAPV4Receipt> purchaseInfoList = new ArrayList<IAPV4.IAPV4Receipt>();

        // Builds one receipt for each HIVE_LEBI transaction whose receipt parses. Unparsable ones
        // are skipped but left in the shared list.
        List<IAPV4Impl.TransactionInfo.Transaction> trList = IAPV4Impl.TransactionInfo.get();
        for (IAPV4Impl.TransactionInfo.Transaction tr : trList) {
            if(tr.marketId == IAPV4.IAPV4Type.HIVE_LEBI.getValue()) {

                LebiStorePurchaseInfo purchaseInfo = null;
                try {
                    purchaseInfo = new LebiStorePurchaseInfo(tr.receipt);
                } catch (Exception e) {
                    Logger.w("[HiveIAP] LebiStore invalid response data: " + e.toString());
                }

                if (purchaseInfo == null) {
                    Logger.w("[HiveIAP] LebiStore invalid response data");
                    continue;
                }

                IAPV4.IAPV4ReceiptLebi receiptLebi = new IAPV4.IAPV4ReceiptLebi(getProductInfo(tr.marketPid), tr.additionalInfo, purchaseInfo);

                purchaseInfoList.add(receiptLebi);
            }
        }

        // An empty receipt list, including the case where every Lebi receipt failed to parse,
        // reports code 10. Otherwise the result is Success with a message carrying the count.
        if (purchaseInfoList == null || purchaseInfoList.isEmpty()) {
            Logger.i("[HiveIAP] LebiStore restore not owned.");
            isPurchasing = false;

            IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(10,
                            ResultAPI.Code.IAPV4NothingToRestore,
                            "[HiveIAP] LebiStore restore not owned"),
                            null, restoreListener);
        } else {
            isPurchasing = false;

            Logger.i("[HiveIAP] LebiStore restore success: " + purchaseInfoList.size());

            IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(0,
                            ResultAPI.Code.Success,
                            "[HiveIAP] LebiStore restore success: " + purchaseInfoList.size()),
                        purchaseInfoList, restoreListener);
        }
    }

    /**
     * Maps the helper's IAPLebi result codes to their IAPV4 counterparts in place and replaces the
     * message with a localized string keyed by the new code. Any other code, success included,
     * returns unchanged, with its message untouched.
     */
    private void lebiIAPV4ErrorCodeConvert(ResultAPI result) {
        switch (result.code) {
            case IAPLebiInitializeNetworkError:
                result.code = ResultAPI.Code.IAPV4LebiInitializeNetworkError;
                break;
            case IAPLebiInitializeJsonException:
                result.code = ResultAPI.Code.IAPV4LebiInitializeJsonException;
                break;
            case IAPLebiPurchaseNetworkError:
                result.code = ResultAPI.Code.IAPV4LebiPurchaseNetworkError;
                break;
            case IAPLebiPurchaseJsonException:
                result.code = ResultAPI.Code.IAPV4LebiPurchaseJsonException;
                break;
            case IAPLebiVerifyOrderNetworkError:
                result.code = ResultAPI.Code.IAPV4LebiVerifyOrderNetworkError;
                break;
            case IAPLebiVerifyOrderJsonException:
                result.code = ResultAPI.Code.IAPV4LebiVerifyOrderJsonException;
                break;
            case IAPLebiBalanceNetworkError:
                result.code = ResultAPI.Code.IAPV4LebiBalanceNetworkError;
                break;
            case IAPLebiBalanceParamJsonException:
                result.code = ResultAPI.Code.IAPV4LebiBalanceParamJsonException;
                break;
            case IAPLebiPostException:
                result.code = ResultAPI.Code.IAPV4LebiPostException;
                break;
            case IAPLebiInternalRequestException:
                result.code = ResultAPI.Code.IAPV4LebiInternalRequestException;
                break;
            case IAPLebiRestoreNetworkError:
                result.code = ResultAPI.Code.IAPV4LebiRestoreNetworkError;
                break;
            default:
                return;
        }

        // Reached only after one of the mapped cases, so the message lookup always uses an IAPV4
        // Lebi code.
        result.setMessage(Resource.getString(Configuration.getContext(), result.code.getKey()));
    }
}
