package com.galvivo.impl.iap;

import android.R.drawable;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galvivo.IAP;
import com.galvivo.IAPV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.Logger;
import com.galvivo.base.WebViewCI;
import com.galvivo.impl.IAPImpl;
import com.galvivo.impl.IAPV4Impl;
import com.galvivo.impl.iap.IAPConstants.Action;
import com.galvivo.impl.iap.google.PlayStore;
import com.galvivo.impl.iap.google.PlayStore.OnPlayStorePurchaseFinishedListener;
import com.galvivo.impl.iap.google.PlayStoreHelper;
import com.galvivo.impl.iap.google.PlayStoreHelper.OnIabPurchaseFinishedListener;
import com.galvivo.impl.iap.google.PlayStorePurchase;
import com.galvivo.impl.iap.google.PlayStoreResult;
import com.galvivo.impl.iap.onestore.OneStore;
import com.galvivo.impl.iap.onestore.OneStore.OnOneStoreProductInfoFinishiedListener;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapPlugin.RequestCallback;
import com.skplanet.dodo.IapResponse;
import com.skplanet.dodo.ProcessType;
import com.skplanet.dodo.helper.ConverterFactory;
import com.skplanet.dodo.helper.PaymentParams;
import com.skplanet.dodo.pdu.Response;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Each instance serves one flow, chosen once in onCreate. Nothing here resets ACTION_STATE,
 * mHelper or the OneStore callback fields for a second flow, so a new flow needs a new instance.
 */
public class IAPActivity extends Activity {
    /**
     * Main-thread handler created in onCreate before any web view exists. WebViewCallBack posts
     * and cancels the 10-second local-page fallback through it.
     */
    Handler mHandler = null;
    /**
     * Assigned only by the market-select and Lebi branches and stays null in the PlayStore and
     * OneStore flows, which is why onKeyDown tests it before going back. onPageFinished and the
     * delayed fallback use it directly.
     */
    WebView mWebView = null;
    /**
     * Both buttons exist only after createBaseView runs in the Lebi flow. onPageFinished checks
     * mBackButton for null before changing its state.
     */
    ImageView mBackButton = null;
    ImageView mCloseButton = null;

    /**
     * Flow chosen from the intent action in onCreate. It stays null when the action matches no
     * branch. createWebView, onKeyDown, the error callbacks and the URL interceptor all branch on
     * it.
     */
    IAPConstants.Action.ACTIVITY_ACTION_NAME ACTION_STATE;

    /**
     * Taken from the PlayStore singleton in the PlayStore branches. onActivityResult forwards
     * results to it, and playStoreLaunchPurchaseFlow calls it directly, so it must be assigned
     * before the purchase starts.
     */
    PlayStoreHelper mHelper;

    /**
     * Each OneStore callback is held in a field while its request is pending. It is cleared once
     * the request ends by response, by error, or by an empty request id.
     */
    private RequestCallback requestProductInfoCallback = null;
    private RequestCallback requestPaymentCallback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.v("[HiveIAP] HiveIAPActivity onCreate: " + getIntent().getAction());

        // Set before any setContentView call below, so the views built in code appear fullscreen
        // with no action bar.
        setTheme(android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);

        mHandler = new Handler();

        // Dispatch on the intent action. Every branch assigns ACTION_STATE first, because
        // createWebView reads it to decide whether an empty URL loads the bundled page. Moving the
        // assignment after the web view creation would disable that local load.
        if (TextUtils.equals(getIntent().getAction(), Action.ACTIVITY_ACTION_NAME.PAYMENT_ACTION.getValue())) {
            ACTION_STATE = Action.ACTIVITY_ACTION_NAME.PAYMENT_ACTION;

            // Extras are read through getExtras() with no null check, so the launching intent must
            // carry a bundle for every action handled here.
            String marketSelectUrl = getIntent().getExtras().getString("market_select_url");
            String market_select_body_data = getIntent().getExtras().getString("market_select_body_data");
            Logger.v("[HiveIAP] HiveIAPActivity marketSelectUrl: " + marketSelectUrl + ", market_select_body_data: " + market_select_body_data);
            mWebView = createWebView(marketSelectUrl, market_select_body_data);
            setContentView(mWebView);
        } else if (TextUtils.equals(getIntent().getAction(), Action.ACTIVITY_ACTION_NAME.PAYMENT_V4_ACTION.getValue())) {
            ACTION_STATE = Action.ACTIVITY_ACTION_NAME.PAYMENT_V4_ACTION;

            String marketSelectUrl = getIntent().getExtras().getString("market_select_url");
            String market_select_body_data = getIntent().getExtras().getString("market_select_body_data");
            Logger.v("[HiveIAP] HiveIAPActivity marketSelectUrl: " + marketSelectUrl + ", market_select_body_data: " + market_select_body_data);
            mWebView = createWebView(marketSelectUrl, market_select_body_data);
            setContentView(mWebView);
        } else if (TextUtils.equals(getIntent().getAction(), Action.ACTIVITY_ACTION_NAME.PLAYSTORE_ACTION.getValue())) {
            ACTION_STATE = Action.ACTIVITY_ACTION_NAME.PLAYSTORE_ACTION;

            // If this returns null, the activity finishes at once and no listener is called.
            // Otherwise mHelper is set before the purchase starts so that onActivityResult can
            // hand the store's reply to it.
            PlayStore mPlayStore = PlayStore.getInstance(IAPActivity.this, null);

            if (mPlayStore != null) {
                mHelper = mPlayStore.getGooglePlayHelper();
                final OnPlayStorePurchaseFinishedListener purchaseListener = mPlayStore.getOnPurchaseFinishedListener();

                String pid = getIntent().getExtras().getString("hiveiap_pid");
                String marketPid = getIntent().getExtras().getString("hiveiap_marketPid");
                String developerPayload = getIntent().getExtras().getString("hiveiap_developer_payload");
                playStoreLaunchPurchaseFlow(pid, marketPid, developerPayload, purchaseListener);
            } else {
                Logger.e("[HiveIAP] PlayStoreActivity onCreate failed");
                IAPActivity.this.finish();
            }
        } else if (TextUtils.equals(getIntent().getAction(), Action.ACTIVITY_ACTION_NAME.PLAYSTORE_V4_ACTION.getValue())) {
            ACTION_STATE = Action.ACTIVITY_ACTION_NAME.PLAYSTORE_V4_ACTION;

            // Uses the iapv4 PlayStore singleton, but the listener type is the one from the iap
            // package. The purchase runs through the same playStoreLaunchPurchaseFlow as the older
            // branch.
            com.galvivo.impl.iapv4.google.PlayStore mPlayStore = com.galvivo.impl.iapv4.google.PlayStore.getInstance(IAPActivity.this, null);

            if (mPlayStore != null) {
                mHelper = mPlayStore.getGooglePlayHelper();
                final OnPlayStorePurchaseFinishedListener purchaseListener = mPlayStore.getOnPurchaseFinishedListener();

                String pid = getIntent().getExtras().getString("hiveiap_pid");
                String marketPid = getIntent().getExtras().getString("hiveiap_marketPid");
                String developerPayload = getIntent().getExtras().getString("hiveiap_developer_payload");
                playStoreLaunchPurchaseFlow(pid, marketPid, developerPayload, purchaseListener);
            } else {
                Logger.e("[HiveIAP] PlayStoreActivity onCreate failed");
                IAPActivity.this.finish();
            }
        } else if (TextUtils.equals(getIntent().getAction(), Action.ACTIVITY_ACTION_NAME.LEBISTORE_ACTION.getValue())) {
            ACTION_STATE = Action.ACTIVITY_ACTION_NAME.LEBISTORE_ACTION;

            String chargeUrl = getIntent().getExtras().getString("show_charge_url");
            String bodyData = getIntent().getExtras().getString("show_charge_body_data");

            Logger.i("[HiveIAP] LebiStoreActivity mChargeUrl: " + chargeUrl);
            Logger.i("[HiveIAP] LebiStoreActivity mBodyData: " + bodyData);

            // The back icon is the platform rewind drawable. The close icon passes through
            // convertBlackNWhite, which turns each pixel pure black or white and raises its alpha
            // by 200.
            Bitmap backImg = BitmapFactory.decodeResource(getResources(), drawable.ic_media_rew);
            Bitmap closeImg = convertBlackNWhite(BitmapFactory.decodeResource(getResources(), drawable.ic_menu_close_clear_cancel));

            mWebView = createWebView(chargeUrl, bodyData);

            // Unlike the market-select flows, the web view is placed under a back/close bar built
            // by createBaseView.
            setContentView(createBaseView(IAPActivity.this, mWebView, backImg, closeImg));
        } else if (TextUtils.equals(getIntent().getAction(), Action.ACTIVITY_ACTION_NAME.ONESTORE_PRODUCTINFO_ACTION.getValue())) {
            ACTION_STATE = Action.ACTIVITY_ACTION_NAME.ONESTORE_PRODUCTINFO_ACTION;

            // The product-info listener comes from the OneStore singleton and is captured by the
            // request callback. getBoolean returns false when the extra is absent, which selects
            // the release plugin mode.
            OneStore oneStoreInstance = OneStore.getInstance(IAPActivity.this, null);
            final OneStore.OnOneStoreProductInfoFinishiedListener listener = oneStoreInstance.getOnProductInfoFinishedListener();

            String marketAppId = getIntent().getExtras().getString("hiveiap_onestore_marketappid");
            boolean isStaging = getIntent().getExtras().getBoolean("hiveiap_onestore_isdevelop");
            oneStoreSendProductInfoRequest(marketAppId, isStaging, listener);
        } else if (TextUtils.equals(getIntent().getAction(), Action.ACTIVITY_ACTION_NAME.ONESTORE_PRODUCTINFO_V4_ACTION.getValue())) {
            ACTION_STATE = Action.ACTIVITY_ACTION_NAME.ONESTORE_PRODUCTINFO_V4_ACTION;

            // V4 singleton, but the listener type belongs to the iap package, so both generations
            // share one request routine.
            com.galvivo.impl.iapv4.onestore.OneStore oneStoreInstance = com.galvivo.impl.iapv4.onestore.OneStore.getInstance(IAPActivity.this, null);
            final OneStore.OnOneStoreProductInfoFinishiedListener listener = oneStoreInstance.getOnProductInfoFinishedListener();

            String marketAppId = getIntent().getExtras().getString("hiveiap_onestore_marketappid");
            boolean isStaging = getIntent().getExtras().getBoolean("hiveiap_onestore_isdevelop");
            oneStoreSendProductInfoRequest(marketAppId, isStaging, listener);
        } else if (TextUtils.equals(getIntent().getAction(), Action.ACTIVITY_ACTION_NAME.ONESTORE_PURCHASE_ACTION.getValue())) {
            ACTION_STATE = Action.ACTIVITY_ACTION_NAME.ONESTORE_PURCHASE_ACTION;

            // Purchase extras: pid and additionalInfo are only echoed back to the listener, while
            // marketAppId and marketPid build the payment request itself.
            OneStore oneStoreInstance = OneStore.getInstance(IAPActivity.this, null);
            final OneStore.OnOneStorePurchaseFinishedListener purchaseListener = oneStoreInstance.getOnPurchaseFinishedListener();
            String marketAppId = getIntent().getExtras().getString("hiveiap_onestore_marketappid");
            String pid = getIntent().getExtras().getString("hiveiap_onestore_pid");
            String marketPid = getIntent().getExtras().getString("hiveiap_onestore_market_pid");
            String additionalInfo = getIntent().getExtras().getString("hiveiap_onestore_additionalInfo");
            boolean isStaging = getIntent().getExtras().getBoolean("hiveiap_onestore_isdevelop");
            oneStoreSendPaymentRequest(marketAppId, pid, marketPid, additionalInfo, isStaging, purchaseListener);
        } else if (TextUtils.equals(getIntent().getAction(), Action.ACTIVITY_ACTION_NAME.ONESTORE_PURCHASE_V4_ACTION.getValue())) {
            ACTION_STATE = Action.ACTIVITY_ACTION_NAME.ONESTORE_PURCHASE_V4_ACTION;

            com.galvivo.impl.iapv4.onestore.OneStore oneStoreInstance = com.galvivo.impl.iapv4.onestore.OneStore.getInstance(IAPActivity.this, null);
            final OneStore.OnOneStorePurchaseFinishedListener purchaseListener = oneStoreInstance.getOnPurchaseFinishedListener();
            String marketAppId = getIntent().getExtras().getString("hiveiap_onestore_marketappid");
            String pid = getIntent().getExtras().getString("hiveiap_onestore_pid");
            String marketPid = getIntent().getExtras().getString("hiveiap_onestore_market_pid");
            String additionalInfo = getIntent().getExtras().getString("hiveiap_onestore_additionalInfo");
            boolean isStaging = getIntent().getExtras().getBoolean("hiveiap_onestore_isdevelop");
            oneStoreSendPaymentRequest(marketAppId, pid, marketPid, additionalInfo, isStaging, purchaseListener);
        } else {
            // An unknown or null action closes the activity at once, with ACTION_STATE left null
            // and no listener called.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        Logger.v("[HiveIAP] HiveIAPActivity onDestroy");

        mHelper = null;

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The purchase screen started by mHelper.launchPurchaseFlow with this activity returns
        // here. If there is no helper (every non-PlayStore flow), or handleActivityResult returns
        // false, the result goes to the default Activity handling.
        Logger.v("[HiveIAP] HiveIAPActivity onActivityResult: requestCode " + requestCode + ", resultCode " + resultCode + ", data " + data);

        // Pass on the activity result to the helper for handling
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Logger.i("[HiveIAP] PlayStoreActivity onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only key-down events are examined. Key-up events, and key-down of any key other than
        // back, reach super.onKeyDown.
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                Logger.v("[HiveIAP] HiveIAPActivity onKeyDown: ACTION_DOWN");
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        // Back first walks the web history, and only at the first page does it end
                        // the flow. Example: after one link is followed, the first back returns to
                        // the start page and the second reaches the exit branch.
                        if (mWebView != null && mWebView.canGoBack()) {
                            mWebView.goBack();
                        } else {
                            // The V4 listener receives a -6 user-cancel result with an empty
                            // market list. For PAYMENT_ACTION the key is consumed without
                            // finishing, so that page stays open until the selection scheme or
                            // another path finishes it.
                            if (ACTION_STATE == Action.ACTIVITY_ACTION_NAME.PAYMENT_V4_ACTION) {
                                IAPV4Impl.getInstance().internalOnShowPaymentListener.onIAPV4MarketInfo(new ResultAPI(-6,
                                        "[HiveIAP] showPayment user canceled"), new ArrayList<IAPV4.IAPV4Type>());
                            }
                            if (ACTION_STATE != Action.ACTIVITY_ACTION_NAME.PAYMENT_ACTION) {
                                finish();
                            }
                        }
                        // Back is consumed in every case, whether or not the activity closes.
                        return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.v("[HiveIAP] HiveIAPActivity onConfigurationChanged");

        super.onConfigurationChanged(newConfig);
    }

    /**
     * 실제 결제를 위한 구글플레이스토어 웹서비스를 호출하는 명령을 내리는 함수
     * @param pid 인앱결제할 상품의 PID
     * @param marketPid 인앱결제할 상품의 MarketPid
     * @param developerPayload 개발자 파라미터
     * @param purchaseListener 결제 성공,실패,취소에 따른 콜백 리스너
     */
    @SuppressLint("TrulyRandom")
    void playStoreLaunchPurchaseFlow(final String pid, final String marketPid, String developerPayload, final OnPlayStorePurchaseFinishedListener purchaseListener) {
        try {
            Logger.i("[HiveIAP] PlayStoreActivity developer payload " + developerPayload);
            // Random request code in the range 0..65499 for the purchase screen. onActivityResult
            // later matches the reply against it through mHelper.
            int responseCode = new SecureRandom().nextInt(65500);
            if (responseCode < 0) {
                responseCode = -responseCode;
            }

            Logger.i("[HiveIAP] PlayStoreActivity launchPurchaseFlow: " + marketPid);
            // The callback maps the store result to ResultAPI codes and then finishes the
            // activity. Failure code 7 becomes -10 (restore needed), -1005 becomes -6 (user
            // cancel), any other failure becomes -8 with the code and result text. Success becomes
            // 0 and passes the purchase object on.
            mHelper.launchPurchaseFlow(IAPActivity.this, marketPid, responseCode, new OnIabPurchaseFinishedListener() {
                                @Override
                                public void onIabPurchaseFinished(PlayStoreResult result, PlayStorePurchase purchase) {
                                    Logger.i("[HiveIAP] PlayStoreActivity onIabPurchaseFinished: " + result +
                                            ", purchase: " + purchase);

                                    // Example: a failed result with response 3 takes the last
                                    // failure branch and reports -8 with the message "PlayStore
                                    // purchase failed: code-3, " followed by the result text.
                                    if (result.isFailure()) {
                                        int response = result.getResponse();
                                        if (response == 7) {
                                            Logger.d("[HiveIAP] PlayStoreActivity purchase BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
                                            purchaseListener.onPurchaseFinishedListener(new ResultAPI(-10,
                                                    "[HiveIAP] PlayStore need restore"), pid, marketPid, null);
                                        } else if (response == -1005) {
                                            Logger.d("[HiveIAP] PlayStoreActivity purchase user canceled");
                                            purchaseListener.onPurchaseFinishedListener(new ResultAPI(-6,
                                                    "[HiveIAP] PlayStore user canceled"), pid, marketPid, null);
                                        } else {
                                            Logger.d("[HiveIAP] PlayStoreActivity purchase failed: " + response);
                                            purchaseListener.onPurchaseFinishedListener(new ResultAPI(-8,
                                                    "[HiveIAP] PlayStore purchase failed: code-"
                                                            + response
                                                            + ", " + result.toString()), pid, marketPid, null);
                                        }
                                    } else {
                                        Logger.d("[HiveIAP] PlayStoreActivity purchase successful");
                                        purchaseListener.onPurchaseFinishedListener(new ResultAPI(0,
                                                "[HiveIAP] PlayStoreActivity purchase successful"), pid, marketPid, purchase);
                                    }

                                    // Runs after every listener call above, so success and failure
                                    // alike close the activity.
                                    IAPActivity.this.finish();
                                }
                            },
                    developerPayload);
        } catch (Exception e) {
            // Any exception while launching, including one from a null mHelper, reports -8 with
            // the exception text and closes the activity. Without this the listener would get no
            // result for that attempt.
            Logger.w("[HiveIAP] PlayStoreActivity launchPurchaseFlow exception: " + e.toString());
            purchaseListener.onPurchaseFinishedListener(new ResultAPI(-8,
                    "[HiveIAP] PlayStore launchPurchaseFlow exception: " + e.toString()), pid, marketPid, null);

            IAPActivity.this.finish();
        }
    }

    //원스토어 관련 코드
    void oneStoreSendProductInfoRequest(final String marketAppId, boolean isStaging, final OnOneStoreProductInfoFinishiedListener listener) {
        // Asks OneStore for the product list of marketAppId. The result reaches the listener
        // through onResponse, through onError, or directly below when no request id comes back.
        // Every one of those paths clears the stored callback, exits the plugin and finishes the
        // activity.
        Logger.i("[HiveIAP] OneStoreActivity oneStoreSendProductInfoRequest - marketAppId: " + marketAppId + ", isStaging: " + isStaging);

        // isStaging picks the plugin mode string: true gives development, false gives release.
        String mode = isStaging ? "development" : "release";
        final IapPlugin oneStoreIapPlugin = IapPlugin.getPlugin(IAPActivity.this, mode);

        requestProductInfoCallback = null;
        requestProductInfoCallback = new RequestCallback() {
            @Override
            public void onResponse(IapResponse data) {
                Logger.i("[HiveIAP] OneStore requestCommand - request_product_info : onResponse()");

                Response resultResponse = null;
                ResultAPI result = null;

                // The content is parsed only when data exists and its length is non-zero.
                // Otherwise the listener gets -5 and no Response.
                if (data != null && data.getContentLength() != 0) {
                    Response response = ConverterFactory.getConverter().fromJson(data.getContentToString());

                    if (response == null) {
                        String msg = "[HiveIAP] OneStore response is null.";
                        Logger.w(msg);
                        resultResponse = null;
                        result = new ResultAPI(-5,
                                msg);
                    } else {
                        StringBuffer sb = new StringBuffer("requestProductInfo - onResponse() From: ");
                        sb.append("\n").append("----------").append("\n").append(data.getContentToString()).append("\n")
                                .append("----------").append("\n").append("To:" + response.toString()).append("\n")
                                .append("----------");
                        Logger.i("[HiveIAP] OneStore " + sb.toString());

                        String code = response.result.code;
                        // Only code 0000 with a non-null product list counts as success and passes
                        // the parsed Response on. 0000 with a null list, or any other code, gives
                        // -8 with a null Response. Example: code 9999 reports "requestProductInfo
                        // error: 9999, msg: " plus the message.
                        if (TextUtils.equals ("0000", code)) {
                            List<Response.Product> productList = response.result.product;
                            if (productList != null) {
                                String msg = "[HiveIAP] OneStore initialize success";
                                Logger.d(msg);
                                resultResponse = response;
                                result = new ResultAPI(0,
                                        msg);
                            } else {
                                String msg = "[HiveIAP] OneStore productList is null";
                                Logger.w(msg);
                                resultResponse = null;
                                result = new ResultAPI(-8,
                                        msg);
                            }
                        } else {
                            String msg = "[HiveIAP] OneStore requestProductInfo error: " + response.result.code +
                                    ", msg: " + response.result.message;
                            Logger.w(msg);
                            resultResponse = null;
                            result = new ResultAPI(-8,
                                    msg);
                        }
                    }
                } else {
                    String msg = "[HiveIAP] OneStore onResponse() response data is null.";
                    Logger.w(msg);
                    resultResponse = null;
                    result = new ResultAPI(-5,
                            msg);
                }

                // The listener receives a result on every path above. resultResponse is non-null
                // only in the success case.
                listener.onOneStoreProductInfoFinishiedListener(result, resultResponse);

                requestProductInfoCallback = null;
                // Failures from exit are printed and ignored so that the activity still finishes.
                try {
                    oneStoreIapPlugin.exit();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                IAPActivity.this.finish();
            }

            @Override
            public void onError(String reqid, String errcode, String errmsg) {
                // onError always reports -8 with the request id, error code and message, and
                // passes no Response.
                Logger.w("[HiveIAP] OneStore requestProductInfo : onError() identifier: " + reqid + " code: " + errcode + " msg: " + errmsg);

                listener.onOneStoreProductInfoFinishiedListener(new ResultAPI(
                        -8, "[HiveIAP] OneStore requestProductInfo : onError()"
                        + " identifier: " + reqid + " code: " + errcode + " msg: " + errmsg), null);

                requestProductInfoCallback = null;
                try {
                    oneStoreIapPlugin.exit();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                IAPActivity.this.finish();
            }
        };

        // The returned id identifies the pending request. An empty or null id means the command
        // was not accepted, so the failure is reported here with -5 and the same cleanup as in the
        // callbacks.
        String requestId = oneStoreIapPlugin.sendCommandProductInfo(requestProductInfoCallback,
                ProcessType.FOREGROUND_IF_NEEDED,
                marketAppId);

        if (TextUtils.isEmpty(requestId)) {
            Logger.w("[HiveIAP] OneStore requestProductInfo : request failure : RequestId is invalid");
            listener.onOneStoreProductInfoFinishiedListener(new ResultAPI(
                    -5,
                    "[HiveIAP] OneStore requestProductInfo : request failure : RequestId is invalid"), null);

            requestProductInfoCallback = null;
            try {
                oneStoreIapPlugin.exit();
            } catch (Exception e) {
                e.printStackTrace();
            }

            IAPActivity.this.finish();
        } else {
            Logger.i("[HiveIAP] OneStore requestProductInfo - requestId : " + requestId);
        }
    }

    /**
     * Sends a OneStore purchase for marketPid under marketAppId and reports the outcome to
     * purchaseListener, echoing back pid, marketPid and additionalInfo. Every path (response,
     * error or empty request id) clears requestPaymentCallback, exits the plugin and finishes the
     * activity.
     */
    void oneStoreSendPaymentRequest(final String marketAppId, final String pid, final String marketPid, final String additionalInfo, boolean isStaging, final OneStore.OnOneStorePurchaseFinishedListener purchaseListener) {
        Logger.i("[HiveIAP] OneStoreActivity oneStoreSendPaymentRequest - marketAppId: " + marketAppId + ", pid: " + pid +
                ", marketPid: " + marketPid + ", additionalInfo: " + additionalInfo + ", isStaging: " + isStaging);

        PaymentParams paymentParams = null;
        // Only marketAppId and marketPid go into the payment parameters. pid and additionalInfo
        // never reach the store request.
        paymentParams = new PaymentParams.Builder(marketAppId, marketPid)
                        .build();

        String mode = isStaging ? "development" : "release";
        final IapPlugin oneStoreIapPlugin = IapPlugin.getPlugin(IAPActivity.this, mode);

        requestPaymentCallback = null;
        requestPaymentCallback = new RequestCallback() {
            @Override
            public void onResponse(IapResponse data) {
                Logger.i("[HiveIAP] OneStore requestPurchaseItem : onResponse");

                String responseData = null;
                ResultAPI result =  null;

                // Unlike the product-info callback, this one requires a content length above zero
                // before parsing.
                if (data != null && data.getContentLength() > 0) {
                    Response response = ConverterFactory.getConverter().fromJson(data.getContentToString());

                    if (response == null) {
                        Logger.w("[HiveIAP] OneStore onResponse() invalid response data");
                        result = new ResultAPI(-5,
                                "[HiveIAP] OneStore onResponse() invalid response data");
                    } else {
                        StringBuffer sb = new StringBuffer("requestPurchaseItem - onResponse() From: ");
                        sb.append("\n").append("----------").append("\n").append(data.getContentToString()).append("\n")
                                .append("----------").append("\n").append("To:" + response.toString()).append("\n")
                                .append("----------");
                        Logger.i("[HiveIAP] OneStore " + sb.toString());

                        // On 0000, the raw JSON text is passed as responseData rather than the
                        // parsed Response. Codes 9100, 9200 and 9300 map to -6 user cancel, and
                        // any other code maps to -8 with its code and message. Example: code 9200
                        // yields -6 and responseData stays null.
                        if (TextUtils.equals("0000", response.result.code)) {
                            // 상품결제 성공.
                            Logger.i("[HiveIAP] OneStore onResponse() response code success");
                            responseData = data.getContentToString();
                            result = new ResultAPI(0, "[HiveIAP] OneStore purchase success");
                        } else if (TextUtils.equals("9100", response.result.code) || TextUtils.equals("9200", response.result.code) || TextUtils.equals("9300", response.result.code)) {
                            Logger.d("[HiveIAP] OneStore Failed to request to purchase a item - user cancel");
                            result = new ResultAPI(-6, "[HiveIAP] OneStore Failed to request to purchase a item - user cancel");
                        } else {
                            // 기타 실패
                            Logger.w("[HiveIAP] OneStore Failed to request to purchase a item");
                            result = new ResultAPI(-8, "[HiveIAP] OneStore Failed to request to purchase a item: " + response.result.code + ", " + response.result.message);
                        }
                    }
                } else {
                    Logger.w("[HiveIAP] OneStore onResponse() response data is null.");
                    result = new ResultAPI(-5,
                            "[HiveIAP] OneStore onResponse() response data is null.");
                }

                // responseData is non-null only on the 0000 success path.
                purchaseListener.onOneStorePurchaseFinishedListener(result, pid, marketPid, additionalInfo, responseData);

                requestPaymentCallback = null;
                try {
                    oneStoreIapPlugin.exit();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                IAPActivity.this.finish();
            }

            @Override
            public void onError(String reqid, String errcode, String errmsg) {
                Logger.w("[HiveIAP] OneStore requestPurchaseItem : onError() identifier: " + reqid +
                        " code: " + errcode + " msg: " + errmsg);

                ResultAPI result = null;

                // Error code -101 is treated as a user cancel (-6). Every other error code gives
                // -8 with the request id, code and message.
                if (TextUtils.equals("-101", errcode)) {
                    result = new ResultAPI(-6,
                            "[HiveIAP] OneStore requestPurchaseItem - user cancel");
                } else {
                    result = new ResultAPI(-8,
                            "[HiveIAP] OneStore requestPurchaseItem : onError() identifier: " + reqid +
                                    " code: " + errcode + " msg: " + errmsg);
                }

                purchaseListener.onOneStorePurchaseFinishedListener(result, pid, marketPid, additionalInfo, null);

                requestPaymentCallback = null;
                try {
                    oneStoreIapPlugin.exit();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                IAPActivity.this.finish();
            }
        };

        // An empty request id reports -5 directly and performs the same cleanup as the callbacks.
        String requestId = oneStoreIapPlugin.sendPaymentRequest(requestPaymentCallback, paymentParams);

        if (TextUtils.isEmpty(requestId)) {
            Logger.w("[HiveIAP] OneStore requestPurchaseItem : request failure : RequestId is invalid");
            purchaseListener.onOneStorePurchaseFinishedListener(new ResultAPI(
                    -5, "[HiveIAP] OneStore requestPurchaseItem : request failure : RequestId is invalid"), pid, marketPid, additionalInfo, null);

            requestPaymentCallback = null;
            try {
                oneStoreIapPlugin.exit();
            } catch (Exception e) {
                e.printStackTrace();
            }

            IAPActivity.this.finish();
        } else {
            Logger.i("[HiveIAP] OneStore requestPurchaseItem - requestId : " + requestId);
        }
    }

    //레비스토어 결제 화면
    private View createBaseView(Context context, final WebView webView, Bitmap backImg, Bitmap closeImg) {
        // Builds the Lebi charge layout: a vertical container with a navigation bar on top and the
        // web view below it. Both buttons have width MATCH_PARENT and weight 1, so the bar is
        // split evenly between back and close.
        LinearLayout baseLayout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        baseLayout.setLayoutParams(layoutParams);
        baseLayout.setOrientation(LinearLayout.VERTICAL);
        baseLayout.setGravity(Gravity.TOP);

        LinearLayout naviBarLayout = new LinearLayout(context);
        LinearLayout.LayoutParams naviParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        naviBarLayout.setLayoutParams(naviParams);
        naviBarLayout.setOrientation(LinearLayout.HORIZONTAL);
        naviBarLayout.setGravity(Gravity.CENTER);

        mBackButton = new ImageView(context);
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        mBackButton.setLayoutParams(backParams);
        mBackButton.setImageBitmap(backImg);
        // Steps back through web history only. At the first page a tap does nothing;
        // onPageFinished also disables and tints the button in that state.
        mBackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        mCloseButton = new ImageView(context);
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        mCloseButton.setLayoutParams(closeParams);
        mCloseButton.setImageBitmap(closeImg);
        // Finishes the activity without calling any listener, so the charge flow reports no result
        // through this file on this path.
        mCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                IAPActivity.this.finish();
            }
        });

        naviBarLayout.addView(mBackButton);
        naviBarLayout.addView(mCloseButton);

        baseLayout.addView(naviBarLayout);
        baseLayout.addView(webView);

        return baseLayout;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private WebView createWebView(final String strURL, final String postString) {
        // Creates the WebViewCI used by the market-select and Lebi flows and starts its first
        // load. JavaScript and built-in zoom are enabled, and setInitialScale(0) leaves the
        // initial zoom to the WebView default.
        WebViewCI webview = new WebViewCI(IAPActivity.this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        webview.setLayoutParams(params);
        webview.setInitialScale(0);
        webview.setPadding(0, 0, 0, 0);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setJavaScriptEnabled(true);
        // WebViewCallBack adds the timeout fallback, the progress dialog and the c2s scheme
        // interception to every page this view loads.
        webview.setWebViewClient(new WebViewCallBack());
        if (18 < Build.VERSION.SDK_INT) {
            // 4.3 이후
            webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        /* 자바스크립트 alert 를 다이얼로그로 표시 */
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Returning true tells WebView that the alert is handled here. The page's script
                // waits until result.confirm() runs, and setCancelable(false) leaves OK as the
                // only way to close the dialog, so confirm is reached.
                new AlertDialog.Builder(IAPActivity.this).setTitle("AlertDialog")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }
        });

        // Load choice: an empty URL in PAYMENT_ACTION shows the bundled HTML. Otherwise a
        // non-empty postString sends a POST through postUrlCI, and if it is empty a plain GET goes
        // through loadUrlCI. Example: URL set and body empty gives a GET.
        if (TextUtils.isEmpty(strURL) && ACTION_STATE == Action.ACTIVITY_ACTION_NAME.PAYMENT_ACTION) {
            Logger.d("[HiveIAP] HiveIAPActivity webview local loadData");

            String data = IAPWardCatalog.getShowPaymentLocalHTMLSource(getApplicationContext());
            // Below API 16, loadData treats '%' as a URL escape, so each '%' is written as the
            // HTML entity &#37;. The charset is also put in the MIME type only from API 16 on.
            if (android.os.Build.VERSION.SDK_INT < 16) {
                data = data.replaceAll("%", "&#37;");
            }

            webview.loadData(data, Build.VERSION.SDK_INT >= 16 ? "text/html;charset=UTF-8" : "text/html", "UTF-8");
        } else if (!TextUtils.isEmpty(postString)) {
            byte[] postData = null;
            try {
                // UTF-8 is a charset every Java platform must support, so the catch is not
                // expected to run. If it did, postData would stay null.
                postData = postString.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.w("[HiveIAP] HiveIAPActivity showWebView error: " + e.toString());
            }

            Logger.d("[HiveIAP] HiveIAPActivity webview postUrl: " + strURL + ", postData: " + postString);
            webview.postUrlCI(strURL, postData);
        } else {
            Logger.d("[HiveIAP] HiveIAPActivity webview loadUrl: " + strURL);
            webview.loadUrlCI(strURL);
        }

        return webview;
    }

    /**
     * Scales each pixel's alpha by opacity/255 through DST_IN and keeps the color channels. Only
     * the low 8 bits of opacity count: 128 gives colour 0x80000000, which roughly halves alpha,
     * and 300 & 0xFF = 44. An immutable input is first copied as ARGB_8888; a mutable one is
     * changed in place and returned.
     */
    private Bitmap adjustOpacity(Bitmap bitmap, int opacity)
    {
        Bitmap mutableBitmap = bitmap.isMutable()
                ? bitmap
                : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(mutableBitmap);
        int colour = (opacity & 0xFF) << 24;
        canvas.drawColor(colour, PorterDuff.Mode.DST_IN);
        return mutableBitmap;
    }

    /**
     * Turns each pixel pure black or white by thresholding a weighted luminance, and raises alpha
     * by 200 with a cap of 255. Example: RGB (200,200,200) gives 59.98+117.4+22.8 = 200.18,
     * truncated to 200, which is above 128, so white. Alpha 30 becomes 230 and alpha 100 becomes
     * 255.
     */
    private Bitmap convertBlackNWhite(final Bitmap bitmap) {
        Bitmap mutableBitmap = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int color;
        int alpha;
        int red;
        int green;
        int blue;
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                color = mutableBitmap.getPixel(i, j);
                alpha = Color.alpha(color);
                red = Color.red(color);
                green = Color.green(color);
                blue = Color.blue(color);
                int gray = (int) (0.2999 * red + 0.587 * green + 0.114 * blue);
                // The test is strict, so a gray of exactly 128 becomes black.
                if (gray > 128) {
                    gray = 255;
                } else {
                    gray = 0;
                }
                // Pixels that were fully transparent end at alpha 200, so the whole icon area
                // becomes mostly opaque black or white.
                alpha += 200;
                if (alpha > 255) {
                    alpha = 255;
                }
                mutableBitmap.setPixel(i, j, Color.argb(alpha, gray, gray, gray));
            }
        }
        return mutableBitmap;
    }

    /**
     * 웹뷰 로딩, 오류, 마켓 선택 결과 스킴을 처리
     */
    class WebViewCallBack extends WebViewClient {
        /**
         * Per-client state: the loading dialog, a flag that is true between onPageStarted and
         * onPageFinished, and the fallback runnable currently scheduled on mHandler.
         */
        ProgressDialog webProgressDialog = null;
        boolean webViewTimeoutFlag = false;
        Runnable pendingLocalFallback = null;

        @Override
        public void onPageStarted(WebView view, String url, final Bitmap favicon) {
            Logger.d("[HiveIAP] HiveIAPActivity onPageStarted url : " + url);

            // The flag is raised at every page start and lowered by onPageFinished. The delayed
            // runnable acts only if the page has not finished 10 seconds after its latest start.
            webViewTimeoutFlag = true;

            Runnable showPaymentLocalWebView = new Runnable() {
                @Override
                public void run() {
                    // Both conditions are checked when the runnable runs, not when it is posted.
                    // Only the PAYMENT_ACTION flow falls back to the local page.
                    if (WebViewCallBack.this.webViewTimeoutFlag && ACTION_STATE == Action.ACTIVITY_ACTION_NAME.PAYMENT_ACTION) {
                        String data = IAPWardCatalog.getShowPaymentLocalHTMLSource(getApplicationContext());
                        if (android.os.Build.VERSION.SDK_INT < 16) {
                            data = data.replaceAll("%", "&#37;");
                        }

                        mWebView.loadData(data, Build.VERSION.SDK_INT >= 16 ? "text/html;charset=UTF-8" : "text/html", "UTF-8");
                    }
                }
            };
            // Removing the earlier runnable keeps at most one timer pending, so each new page
            // start restarts the 10 s window. Example: start at 0 s, redirect at 4 s, so the
            // fallback can fire only at 14 s.
            if (pendingLocalFallback != null) {
                mHandler.removeCallbacks(pendingLocalFallback);
            }
            pendingLocalFallback = showPaymentLocalWebView;
            mHandler.postDelayed(showPaymentLocalWebView, 10 * 1000); // 10초 지나도 페이지 안열리면 로컬 파일 띄운다.

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // The dialog is created and shown once per client, through runOnUiThread. After
            // onPageFinished dismisses it, the non-null field means later loads do not show it
            // again. It is cancelable, so the user can close it early.
            if (webProgressDialog == null) {
                webProgressDialog = new ProgressDialog(IAPActivity.this);
                webProgressDialog.setMessage("loading...");
                webProgressDialog.setCancelable(true);
                IAPActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webProgressDialog.show();
                    }
                });
            }
            super.onLoadResource(view, url);
        }

        @Override
        @Deprecated
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logger.w("[HiveIAP] HiveIAPActivity (Deprecated) onReceivedError errorCode: " + errorCode + ", " + description + ", failingUrl: " + failingUrl);

            // Older error callback: in PAYMENT_ACTION the failed page is replaced at once by the
            // bundled HTML, and other flows keep WebView's default handling.
            if (ACTION_STATE == Action.ACTIVITY_ACTION_NAME.PAYMENT_ACTION) {
                String data = IAPWardCatalog.getShowPaymentLocalHTMLSource(getApplicationContext());
                if (android.os.Build.VERSION.SDK_INT < 16) {
                    data = data.replaceAll("%", "&#37;");
                }

                view.loadData(data, Build.VERSION.SDK_INT >= 16 ? "text/html;charset=UTF-8" : "text/html", "UTF-8");
            } else {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        @TargetApi(23)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures trigger the fallback. A failing sub-resource such as an
            // image or script leaves the page as it is.
            if (request.isForMainFrame()) {
                Logger.w("[HiveIAP] HiveIAPActivity onReceivedError errorCode: " + error.getErrorCode() + ", " + error.getDescription() + ", failingUrl: " + request.getUrl());
                if (ACTION_STATE == Action.ACTIVITY_ACTION_NAME.PAYMENT_ACTION) {
                    String data = IAPWardCatalog.getShowPaymentLocalHTMLSource(getApplicationContext());
                    if (android.os.Build.VERSION.SDK_INT < 16) {
                        data = data.replaceAll("%", "&#37;");
                    }

                    view.loadData(data, Build.VERSION.SDK_INT >= 16 ? "text/html;charset=UTF-8" : "text/html", "UTF-8");
                } else {
                    super.onReceivedError(view, request, error);
                }
            } else {
                super.onReceivedError(view, request, error);
            }
        }

        @Override
        @TargetApi(23)
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // HTTP error statuses are only logged. The error page still loads, and when it
            // finishes it clears the timeout flag.
            Logger.d("[HiveIAP] HiveIAPActivity onReceivedHttpError statusCode: " + errorResponse.getStatusCode() + ", failingUrl: " + request.getUrl());

            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        @Deprecated
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.d("[HiveIAP] HiveIAPActivity shouldOverrideUrlLoading url : " + url);

            boolean retVal = false;

            try {
                if (url != null) {
                    Uri uri = Uri.parse(url);

                    if (TextUtils.equals("c2s", uri.getScheme()) && TextUtils.equals("marketSelectResult", uri.getHost())) {
                        String queryParameterName = uri.getQueryParameter("result");
                        Logger.d("[HiveIAP] HiveIAPActivity queryParameterName : " + queryParameterName);

                        ResultAPI result = null;
                        IAP.IAPType marketId = null;
                        IAPV4.IAPV4Type marketV4Id = null;
                        if (TextUtils.equals("apple", queryParameterName)) {
                            result = new ResultAPI(0,
                                    "[HiveIAP] showPayment scheme success: apple");
                            marketId = IAP.IAPType.APPLE_APPSTORE;
                            marketV4Id = IAPV4.IAPV4Type.APPLE_APPSTORE;
                        } else if (TextUtils.equals("google", queryParameterName)) {
                            result = new ResultAPI(0,
                                    "[HiveIAP] showPayment scheme success: google");
                            marketId = IAP.IAPType.GOOGLE_PLAYSTORE;
                            marketV4Id = IAPV4.IAPV4Type.GOOGLE_PLAYSTORE;
                        } else if (TextUtils.equals("lebi", queryParameterName)) {
                            result = new ResultAPI(0,
                                    "[HiveIAP] showPayment scheme success: lebi");
                            marketId = IAP.IAPType.HIVE_LEBI;
                            marketV4Id = IAPV4.IAPV4Type.HIVE_LEBI;
                        } else if (TextUtils.equals("onestore", queryParameterName)) {
                            result = new ResultAPI(0,
                                    "[HiveIAP] showPayment scheme success: onestore");
                            marketId = IAP.IAPType.ONESTORE;
                            marketV4Id = IAPV4.IAPV4Type.ONESTORE;
                        } else {
                            result = new ResultAPI(-8,
                                    "[HiveIAP] showPayment scheme fail: " + queryParameterName);
                        }

                        // Only the listener that matches ACTION_STATE is called. In the Lebi flow
                        // the scheme just closes the activity.
                        if (ACTION_STATE == Action.ACTIVITY_ACTION_NAME.PAYMENT_ACTION) {
                            List<IAP.IAPType> marketIds = new ArrayList<IAP.IAPType>();
                            marketIds.add(marketId);
                            IAPImpl.getInstance().internalOnShowPaymentListener.onIAPMarketInfo(result, marketIds);
                        }

                        if (ACTION_STATE == Action.ACTIVITY_ACTION_NAME.PAYMENT_V4_ACTION) {
                            List<IAPV4.IAPV4Type> marketIds = new ArrayList<IAPV4.IAPV4Type>();
                            marketIds.add(marketV4Id);
                            IAPV4Impl.getInstance().internalOnShowPaymentListener.onIAPV4MarketInfo(result, marketIds);
                        }

                        IAPActivity.this.finish();

                        retVal = true;
                    }
                }
            } catch (Exception e) {
                // On an exception the URL is not consumed, so WebView tries to load it as usual.
                Logger.w("[HiveIAP] HiveIAPActivity url scheme error: " + e.toString());
                retVal = false;
            }

            return retVal;
        }


        @Override
        @TargetApi(24)
        public boolean shouldOverrideUrlLoading(WebView view, final WebResourceRequest request) {
            // The newer request-based overload delegates to the string version, so both API levels
            // share one interception rule.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Logger.d("[HiveIAP] HiveIAPActivity WebViewCallBack onPageFinished url: " + url);

            // Lowering the flag disarms any pending fallback. The runnable stays queued but does
            // nothing when it runs.
            webViewTimeoutFlag = false;
            if (webProgressDialog != null && webProgressDialog.isShowing()) {
                webProgressDialog.dismiss();
            }

            // The back button follows the history: enabled and untinted when the web view can go
            // back, disabled and tinted dark gray otherwise. It is only present in the Lebi
            // layout.
            if (mWebView.canGoBack()) {
                if (mBackButton != null) {
                    mBackButton.setEnabled(true);
                    mBackButton.getDrawable().clearColorFilter();
                }
            } else {
                if (mBackButton != null) {
                    mBackButton.setEnabled(false);
                    mBackButton.getDrawable().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
                }
            }
        }
    }
}
