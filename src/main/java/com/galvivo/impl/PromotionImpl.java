/*
 * Implements the SDK's promotion and user-engagement features as one singleton. It fetches webview
 * descriptions through PromotionNetwork, shows them in PromotionDialog or in the review and exit
 * dialogs, and reports each outcome to a caller-supplied listener. A second half queues engagement
 * URIs from processURI. handleEvents takes them one at a time and sends interwork paths through
 * InterworkApi to the auth, social, promotion, coupon and IAP handlers. Each handler ends by
 * calling handleEvents again, either directly or from its async callback, so the queue drains
 * strictly in sequence. Static login and readiness flags gate the queue, and Property keeps
 * offerwall state, the companion marker and video timing across runs.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.Auth;
import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.IAPV4;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.SocialHive;
import com.galvivo.base.Android;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.promotion.PromotionBadgeManager;
import com.galvivo.impl.promotion.PromotionDialog;
import com.galvivo.impl.promotion.PromotionExitDialog;
import com.galvivo.impl.promotion.PromotionNetwork;
import com.galvivo.impl.promotion.PromotionReviewDialog;
import com.galvivo.impl.promotion.PromotionView;
import com.galvivo.impl.userengagement.UserEngagementCoupon;
import com.galvivo.impl.userengagement.UserEngagementEvent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Promotion API Interface 클래스<br>
 * <br>
 */

public class PromotionImpl {

    /**
     * Maps an interwork path such as "/promotionshow" to the handler family that processes it.
     * handleInterwork looks the path up here and switches on getInterworkTarget(). A path that is
     * not in this list yields null, and the event is then skipped.
     */
    public enum InterworkApi {
        AUTHLOGIN("/authlogin", InterworkTarget.AUTH),
        SOCIALCAFE("/socialcafe", InterworkTarget.SOCIAL),
        SOCIALINQUIRY("/socialinquiry", InterworkTarget.SOCIAL),
        SOCIALMESSAGE("/socialmessage", InterworkTarget.SOCIAL),
        SOCIALINVITATION("/socialinvitation", InterworkTarget.SOCIAL),
        PROMOTIONSHOW("/promotionshow", InterworkTarget.PROMOTION),
        OFFERWALLSHOW("/offerwallshow", InterworkTarget.PROMOTION),
        PROMOTIONCOUPON("/promotioncoupon", InterworkTarget.USERENGAGEMENT),
        IAPUPDATED("/iapupdated", InterworkTarget.IAP),
        IAPPURCHASE("/iappurchase", InterworkTarget.IAP),
        IAPPROMOTE("/iappromote", InterworkTarget.IAP),
        PROMOTIONCOMPANION("/promotion/companion", InterworkTarget.PROMOTION)
        ;

        /**
         * One lookup table is keyed by both the path strings and the InterworkTarget values; a
         * String never equals an enum constant, so the two key kinds never collide. For target
         * keys, each later constant overwrites the earlier one. getInterworkApi(PROMOTION)
         * therefore returns PROMOTIONCOMPANION, SOCIAL returns SOCIALINVITATION and IAP returns
         * IAPPROMOTE, while AUTH and USERENGAGEMENT map to their only constant.
         */
        private static HashMap<Object, InterworkApi> map = new HashMap<>();
        private String value;
        private InterworkTarget interworkTarget;

        static {
            // Runs once when the enum class initialises, after every constant exists, so values()
            // is complete. Iteration follows declaration order, and that order decides which
            // constant wins the target keys above.
            for (InterworkApi item : InterworkApi.values()) {
                map.put(item.value, item);
                map.put(item.interworkTarget, item);
            }
        }

        private InterworkApi(String s, InterworkTarget interworkTarget) {
            value = s;
            this.interworkTarget = interworkTarget;
        }
        public String getValue() {
            return value;
        }
        public InterworkTarget getInterworkTarget() {
            return interworkTarget;
        }

        /**
         * Exact, case-sensitive match on the path including its leading slash. A null or unknown
         * path returns null rather than throwing.
         */
        public static InterworkApi getInterworkApi(String s) { return map.get(s); }
        public static InterworkApi getInterworkApi(InterworkTarget interworkTarget) { return map.get(interworkTarget); }
    }

    /**
     * Host-level groups of interwork calls. GAME has no InterworkApi constant and no case in
     * handleInterwork; game events are handled by host name in handleEvents instead.
     */
    public enum InterworkTarget {
        AUTH("/auth"),
        SOCIAL("/social"),
        PROMOTION("/promotion"),
        USERENGAGEMENT("/userengagement"),
        GAME("/game"),
        IAP("/iap"),
        ;

        private String value;

        private InterworkTarget(String s) {
            value = s;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Callback for consumeCoupon. handleUserEngagement treats a null resultCode as a result with
     * no code or message to report.
     */
    public interface CouponListener {
        void onCouponConsume(ResultAPI result, UserEngagementCoupon.CouponConsumeResult resultCode, String resultMessage);
    }

    /**
     * Eagerly created single instance. The private constructor keeps every caller on the shared
     * dialog slots and the shared event queue below.
     */
    private final static PromotionImpl promotionImpl = new PromotionImpl();
    public static PromotionImpl getInstance() { return promotionImpl; }
    private PromotionImpl() {}

    /**
     * Request code for the video player activity, derived from the hash of a fixed string.
     * String.hashCode is specified by the language, so the value is the same on every run and
     * onActivityResult can match it. Math.abs keeps it non-negative for every hash except
     * Integer.MIN_VALUE.
     */
    public static final int YOUTUBE_VIDEO_PLAY_REQUEST = Math.abs("YOUTUBE_VIDEO_PLAY_REQUEST".hashCode());

    /**
     * These flags are static, so every reference through the singleton shares them. isLoggedIn
     * gates the engagement queue and the companion report. isReadyToProcess is set only by
     * setEngagementReady(true) and is cleared by disabling, by logout or by an IAP purchase.
     * isRuningHandleEvent records that BEGIN was sent, so that exactly one FINISH follows it.
     */
    private static boolean isLoggedIn = false;
    private static boolean isReadyToProcess = false;
    private static boolean isRuningHandleEvent = false;

    /**
     * Listener of the promotion or custom-contents dialog that is currently shown, and null when
     * nothing is showing. It is public so handlePromotion can close that dialog through
     * needDialogClosed before opening a new one.
     */
    public PromotionDialog.PromotionDialogListener mPromotionDialogListener = null;
    public PromotionDialog.PromotionDialogListener mPromotionDialogOfferwallListener = null;

    /**
     * Promotions and custom contents share one dialog slot, and the offerwall has its own. An
     * offerwall can therefore be open at the same time as a promotion.
     */
    private PromotionDialog mPromotionDialog = null;
    private PromotionDialog mPromotionDialogOfferwall = null;

    /**
     * Duplicate guards, set just before a dialog is created and cleared by that dialog's close
     * callbacks. They are checked when the server response arrives, not when the show method is
     * called. Two quick calls therefore both send requests, and the response that arrives later
     * gets PromotionAlreadyShowing.
     */
    private boolean mShowing = false;
    private boolean mShowingOfferwall = false;
    private boolean mShowingReview = false;
    private boolean mShowingExit = false;

    private Promotion.EngagementListener engagementListener = null;
    /**
     * Pending engagement events. Index 0 is always the next event handleEvents takes, so
     * processURI inserts interwork events at the front and appends all others at the back.
     */
    private ArrayList<UserEngagementEvent> userEngagementEvents = new ArrayList<>();

    // initialize
    public void initialize() {
        // Fetches the offerwall webview description at start-up, so that getOfferwallState has a
        // cached value before showOfferwall is ever called. Failures are only logged and leave any
        // previously cached state in place.
        Logger.getCallMethodName(2);

        HttpClient.HttpRequestListener apiInitListener = new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                if (!resultApi.isSuccess()) {
                    Logger.w(Promotion.TAG, "[apiInit] request failed : " + resultApi.toString());
                    return;
                }

                PromotionNetwork.ResponseInit responseInit = new PromotionNetwork.ResponseInit(response.content);
                if (responseInit.result_code != 200) {
                    Logger.w(Promotion.TAG, "[apiInit] response failed : " + responseInit.toString());
                } else {
                    Logger.i(Promotion.TAG, "[apiInit] success : " + responseInit.toString());

                    // Only the first webview entry is read, and its state is cached only when that
                    // entry really is of the offerwall type.
                    if (responseInit.webview_infos.get(0).type_webview.equals(Promotion.PromotionWebviewType.OFFERWALL.getValue())) {
                        // Every Property access in this class first loads the store if it is not
                        // yet loaded, so nothing depends on which code path touched Property
                        // first.
                        if (!Property.getInstance().isLoaded()) {
                            Property.getInstance().loadProperties(Configuration.getContext());
                        }
                        // The state is stored as a decimal string; getOfferwallState maps "0" and
                        // "1" back to DISABLED and ENABLED.
                        Property.getInstance().setValue("promotion.offerwall_state", Integer.toString(responseInit.webview_infos.get(0).state));
                        Property.getInstance().writeProperties(Configuration.getContext());
                    }
                }
            }
        };

        PromotionNetwork.getInstance().apiInit(null, Promotion.PromotionWebviewType.OFFERWALL, false, apiInitListener);
    }

    /**
     * Only dialogs that are currently showing are resized, and the two slots are checked
     * independently, so both can be resized in one call.
     */
    public void resizePromotionView() {
        if (mPromotionDialog != null && mPromotionDialog.isShowing()) {
            mPromotionDialog.resizeLayout();
        }

        if (mPromotionDialogOfferwall != null && mPromotionDialogOfferwall.isShowing()) {
            mPromotionDialogOfferwall.resizeLayout();
        }
    }

    /**
     * forced is unboxed, so it must not be null. NEWS and NOTICE record the request time with
     * PromotionBadgeManager; getBadgeInfo later compares that time with a badge's start date to
     * hide badges that were already seen. BANNER records nothing and is never shown-always.
     */
    public void showPromotion(Promotion.PromotionViewType type, Boolean forced, final Promotion.PromotionViewListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        // Either the legacy Auth initialisation or AuthV4 setup must have completed. Otherwise the
        // listener, if present, gets PromotionNotInitialized with CLOSED and no request is sent.
        // Past this point listener must be non-null, since the callbacks below call it directly.
        if (!(AuthImpl.getInstance().getIsInitialize() || AuthV4Impl.getInstance().isSetup())) {
            if (listener != null) {
                ResultAPI resultApi = new ResultAPI(ResultAPI.Code.PromotionNotInitialized, "");
                listener.onPromotionView(resultApi, Promotion.PromotionViewResultType.CLOSED);
            }
            return;
        }

        boolean bForced = forced;
        Promotion.PromotionWebviewType webviewType = null;

        // A type outside these three cases leaves webviewType null, and that null is passed on to
        // apiInit unchanged.
        switch (type) {
            case NEWS:
                webviewType = Promotion.PromotionWebviewType.NEWS;
                PromotionBadgeManager.memorizeContentsRequest(Promotion.PromotionBadgeTarget.NEWS);
                break;

            case NOTICE:
                webviewType = Promotion.PromotionWebviewType.NOTICE;
                PromotionBadgeManager.memorizeContentsRequest(Promotion.PromotionBadgeTarget.NOTICE);
                break;

            case BANNER:
                webviewType = Promotion.PromotionWebviewType.BANNER;
                bForced = false;
                break;
        }

        // Copied into a final local because the anonymous listener below needs an effectively
        // final value.
        final boolean bShowAlways = bForced;
        // Bridges dialog events to the caller's listener. needDialogClosed clears the slot, the
        // stored listener and mShowing before it notifies the caller. That order lets code run
        // from the CLOSED callback pass the duplicate check, for example a DIRECT custom view,
        // which checks mShowing synchronously.
        final PromotionDialog.PromotionDialogListener innerListener = new PromotionDialog.PromotionDialogListener() {
            @Override
            public void needDialogClosed(ResultAPI resultApi) {
                mPromotionDialog.dismissMercury();
                mPromotionDialog = null;
                mPromotionDialogListener = null;
                mShowing = false;

                Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());

                listener.onPromotionView(resultApi, Promotion.PromotionViewResultType.CLOSED);
            }

            @Override
            public void onDialogShow() {
                // OPENED is reported with a default ResultAPI; playback start and finish pass
                // through whatever result the dialog supplies.
                ResultAPI resultAPI = new ResultAPI();

                Logger.apiCallbackLog(Promotion.TAG, fApiName, resultAPI.toString());

                listener.onPromotionView(resultAPI, Promotion.PromotionViewResultType.OPENED);
            }

            @Override
            public void onPlaybackStart(ResultAPI resultAPI) {
                listener.onPromotionView(resultAPI, Promotion.PromotionViewResultType.START_PLAYBACK);
            }

            @Override
            public void onPlaybackFinish(ResultAPI resultAPI) {
                listener.onPromotionView(resultAPI, Promotion.PromotionViewResultType.FINISH_PLAYBACK);
            }
        };

        // Runs when the init request completes. Each failure path ends with a CLOSED report, the
        // same terminal state that the dialog's close produces.
        HttpClient.HttpRequestListener apiInitListener = new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                if (!resultApi.isSuccess()) {
                    Logger.w(Promotion.TAG, "[Mercury::init] request failed : " + resultApi.toString());
                    Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());
                    listener.onPromotionView(resultApi, Promotion.PromotionViewResultType.CLOSED);
                    return;
                }

                PromotionNetwork.ResponseInit responseInit = new PromotionNetwork.ResponseInit(response.content);
                // A transport success can still carry a non-200 result_code in the body. That case
                // is reported as PromotionResponseFailShowPromotion with the raw response text.
                if (responseInit.result_code != 200) {
                    Logger.w(Promotion.TAG, "[Mercury::init] response failed : " + response.toString());
                    ResultAPI resultAPIOut = new ResultAPI(ResultAPI.Code.PromotionResponseFailShowPromotion, response.toString());
                    Logger.apiCallbackLog(Promotion.TAG, fApiName, resultAPIOut.toString());
                    listener.onPromotionView(resultAPIOut, Promotion.PromotionViewResultType.CLOSED);
                    return;
                }

                Logger.i(Promotion.TAG, "[Mercury::init] success : " + responseInit.toString());

                // The duplicate check happens here, after the network round trip, because mShowing
                // is only set at the moment a dialog is actually created.
                if (mShowing) {
                    String errMsg = "Duplicated Call of : " + fApiName;
                    ResultAPI resultAPIOut = new ResultAPI(ResultAPI.Code.PromotionAlreadyShowing, errMsg);
                    listener.onPromotionView(resultAPIOut, Promotion.PromotionViewResultType.CLOSED);
                } else {
                    mShowing = true;
                    mPromotionDialog = new PromotionDialog(Configuration.getContext());
                    mPromotionDialogListener = innerListener;
                    // bShowAlways is the forced flag after the BANNER override, so a banner is
                    // never shown-always.
                    mPromotionDialog.show(responseInit, bShowAlways, innerListener);
                }
            }
        };

        // The request carries the caller's forced value; the response handler above decides
        // whether a dialog opens.
        PromotionNetwork.getInstance().apiInit(null, webviewType, forced, apiInitListener);
    }

    /**
     * Shows server-configured custom contents by key. BOARD and VIEW record a badge request time,
     * as NEWS and NOTICE do, while SPOT and DIRECT do not. DIRECT builds its init response locally
     * and opens at once; the other types go through apiInit with content_key.
     */
    public void showCustomContents(Promotion.PromotionCustomType type, String content_key, final Promotion.PromotionViewListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        if (!(AuthImpl.getInstance().getIsInitialize() || AuthV4Impl.getInstance().isSetup())) {
            if (listener != null) {
                ResultAPI resultApi = new ResultAPI(ResultAPI.Code.PromotionNotInitialized, "");
                listener.onPromotionView(resultApi, Promotion.PromotionViewResultType.CLOSED);
            }
            return;
        }

        // A null or empty key ends the call after one log line, before any badge bookkeeping or
        // request takes place.
        if (TextUtils.isEmpty(content_key)) {
            Logger.w(Promotion.TAG, "[Mercury::init] request failed : content_key is empty");
            return;
        }

        Promotion.PromotionWebviewType webviewType = null;
        Promotion.PromotionBadgeTarget badgeTarget = null;

        switch (type) {
            case BOARD:
                webviewType = Promotion.PromotionWebviewType.CUSTOM_BOARD;
                break;

            case VIEW:
                webviewType = Promotion.PromotionWebviewType.CUSTOM_VIEW;
                break;

            case SPOT:
                webviewType = Promotion.PromotionWebviewType.SPOT;
                break;

            case DIRECT:
                webviewType = Promotion.PromotionWebviewType.DIRECT;
                break;
        }

        // badgeTarget stays null for SPOT and DIRECT. The next switch touches
        // PromotionBadgeManager only for the two types where it was set, so
        // memorizeContentsRequest never receives null here.
        switch (type) {
            case BOARD:
                badgeTarget = Promotion.PromotionBadgeTarget.CUSTOMBOARD;
                break;

            case VIEW:
                badgeTarget = Promotion.PromotionBadgeTarget.CUSTOMVIEW;
                break;
        }

        switch (type) {
            case BOARD:
                PromotionBadgeManager.memorizeContentsRequest(badgeTarget);
                break;

            case VIEW:
                PromotionBadgeManager.memorizeContentsRequest(badgeTarget);
                break;
        }

        // Same bridge as in showPromotion, sharing mShowing and the promotion slot. Custom
        // contents and promotions therefore exclude each other.
        final PromotionDialog.PromotionDialogListener innerListener = new PromotionDialog.PromotionDialogListener() {
            @Override
            public void needDialogClosed(ResultAPI resultApi) {
                mPromotionDialog.dismissMercury();
                mPromotionDialog = null;
                mPromotionDialogListener = null;
                mShowing = false;

                Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());

                listener.onPromotionView(resultApi, Promotion.PromotionViewResultType.CLOSED);
            }

            @Override
            public void onDialogShow() {
                ResultAPI resultAPI = new ResultAPI();

                Logger.apiCallbackLog(Promotion.TAG, fApiName, resultAPI.toString());

                listener.onPromotionView(resultAPI, Promotion.PromotionViewResultType.OPENED);
            }

            @Override
            public void onPlaybackStart(ResultAPI resultAPI) {
                listener.onPromotionView(resultAPI, Promotion.PromotionViewResultType.START_PLAYBACK);
            }

            @Override
            public void onPlaybackFinish(ResultAPI resultAPI) {
                listener.onPromotionView(resultAPI, Promotion.PromotionViewResultType.FINISH_PLAYBACK);
            }
        };

        final HttpClient.HttpRequestListener apiInitListener = new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                if (!resultApi.isSuccess()) {
                    Logger.w(Promotion.TAG, "[Mercury::init] request failed : " + resultApi.toString());
                    Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());
                    listener.onPromotionView(resultApi, Promotion.PromotionViewResultType.CLOSED);
                    return;
                }

                PromotionNetwork.ResponseInit responseInit = new PromotionNetwork.ResponseInit(response.content);
                // A non-200 body is reported as PromotionResponseFailShowCustomContents, which
                // separates these failures from showPromotion's.
                if (responseInit.result_code != 200) {
                    Logger.w(Promotion.TAG, "[Mercury::init] response failed : " + response.toString());
                    ResultAPI resultAPIOut = new ResultAPI(ResultAPI.Code.PromotionResponseFailShowCustomContents, response.toString());
                    Logger.apiCallbackLog(Promotion.TAG, fApiName, resultAPIOut.toString());
                    listener.onPromotionView(resultAPIOut, Promotion.PromotionViewResultType.CLOSED);
                    return;
                }

                Logger.i(Promotion.TAG, "[Mercury::init] success : " + responseInit.toString());

                if (mShowing) {
                    String errMsg = "API Call Duplicated : " + fApiName;
                    ResultAPI resultAPIOut = new ResultAPI(ResultAPI.Code.PromotionAlreadyShowing, errMsg);
                    listener.onPromotionView(resultAPIOut, Promotion.PromotionViewResultType.CLOSED);
                } else {
                    mShowing = true;
                    mPromotionDialog = new PromotionDialog(Configuration.getContext());
                    mPromotionDialogListener = innerListener;
                    // Custom contents are never shown-always.
                    mPromotionDialog.show(responseInit, false, innerListener);
                }
            }
        };

        // DIRECT skips the server. A one-entry init response is assembled as JSON text, pointing
        // at the NEW_PROMOTION base URL plus /news/direct, in fullscreen style. JSONObject.quote
        // escapes the key and wraps it in quotes, so a key containing a quote or a backslash still
        // yields valid JSON. The other keys are unquoted, which the org.json parser accepts.
        if (type == Promotion.PromotionCustomType.DIRECT) {
            String initData = "{result_code:200, result_message:\"Success\", count:1," +
                    "webview:[{url:\"" + UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION) + "/news/direct\", type_webview:\"direct\", content_key:" + JSONObject.quote(content_key) + ", style:\"fullscreen\"}]}";

            PromotionNetwork.ResponseInit responseInit = new PromotionNetwork.ResponseInit(initData);
            // Same duplicate rule as on the network path, but checked synchronously, so a DIRECT
            // call made while any promotion dialog is open fails immediately.
            if (mShowing) {
                String errMsg = "API Call Duplicated : " + fApiName;
                ResultAPI resultAPIOut = new ResultAPI(ResultAPI.Code.PromotionAlreadyShowing, errMsg);
                listener.onPromotionView(resultAPIOut, Promotion.PromotionViewResultType.CLOSED);
            } else {
                mShowing = true;
                mPromotionDialog = new PromotionDialog(Configuration.getContext());
                mPromotionDialogListener = innerListener;
                mPromotionDialog.show(responseInit, false, innerListener);
            }
        } else {
            // Non-DIRECT types pass content_key, so the server answers for that specific content.
            PromotionNetwork.getInstance().apiInit(content_key, webviewType, false, apiInitListener);
        }
    }

    /**
     * Always requests the OFFERWALL webview with no content key and never shown-always. It uses
     * the separate offerwall slot and mShowingOfferwall, so it does not block, and is not blocked
     * by, showPromotion.
     */
    public void showOfferwall(final Promotion.PromotionViewListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        if (!(AuthImpl.getInstance().getIsInitialize() || AuthV4Impl.getInstance().isSetup())) {
            if (listener != null) {
                ResultAPI resultApi = new ResultAPI(ResultAPI.Code.PromotionNotInitialized, "");
                listener.onPromotionView(resultApi, Promotion.PromotionViewResultType.CLOSED);
            }
            return;
        }

        final PromotionDialog.PromotionDialogListener innerListener = new PromotionDialog.PromotionDialogListener() {
            @Override
            public void needDialogClosed(ResultAPI resultApi) {
                // Clears the offerwall slot only; a promotion dialog open at the same time is
                // untouched.
                mPromotionDialogOfferwall.dismissOfferwall();
                mPromotionDialogOfferwall = null;
                mPromotionDialogOfferwallListener = null;
                mShowingOfferwall = false;

                Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());

                listener.onPromotionView(resultApi, Promotion.PromotionViewResultType.CLOSED);
            }

            @Override
            public void onDialogShow() {
                ResultAPI resultAPI = new ResultAPI();

                Logger.apiCallbackLog(Promotion.TAG, fApiName, resultAPI.toString());

                listener.onPromotionView(resultAPI, Promotion.PromotionViewResultType.OPENED);
            }

            @Override
            public void onPlaybackStart(ResultAPI resultAPI) {
                listener.onPromotionView(resultAPI, Promotion.PromotionViewResultType.START_PLAYBACK);
            }

            @Override
            public void onPlaybackFinish(ResultAPI resultAPI) {
                listener.onPromotionView(resultAPI, Promotion.PromotionViewResultType.FINISH_PLAYBACK);
            }
        };

        HttpClient.HttpRequestListener apiInitListener = new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                if (!resultApi.isSuccess()) {
                    Logger.w(Promotion.TAG, "[Offerwall::apiInit] request failed : " + resultApi.toString());
                    Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());
                    listener.onPromotionView(resultApi, Promotion.PromotionViewResultType.CLOSED);
                    return;
                }

                PromotionNetwork.ResponseInit responseInit = new PromotionNetwork.ResponseInit(response.content);
                if (responseInit.result_code != 200) {
                    Logger.w(Promotion.TAG, "[Mercury::init] response failed : " + response.toString());
                    // A non-200 body is reported as PromotionResponseFailShowOfferwall with the
                    // raw response text.
                    ResultAPI resultAPIOut = new ResultAPI(ResultAPI.Code.PromotionResponseFailShowOfferwall, response.toString());
                    Logger.apiCallbackLog(Promotion.TAG, fApiName, resultAPIOut.toString());
                    listener.onPromotionView(resultAPIOut, Promotion.PromotionViewResultType.CLOSED);
                } else {
                    Logger.i(Promotion.TAG, "[Mercury::init] success : " + responseInit.toString());
                    if (mShowingOfferwall) {
                        String errMsg = "Duplicated Call of : " + fApiName;
                        ResultAPI resultAPIOut = new ResultAPI(ResultAPI.Code.PromotionAlreadyShowing, errMsg);
                        listener.onPromotionView(resultAPIOut, Promotion.PromotionViewResultType.CLOSED);
                    } else {
                        mShowingOfferwall = true;

                        // Refreshes the cached offerwall state from this response's first entry.
                        // getOfferwallState then reflects the latest server answer even if the
                        // request from initialize failed.
                        if (!Property.getInstance().isLoaded()) {
                            Property.getInstance().loadProperties(Configuration.getContext());
                        }
                        Property.getInstance().setValue("promotion.offerwall_state", Integer.toString(responseInit.webview_infos.get(0).state));
                        Property.getInstance().writeProperties(Configuration.getContext());

                        mPromotionDialogOfferwall = new PromotionDialog(Configuration.getContext());
                        mPromotionDialogOfferwallListener = innerListener;
                        mPromotionDialogOfferwall.show(responseInit, false, innerListener);
                    }
                }
            }
        };

        PromotionNetwork.getInstance().apiInit(null, Promotion.PromotionWebviewType.OFFERWALL, false, apiInitListener);
    }

    /**
     * Asks the server whether a review prompt is due and, if so, opens a three-choice confirmation
     * dialog. Each choice is logged to the server through logReview and reported to the caller as
     * Success with CLOSED.
     */
    public void showReview(final Promotion.PromotionViewListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        if (!(AuthImpl.getInstance().getIsInitialize() || AuthV4Impl.getInstance().isSetup())) {
            if (listener != null) {
                ResultAPI resultApi = new ResultAPI(ResultAPI.Code.PromotionNotInitialized, "");
                listener.onPromotionView(resultApi, Promotion.PromotionViewResultType.CLOSED);
            }
            return;
        }

        HttpClient.HttpRequestListener apiReviewListener = new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                if (!resultApi.isSuccess()) {
                    Logger.w(Promotion.TAG, "[apiReview] request failed : " + resultApi.toString());
                    Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());
                    listener.onPromotionView(resultApi, Promotion.PromotionViewResultType.CLOSED);
                    return;
                }

                final PromotionNetwork.ResponseReview responseReview = new PromotionNetwork.ResponseReview(response.content);
                Logger.i(Promotion.TAG, "[apiReview] request success : " + responseReview.toString());

                // The checks run in order. A non-200 code is a failure. A state other than 1 means
                // no prompt is due and is reported as Success with CLOSED, without any dialog. An
                // empty url, title or message is a data failure. Only a state-1 response with all
                // three fields filled opens the dialog.
                if (responseReview.result_code != 200) {
                    Logger.w(Promotion.TAG, "[apiReview] response error : " + responseReview.toString());
                    ResultAPI resultApiOut = new ResultAPI(ResultAPI.Code.PromotionResponseFailShowReview, response.toString());
                    Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApiOut.toString());
                    listener.onPromotionView(resultApiOut, Promotion.PromotionViewResultType.CLOSED);
                } else if (responseReview.state != 1) {
                    Logger.w(Promotion.TAG, "[apiReview] response state is not 1(true) : " + responseReview.toString());
                    ResultAPI resultApiOut = new ResultAPI(ResultAPI.Code.Success, response.toString());
                    Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApiOut.toString());
                    listener.onPromotionView(resultApiOut, Promotion.PromotionViewResultType.CLOSED);
                } else if ("".equals(responseReview.url)
                        || "".equals(responseReview.label_title)
                        || "".equals(responseReview.label_msg)
                        ) {
                    Logger.w(Promotion.TAG, "[apiReview] response data error : " + responseReview.toString());
                    ResultAPI resultApiOut = new ResultAPI(ResultAPI.Code.PromotionResponseFailShowReview, response.toString());
                    Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApiOut.toString());
                    listener.onPromotionView(resultApiOut, Promotion.PromotionViewResultType.CLOSED);
                } else {
                    if (mShowingReview) {
                        String errMsg = "Duplicated Call of : " + fApiName;
                        ResultAPI resultAPIOut = new ResultAPI(ResultAPI.Code.PromotionAlreadyShowing, errMsg);
                        listener.onPromotionView(resultAPIOut, Promotion.PromotionViewResultType.CLOSED);
                    } else {
                        // Cleared by each of onReview, onNext and onCancel before the caller is
                        // notified; onDialogShow leaves it set while the dialog stays up.
                        mShowingReview = true;

                        // 컨펌창 띄우기..
                        PromotionReviewDialog promotionReviewDialog = new PromotionReviewDialog(Configuration.getContext(), responseReview, new PromotionReviewDialog.PromotionReviewDialogListener() {
                            @Override
                            public void onReview() {
                                // Each choice maps to a fixed log token and result message: ok and
                                // OK for review, next and NEXT for later, no and NO for cancel.
                                mShowingReview = false;
                                logReview("ok");
                                ResultAPI resultAPIOut = new ResultAPI(ResultAPI.Code.Success, "OK");
                                Logger.apiCallbackLog(Promotion.TAG, fApiName, resultAPIOut.toString());
                                listener.onPromotionView(resultAPIOut, Promotion.PromotionViewResultType.CLOSED);
                            }
                            @Override
                            public void onNext() {
                                mShowingReview = false;
                                logReview("next");
                                ResultAPI resultAPIOut = new ResultAPI(ResultAPI.Code.Success, "NEXT");
                                Logger.apiCallbackLog(Promotion.TAG, fApiName, resultAPIOut.toString());
                                listener.onPromotionView(resultAPIOut, Promotion.PromotionViewResultType.CLOSED);
                            }
                            @Override
                            public void onCancel() {
                                mShowingReview = false;
                                logReview("no");
                                ResultAPI resultAPIOut = new ResultAPI(ResultAPI.Code.Success, "NO");
                                Logger.apiCallbackLog(Promotion.TAG, fApiName, resultAPIOut.toString());
                                listener.onPromotionView(resultAPIOut, Promotion.PromotionViewResultType.CLOSED);
                            }

                            @Override
                            public void onDialogShow() {
                                ResultAPI resultAPI = new ResultAPI();

                                Logger.apiCallbackLog(Promotion.TAG, fApiName, resultAPI.toString());

                                listener.onPromotionView(resultAPI, Promotion.PromotionViewResultType.OPENED);
                            }
                        });
                        promotionReviewDialog.show();
                    }
                }
            }
        };

        // The review request has no parameters here; the response handler above decides every
        // outcome.
        PromotionNetwork.getInstance().apiReview(apiReviewListener);
    }

    /**
     * Fire-and-forget variant of showReview for callers that have no listener. Results are only
     * written to the debug log.
     */
    public void showNativeReview() {
        Logger.apiCalledLog(Promotion.TAG, "");
        showReview(new Promotion.PromotionViewListener() {
            @Override
            public void onPromotionView(ResultAPI resultApi, Promotion.PromotionViewResultType type) {
                Logger.d(Promotion.TAG, "ShowReview result " + resultApi.getMessage() + ", type : " + type.toString());
            }
        });
    }

    /**
     * Reports the user's review choice to the server. The outcome is only logged and never reaches
     * the showReview caller, which has already been notified.
     */
    private void logReview(String oStrUserSelected) {
        PromotionNetwork.getInstance().apiReviewClick(oStrUserSelected, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                if (!resultApi.isSuccess()) {
                    Logger.w(Promotion.TAG, "[Mercury::loggingReview] request failed : " + resultApi.toString());
                } else {
                    PromotionNetwork.ResponseReviewClick responseLoggingReview = new PromotionNetwork.ResponseReviewClick(response.content);
                    Logger.i(Promotion.TAG, "[Mercury::ResponseLoggingReview] " + responseLoggingReview.toString());
                }
            }
        });
    }

    /**
     * Requests the more-games data and shows an exit dialog with three choices. Each choice is
     * logged through logExit and reported to the listener, and mShowingExit blocks a second dialog
     * while one is open.
     */
    public void showExit(final Promotion.PromotionViewListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        HttpClient.HttpRequestListener apiMoregamesListener = new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                if (!resultApi.isSuccess()) {
                    Logger.w(Promotion.TAG, "[Mercury::apiMoregames] request failed : " + resultApi.toString());
                    Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());
                    listener.onPromotionView(resultApi, Promotion.PromotionViewResultType.CLOSED);
                    return;
                }

                final PromotionNetwork.ResponseMoregames responseApiMoregames = new PromotionNetwork.ResponseMoregames(response.content);
                Logger.i(Promotion.TAG, "[Mercury::ResponseApiMoregames] " + responseApiMoregames.toString());

                if (responseApiMoregames.result_code != 200) {

                }

                // Duplicate guard, cleared by every choice callback before the listener runs.
                if (mShowingExit) {
                    String errMsg = "Duplicated Call of : " + fApiName;
                    ResultAPI resultAPIOut = new ResultAPI(ResultAPI.Code.PromotionAlreadyShowing, errMsg);
                    listener.onPromotionView(resultAPIOut, Promotion.PromotionViewResultType.CLOSED);
                } else {
                    mShowingExit = true;

                    PromotionExitDialog promotionExitDialog = new PromotionExitDialog(Configuration.getContext(), responseApiMoregames, new PromotionExitDialog.PromotionExitDialogListener() {
                        @Override
                        public void onMoreGames() {
                            mShowingExit = false;

                            logExit("more");
                            ResultAPI resultAPIOut = new ResultAPI(ResultAPI.Code.Success, "MORE");
                            Logger.apiCallbackLog(Promotion.TAG, fApiName, resultAPIOut.toString());
                            listener.onPromotionView(resultAPIOut, Promotion.PromotionViewResultType.CLOSED);
                        }

                        @Override
                        public void onExit() {
                            mShowingExit = false;

                            logExit("close");
                            ResultAPI resultAPIOut = new ResultAPI(ResultAPI.Code.Success, "CLOSE");
                            Logger.apiCallbackLog(Promotion.TAG, fApiName, resultAPIOut.toString());
                            listener.onPromotionView(resultAPIOut, Promotion.PromotionViewResultType.CLOSED);

                            ResultAPI resultAPIOut2 = new ResultAPI(ResultAPI.Code.Success, "EXIT");
                            Logger.apiCallbackLog(Promotion.TAG, fApiName, resultAPIOut2.toString());
                            listener.onPromotionView(resultAPIOut2, Promotion.PromotionViewResultType.NEED_TO_EXIT);
                        }

                        @Override
                        public void onCancel() {
                            mShowingExit = false;

                            logExit("cancel");
                            ResultAPI resultAPIOut = new ResultAPI(ResultAPI.Code.Success, "CANCEL");
                            Logger.apiCallbackLog(Promotion.TAG, fApiName, resultAPIOut.toString());
                            listener.onPromotionView(resultAPIOut, Promotion.PromotionViewResultType.CLOSED);
                        }

                        @Override
                        public void onDialogShow() {
                            ResultAPI resultAPI = new ResultAPI();

                            Logger.apiCallbackLog(Promotion.TAG, fApiName, resultAPI.toString());

                            listener.onPromotionView(resultAPI, Promotion.PromotionViewResultType.OPENED);
                        }
                    });
                    promotionExitDialog.show();
                }
            }
        };

        PromotionNetwork.getInstance().apiMoregames(apiMoregamesListener);
    }

    /**
     * Sends the exit-dialog choice token, which is more, close or cancel; the outcome is only
     * logged.
     */
    private void logExit(String oStrUserSelected) {
        PromotionNetwork.getInstance().apiMoregamesClick(oStrUserSelected, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                if (!resultApi.isSuccess()) {
                    Logger.w(Promotion.TAG, "[Mercury::loggingMoregames] request failed : " + resultApi.toString());
                } else {
                    PromotionNetwork.ResponseMoregamesClick responseLoggingMoregames = new PromotionNetwork.ResponseMoregamesClick(response.content);
                    Logger.i(Promotion.TAG, "[Mercury::ResponseLoggingMoregames] " + responseLoggingMoregames.toString());
                }
            }
        });
    }

    // Video 재생 완료
    private void logVideoEnd(int pid) {
        // Reports that the video with this pid played to the end. onActivityResult calls it when
        // the player returns result 0.
        PromotionNetwork.getInstance().apiVideoEnd(pid, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                if (!resultApi.isSuccess()) {
                    Logger.w(Promotion.TAG, "[Mercury::loggingVideoEnd] request failed : " + resultApi.toString());
                } else {
                    PromotionNetwork.ResponseVideoEnd responseVideoEnd = new PromotionNetwork.ResponseVideoEnd(response.content);
                    Logger.w(Promotion.TAG, "[Mercury::ResponseloggingVideoEnd] " + responseVideoEnd.toString());
                }
            }
        });
    }

    // Video 재생 중단
    private void logVideoClose(int pid, String type, String reason, int runtime) {
        // Reports an interrupted playback: type says who ended it, reason says why, and runtime is
        // the number of seconds watched, as computed in onActivityResult.
        PromotionNetwork.getInstance().apiVideoClose(pid, type, reason, runtime, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                if (!resultApi.isSuccess()) {
                    Logger.w(Promotion.TAG, "[Mercury::loggingVideoClose] request failed : " + resultApi.toString());
                } else {
                    PromotionNetwork.ResponseVideoClose responseVideoClose = new PromotionNetwork.ResponseVideoClose(response.content);
                    Logger.w(Promotion.TAG, "[Mercury::ResponseloggingVideoClose] " + responseVideoClose.toString());
                }
            }
        });
    }

    /**
     * Returns the URL and request parameters for each matching webview instead of showing a
     * dialog, so the caller can present the content itself. The type mapping matches
     * showCustomContents, but no badge time is recorded.
     */
    public void getViewInfo(Promotion.PromotionCustomType type, String content_key, final Promotion.PromotionViewInfoListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        if (!(AuthImpl.getInstance().getIsInitialize() || AuthV4Impl.getInstance().isSetup())) {
            if (listener != null) {
                ResultAPI resultApi = new ResultAPI(ResultAPI.Code.PromotionNotInitialized, "");
                listener.onReceiveInfo(resultApi, null);
            }
            return;
        }

        Promotion.PromotionWebviewType webviewType = null;

        switch (type) {
            case BOARD:
                webviewType = Promotion.PromotionWebviewType.CUSTOM_BOARD;
                break;

            case VIEW:
                webviewType = Promotion.PromotionWebviewType.CUSTOM_VIEW;
                break;

            case SPOT:
                webviewType = Promotion.PromotionWebviewType.SPOT;
                break;

            case DIRECT:
                webviewType = Promotion.PromotionWebviewType.DIRECT;
                break;
        }

        PromotionNetwork.getInstance().apiInit(content_key, webviewType, false, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                if (!resultApi.isSuccess()) {
                    Logger.w(Promotion.TAG, "[Mercury::init] request failed : " + resultApi.toString());
                    Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());
                    listener.onReceiveInfo(resultApi, null);
                    return;
                }

                int i;

                PromotionNetwork.ResponseInit responseInit = new PromotionNetwork.ResponseInit(response.content);
                if (responseInit.result_code != 200) {
                    Logger.w(Promotion.TAG, "[Mercury::init] response failed : " + response.toString());
                    Logger.apiCallbackLog(Promotion.TAG, fApiName, new ResultAPI(ResultAPI.Code.PromotionResponseFailGetViewInfo, response.toString()).toString());
                    listener.onReceiveInfo(new ResultAPI(ResultAPI.Code.PromotionResponseFailGetViewInfo, response.toString()), null);
                    return;
                }

                Logger.i(Promotion.TAG, "[Mercury::init] success : " + responseInit.toString());

                ArrayList<Promotion.PromotionViewInfo> retVal = new ArrayList<Promotion.PromotionViewInfo>();

                try {
                    // Each entry becomes a small JSON object with forced set to "on", which
                    // generateRequestObject wraps into the full request body, paired with the
                    // entry's url. An exception ends the loop early, but the entries already built
                    // are still delivered.
                    for (i=0; i<responseInit.webview_infos.size(); ++i) {
                        PromotionNetwork.ResponseInit.WebviewInfo info = responseInit.webview_infos.get(i);

                        JSONObject promotion = new JSONObject();
                        try {
                            promotion.put("content_key", info.content_key);
                            promotion.put("pid", info.pid);
                            promotion.put("type_webview", info.type_webview);
                            promotion.put("forced", "on");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        JSONObject param = PromotionNetwork.getInstance().generateRequestObject(promotion);
                        Promotion.PromotionViewInfo info2 = new Promotion.PromotionViewInfo(info.url, param.toString());

                        retVal.add(info2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The success result passed on is the transport ResultAPI, not one built from
                // result_code.
                Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());

                final ArrayList<Promotion.PromotionViewInfo> finalRetVal = retVal;
                // Only the success result is posted to the main looper. The two failure callbacks
                // above run directly on the thread that delivered the HTTP response.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onReceiveInfo(resultApi, finalRetVal);
                    }
                });
            }
        });
    }

    /**
     * Requests every webview type in one call. It returns a badge for each news, notice, custom
     * board or custom view entry whose badge window is open and whose contents have not been
     * opened since the window began. Other webview types, and entries without a badge, are
     * skipped.
     */
    public void getBadgeInfo(final Promotion.PromotionBadgeInfoListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        if (!(AuthImpl.getInstance().getIsInitialize() || AuthV4Impl.getInstance().isSetup())) {
            if (listener != null) {
                ResultAPI resultApi = new ResultAPI(ResultAPI.Code.PromotionNotInitialized, "");
                listener.onReceiveInfo(resultApi, null);
            }
            return;
        }

        PromotionNetwork.getInstance().apiInit(null, Promotion.PromotionWebviewType.ALL, false, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                int i;
                ArrayList<Promotion.PromotionBadge> retVal = new ArrayList<Promotion.PromotionBadge>();

                if (!resultApi.isSuccess()) {
                    Logger.w(Promotion.TAG, "[Mercury::initAll] request failed : " + resultApi.toString());
                    Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());
                    listener.onReceiveInfo(resultApi, null);
                    return;
                }

                PromotionNetwork.ResponseInit responseInit = new PromotionNetwork.ResponseInit(response.content);
                if (responseInit.result_code != 200) {
                    Logger.w(Promotion.TAG, "[Mercury::initAll] response failed : " + response.toString());
                    Logger.apiCallbackLog(Promotion.TAG, fApiName, new ResultAPI(ResultAPI.Code.PromotionResponseFailGetBadgeInfo, response.toString()).toString());
                    listener.onReceiveInfo(new ResultAPI(ResultAPI.Code.PromotionResponseFailGetBadgeInfo, response.toString()), null);
                    return;
                }

                Logger.i(Promotion.TAG, "[Mercury::initAll] success : " + responseInit.toString());

                try {
                    for (i=0; i<responseInit.webview_infos.size(); ++i) {
                        PromotionNetwork.ResponseInit.WebviewInfo webviewInfo = responseInit.webview_infos.get(i);
                        PromotionNetwork.ResponseInit.WebviewInfo.Badge badge = webviewInfo.badge;

                        if (badge == null) {
                            continue;
                        }

                        Promotion.PromotionBadgeTarget target;
                        // The continue in this switch's default applies to the enclosing for loop,
                        // so entries of any unlisted type are skipped.
                        switch (webviewInfo.type_webview) {
                            case "news":
                                target = Promotion.PromotionBadgeTarget.NEWS;
                                break;

                            case "notice":
                                target = Promotion.PromotionBadgeTarget.NOTICE;
                                break;

                            case "custom_board":
                                target = Promotion.PromotionBadgeTarget.CUSTOMBOARD;
                                break;

                            case "custom_view":
                                target = Promotion.PromotionBadgeTarget.CUSTOMVIEW;
                                break;

                            default:
                                continue;
                        }

                        String key = webviewInfo.content_key;
                        // Badge 관련..
                        long now = System.currentTimeMillis() / 1000;
                        // startdate is in epoch seconds and is compared with now computed the same
                        // way. expire arrives in hours and is converted to seconds.
                        long startdate = badge.startdate;
                        long expire = badge.expire * 3600; // unit : second

                        Logger.i(Promotion.TAG, "[Mercury::initBadge] onHttpRequest() : ");
                        Logger.i(Promotion.TAG, " :: now....is = " + now);
                        Logger.i(Promotion.TAG, " :: startdate = " + startdate);
                        Logger.i(Promotion.TAG, " :: expire at = " + (startdate + expire));
                        Logger.i(Promotion.TAG, " :: showed at = " + PromotionBadgeManager.getTimeContentsRequested(target));

                        // A badge is returned when now lies in [startdate, startdate + expire) and
                        // the matching screen was last opened before startdate. Example: startdate
                        // 1000 and expire 2 give the window 1000 to 8199. With now at 5000 and a
                        // last open at 900 the badge is shown; a last open at 1200 hides it,
                        // because the contents were viewed after the badge began.
                        if (startdate <= now && now < (startdate + expire)
                                && PromotionBadgeManager.getTimeContentsRequested(target) < startdate) {
                            retVal.add(new Promotion.PromotionBadge(target, key, badge.type_badge));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());

                final ArrayList<Promotion.PromotionBadge> finalRetVal = retVal;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onReceiveInfo(resultApi, finalRetVal);
                    }
                });
            }
        });
    }

    /**
     * Reads the state cached by initialize or showOfferwall. "0" is DISABLED and "1" is ENABLED. A
     * missing key is turned into an empty string so the string switch cannot throw, and it, like
     * any other value, maps to UNKNOWN.
     */
    public Promotion.OfferwallState getOfferwallState() {
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(Configuration.getContext());
        }
        String value = Property.getInstance().getValue("promotion.offerwall_state");
        if (value == null) {
            value = "";
        }

        Promotion.OfferwallState retVal = Promotion.OfferwallState.UNKNOWN;
        switch (value) {
            case "0":
                retVal = Promotion.OfferwallState.DISABLED;
                break;

            case "1":
                retVal = Promotion.OfferwallState.ENABLED;
                break;

            default:
                retVal = Promotion.OfferwallState.UNKNOWN;
                break;
        }

        return retVal;
    }

    /**
     * Stored in PromotionNetwork; handleIAP reads it back as the purchase's additional info.
     */
    public void setAdditionalInfo(final String additionalInfo) {
        PromotionNetwork.setAdditionalInfo(additionalInfo);
    }

    public String getAddtionalInfo() {
        return PromotionNetwork.getAddtionalInfo();
    }

    /**
     * Fetches app-invitation data. A null listener ends the call after one log line, so nothing is
     * requested.
     */
    public void getAppInvitationData(final Promotion.AppInvitationDataListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        if (listener == null) {
            Logger.w(Promotion.TAG, "getAppInvitationData listener is null");
            return;
        }

        if (!(AuthImpl.getInstance().getIsInitialize() || AuthV4Impl.getInstance().isSetup())) {
            if (listener != null) {
                ResultAPI resultApi = new ResultAPI(ResultAPI.Code.PromotionNotInitialized, "");
                listener.onAppInvitationData(resultApi, null);
            }
            return;
        }

        PromotionNetwork.getInstance().appInvitationData(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(final ResultAPI resultApi, final HttpClient.HttpClientResponse response) {
                // 네트워크 성공
                if (resultApi.isSuccess() && response != null) {
                    Logger.i(Promotion.TAG, "[getAppInvitationData] acquisition network : "
                            + resultApi + ", HttpClientResponse : " + response);
                    try {
                        // A missing body is routed through JSONException, so the catch below
                        // reports PromotionResponseFailGetAppInvitationData as it does for any
                        // parse error.
                        if (response.content == null) {
                            throw new JSONException("response acquisition data is null");
                        }
                        final JSONObject object = new JSONObject(response.content);
                        final int resultCode = object.getInt("result_code");
                        final String resultMessage = object.getString("result_message");
                        final ResultAPI result;
                        Promotion.AppInvitationData info = null;
                        // result_code 200 builds AppInvitationData from the whole body. Any other
                        // code reports failure with the server's result_message and null data. A
                        // missing result_code or result_message field throws and lands in the
                        // catch.
                        if (resultCode == 200) {
                            result = new ResultAPI(ResultAPI.Code.Success, resultMessage);
                            info = new Promotion.AppInvitationData(response.content);
                        } else {
                            result = new ResultAPI(ResultAPI.Code.PromotionResponseFailGetAppInvitationData, resultMessage);
                        }
                        Logger.d(Promotion.TAG, "[getAppInvitationData] result : "
                                + result + ", AppInvitationData : " + info);
                        Logger.apiCallbackLog(Promotion.TAG, fApiName, result.toString());
                        listener.onAppInvitationData(result, info);
                    } catch (Exception e) {
                        final String log = "[getAppInvitationData] error : " + e.toString();
                        Logger.w(Promotion.TAG, log);
                        final ResultAPI result = new ResultAPI(ResultAPI.Code.PromotionResponseFailGetAppInvitationData, log);
                        Logger.apiCallbackLog(Promotion.TAG, fApiName, result.toString());
                        listener.onAppInvitationData(result, null);
                    }
                }
                // 네트워크 실패
                else {
                    // A network failure, or a success without a response object, is posted to the
                    // main looper. The parsed outcomes above are delivered on the callback thread.
                    Logger.w(Promotion.TAG, "[getAppInvitationData] acquisition network fail : " + resultApi);
                    Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAppInvitationData(resultApi, null);
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends the one-time companion report for the logged-in user and does nothing before login. A
     * stored marker whose value equals its own key means the report was already sent. The marker
     * is written only after a 200 response, so failed attempts are retried on the next call.
     */
    public void setAcquisitionAchieved() {
        Logger.getCallMethodName(2);
        if (isLoggedIn == false) {
            return;
        }

        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(Configuration.getContext());
        }

        String value = Property.getInstance().getValue("promotion.is_companion_sended");
        // Any value other than the exact marker, including null, counts as not yet sent.
        if (value == null || !value.equals("promotion.is_companion_sended")) {
            PromotionNetwork.getInstance().apiInit(null, Promotion.PromotionWebviewType.COMPANION, false, new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                    if (!resultApi.isSuccess()) {
                        Logger.w(Promotion.TAG, "[apiInit] request failed : " + resultApi.toString());
                        return;
                    }

                    PromotionNetwork.ResponseInit responseInit = new PromotionNetwork.ResponseInit(response.content);
                    if (responseInit.result_code != 200) {
                        Logger.w(Promotion.TAG, "[apiInit] response failed : " + responseInit.toString());
                    } else {
                        Logger.i(Promotion.TAG, "[apiInit] response success : " + responseInit.toString());
                        if (!Property.getInstance().isLoaded()) {
                            Property.getInstance().loadProperties(Configuration.getContext());
                        }
                        Property.getInstance().setValue("promotion.is_companion_sended", "promotion.is_companion_sended");
                        Property.getInstance().writeProperties(Configuration.getContext());
                    }
                }
            });
        } else {
            Logger.i(Promotion.TAG, "sendCompanion log exist : skip sending..");
        }

    }

    /**
     * Logging in drains any queued events if engagement is ready. Logging out also switches
     * engagement off, so setEngagementReady(true) must be called again after the next login.
     */
    public void setLoggedIn(boolean isLoggedIn) {
        this.isLoggedIn = isLoggedIn;
        if (isLoggedIn) {
            handleEvents();
        } else {
            setEngagementReady(false);
        }
    }

    /**
     * Reapplies the system UI flags while a promotion dialog is up; only the promotion slot is
     * checked, not the offerwall.
     */
    public void onResume(Activity activity) {
        if (mPromotionDialog != null) {
            if (mPromotionDialog.isShowing()) {
                Android.setSystemUiVisibility(activity.getWindow().getDecorView());
            }
        }
    }

    public Promotion.EngagementListener getEngagementListener() {
        return engagementListener;
    }

    public void setEngagementListener(Promotion.EngagementListener listener) {
        this.engagementListener = listener;
    }

    /**
     * Enabling requires, in this order, that engagement is not already ready, that the user is
     * logged in and that a listener is registered. Each failed condition returns its own code and
     * leaves the flag false. The companion report is attempted as soon as login is confirmed, even
     * when the listener is missing. Disabling always succeeds.
     */
    public ResultAPI setEngagementReady(boolean oValue) {
        ResultAPI resultApi;
        if (oValue) {
            Logger.w(Promotion.TAG, "Try to enable");
            if (!isReadyToProcess) {
                if (isLoggedIn) {
                    Logger.d(Promotion.TAG, "Logged in OK.");
                    PromotionImpl.getInstance().setAcquisitionAchieved();
                    if (engagementListener != null) {
                        Logger.d(Promotion.TAG, "listener registered OK");
                        isReadyToProcess = true;
                        // The flag is set before handleEvents, so events that were queued earlier
                        // are processed right away.
                        handleEvents();
                        Logger.w(Promotion.TAG, "set true");
                        resultApi = new ResultAPI(ResultAPI.Code.Success, "set true");
                    } else {
                        Logger.d(Promotion.TAG, "listener NOT registered");
                        resultApi = new ResultAPI(ResultAPI.Code.UserEngagementListenerNotRegistered, "listener NOT registered");
                    }
                } else {
                    Logger.w(Promotion.TAG, "NOT logged in.");
                    resultApi = new ResultAPI(ResultAPI.Code.UserEngagementNotLogined, "NOT logged in");
                }
            } else {
                Logger.w(Promotion.TAG, "Already set enabled");
                resultApi = new ResultAPI(ResultAPI.Code.UserEngagementAlreadySetReady, "Already set enabled");
            }
        } else {
            Logger.w(Promotion.TAG, "Try to disable");
            isReadyToProcess = false;
            Logger.w(Promotion.TAG, "set false");
            resultApi = new ResultAPI(ResultAPI.Code.Success, "set false");
        }

        return resultApi;
    }

    /**
     * Parses uri into an event, queues it if validation passes, then tries to process the queue.
     * It returns true only when the event was queued. Parse errors are caught, so a malformed URI
     * returns false instead of throwing. Events are queued even when engagement is not ready, and
     * they wait for login and setEngagementReady(true).
     */
    public boolean processURI(String uri) {
        Logger.apiCalledLog(Promotion.TAG, uri);
        boolean retVal = false;

        try {
            UserEngagementEvent uee;
            uee = new UserEngagementEvent(uri);
            Logger.w(Promotion.TAG, uee.toJson().toString());

            if (uee.getValidationResult() == UserEngagementEvent.ValidationResult.OK) {
                // Interwork-style schemes jump to the front of the queue, so they run before
                // ordinary events already waiting. Several such events therefore run newest first.
                if (uee.getScheme().equals("interwork")
                        || uee.getScheme().equals("httpsrwork")
                        || uee.getScheme().equals("intent")
                ) {
                    // interworking scheme 일 경우 queue jump (pushpop)
                    userEngagementEvents.add(0, uee);
                } else {
                    userEngagementEvents.add(uee);
                }
                handleEvents();
                retVal = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.apiReturnLog(Promotion.TAG, Boolean.toString(retVal));
        return retVal;
    }

    public void consumeCoupon(String couponCode, final CouponListener listener) {
        UserEngagementCoupon coupon = new UserEngagementCoupon(couponCode, listener);
        coupon.consume();
    }

    /**
     * Processes one event per call. It returns without work when not ready or not logged in, and
     * closes the batch when the queue is empty. Handlers that finish synchronously call it again,
     * and async handlers call it from their callbacks, so the next event starts only after the
     * current one ends.
     */
    private void handleEvents() {
        // When processing is switched off mid-batch, for example by an IAP purchase, the FINISH
        // for the batch that already began is still sent, once.
        if (!isReadyToProcess) {
            if (isLoggedIn && isRuningHandleEvent) {
                engagementListener.onEngagement(new ResultAPI(), Promotion.EngagementEventType.EVENT_TYPE, Promotion.EngagementEventState.FINISH, null);
                isRuningHandleEvent = false;
            }
            return;
        }

        if (isLoggedIn == false) return;

        // BEGIN and FINISH bracket a batch: BEGIN when the first event is taken, FINISH when the
        // queue is later found empty. Example: with two queued events, the first call sends BEGIN
        // and runs event 1, the second runs event 2, and the third finds the queue empty and sends
        // FINISH.
        if (userEngagementEvents.isEmpty()) {
            if (isRuningHandleEvent) {
                engagementListener.onEngagement(new ResultAPI(), Promotion.EngagementEventType.EVENT_TYPE, Promotion.EngagementEventState.FINISH, null);
                isRuningHandleEvent = false;
            }
            return;
        } else {
            if (!isRuningHandleEvent) {
                engagementListener.onEngagement(new ResultAPI(), Promotion.EngagementEventType.EVENT_TYPE, Promotion.EngagementEventState.BEGIN, null);
                isRuningHandleEvent = true;
            }
        }

        Logger.w(Promotion.TAG, "[UserEngagementImpl::handleEvents]");

        // Stack
        UserEngagementEvent userEngagementEvent = userEngagementEvents.get(0);
        // The event is removed before dispatch, so a handler that calls handleEvents does not see
        // the same event again.
        userEngagementEvents.remove(0);

        Logger.w(Promotion.TAG, "[UserEngagementImpl::handleEvents] Event : " + userEngagementEvent.toJson().toString());

        // SDK 내 핸들 할 수 있는 로직이 있으면 처리.
        switch (userEngagementEvent.getHost()) {
            // Only the hive host is routed to SDK handlers. The game host goes to the app, and any
            // other host is dropped.
            case "hive": {
                switch (userEngagementEvent.getScheme()) {
                    case "intent": {
                        // intent:///hivesampleapp/authlogin?param1=1&param2=2&params3=3#Intent;package=com.galvivo.sample;scheme=hivesample;end
                        // intent:///hivesampleapp/promotioncoupon?couponid=Abcdefg00#Intent;package=com.galvivo.sample;scheme=hivesample;end
                        // intent:///hivesampleapp/offerwallshow#Intent;package=com.galvivo.sample;scheme=hivesample;end
                        // intent:///hivesampleapp/promotionshow?type=news#Intent;package=com.galvivo.sample;scheme=hivesample;end
                        // intent:///hivesampleapp/promotionshow?type=notice#Intent;package=com.galvivo.sample;scheme=hivesample;end
                        // intent:///hivesampleapp/promotionshow?type=custom_view&content_key=fghjklmnbv#Intent;package=com.galvivo.sample;scheme=hivesample;end
                        String api = userEngagementEvent.getPath();
                        // Intent URIs and interwork URIs resolve the same way: the path selects an
                        // InterworkApi and the parsed query becomes the parameters. When
                        // handleInterwork reports that the event was not taken up, the next event
                        // is started here. Otherwise the handler is responsible for continuing the
                        // queue.
                        HashMap<String, String> param = userEngagementEvent.getHashMapQuery();
                        if (!handleInterwork(api, param)) {
                            handleEvents();
                        }
                    }
                    break;

                    // SDK 에 따라 Interworking Scheme 을 변경할 수 있음.
                    case "httpsrwork":
                    case "interwork":
                    default: {
                        // interwork://auth/authlogin?param1=1&param2=2&params3=3
                        // interwork://userengagement/promotioncoupon?couponid=abcf_code_qwere
                        // interwork://promotion/offerwallshow
                        // interwork://promotion/promotionshow?type=news
                        // interwork://promotion/promotionshow?type=notice
                        // interwork://promotion/promotionshow?type=custom_view&content_key=fghjklmnbv
                        // httpsrwork://userengagement/promotioncoupon?couponid=abcf_code_qwere
                        // httpsrwork://promotion/offerwallshow

                        String api = userEngagementEvent.getPath();
                        // Any scheme other than intent, including unknown ones, takes this
                        // interwork branch.
                        HashMap<String, String> param = userEngagementEvent.getHashMapQuery();
                        if (!handleInterwork(api, param)) {
                            handleEvents();
                        }
                    }
                    break;
                }
            }
            break;

            case "game": {
                // Pass the game event to the app as api (path) and param (query)
                String api = userEngagementEvent.getPath();
                // The raw query string is passed rather than a parsed map, inside a JSON object
                // with api and param keys. It is sent as START immediately followed by END.
                String param = userEngagementEvent.getQuery();

                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj.put("api", api);
                    jsonObj.put("param", param);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                engagementListener.onEngagement(new ResultAPI(), Promotion.EngagementEventType.EVENT, Promotion.EngagementEventState.START, jsonObj);
                engagementListener.onEngagement(new ResultAPI(), Promotion.EngagementEventType.EVENT, Promotion.EngagementEventState.END, jsonObj);
                // Game events complete synchronously, so processing moves straight on to the next
                // event.
                handleEvents();
            }
            break;

            default: {
                Logger.w(Promotion.TAG, "[UserEngagementImpl::handleEvents] Unknown host..");
                handleEvents();
            }
            break;
        }
    }

    /**
     * Returns true only when a handler has taken on the job of calling handleEvents itself. False
     * tells handleEvents to continue with the next event. Unknown paths and the GAME target return
     * false.
     */
    private boolean handleInterwork(String api, HashMap<String, String> parameter) {
        boolean retVal = false;
        InterworkApi interworkApi = InterworkApi.getInterworkApi(api);
        if (interworkApi != null) {
            switch (interworkApi.getInterworkTarget()) {
                case AUTH: {
                    retVal = handleAuth(interworkApi, parameter);
                }
                break;
                case SOCIAL: {
                    retVal = handleSocial(interworkApi, parameter);
                }
                break;
                case PROMOTION: {
                    retVal = handlePromotion(interworkApi, parameter);
                }
                break;
                case USERENGAGEMENT: {
                    retVal = handleUserEngagement(interworkApi, parameter);
                }
                break;
                case IAP: {
                    retVal = handleIAP(interworkApi, parameter);
                }
                break;
            }
        }
        return retVal;
    }

    /**
     * Handles IAP paths. Both known paths return true, because each branch calls handleEvents
     * itself, either immediately or from the purchase callback.
     */
    private boolean handleIAP(InterworkApi interworkApi, HashMap<String, String> parameter) {
        boolean retVal = true;

        switch (interworkApi) {
            // iap event
            // -  iappurchase    : 결제
            case IAPPURCHASE: {
                // The purchase carries the additional info set through setAdditionalInfo. After
                // the purchase completes, or when marketpid is missing, readiness is switched off
                // before handleEvents. The batch then closes with FINISH, and the remaining events
                // wait until the app calls setEngagementReady(true) again.
                String marketPid = parameter.get("marketpid");
                String additionalInfo = PromotionImpl.getInstance().getAddtionalInfo();
                this.onEngagementStart(Promotion.EngagementEventType.IAP_PURCHASE);
                if (marketPid != null) {
                    IAPV4.purchase(marketPid, additionalInfo, new IAPV4.IAPV4PurchaseListener() {
                        @Override
                        public void onIAPV4Purchase(ResultAPI resultApi, IAPV4.IAPV4Receipt receipt) {
                            JSONObject jsonObj = new JSONObject();
                            try {
                                jsonObj.put("iapV4Receipt", receipt);
                                PromotionImpl.this.onEngagementEnd(resultApi, Promotion.EngagementEventType.IAP_PURCHASE, jsonObj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            PromotionImpl.isReadyToProcess = false;
                            PromotionImpl.this.handleEvents();
                        }
                    });
                } else {
                    JSONObject jsonObj = new JSONObject();
                    try {
                        jsonObj.put("iapV4Receipt", null);
                        // A missing marketpid still produces START and END, with
                        // UserEngagementEmptyMarketPid and a null receipt.
                        PromotionImpl.this.onEngagementEnd(new ResultAPI(-1, ResultAPI.Code.UserEngagementEmptyMarketPid, "marketpid is null"), Promotion.EngagementEventType.IAP_PURCHASE, jsonObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    PromotionImpl.isReadyToProcess = false;
                    PromotionImpl.this.handleEvents();
                }
            }
            break;
            // -  iappromote : 프로모션 상품으로 결제 요청
            case IAPPROMOTE: {
                String marketPid = parameter.get("marketpid");
                this.onEngagementStart(Promotion.EngagementEventType.IAP_PROMOTE);
                if (marketPid != null) {
                    // IAPPROMOTE only stores the market product id in IAPV4Impl and ends at once.
                    // No purchase starts here, and readiness stays on.
                    IAPV4Impl.getInstance().setPromotePurchaseMarketPid(marketPid);
                    this.onEngagementEnd(new ResultAPI(), Promotion.EngagementEventType.IAP_PROMOTE, null);
                } else {
                    this.onEngagementEnd(new ResultAPI(ResultAPI.Code.UserEngagementEmptyMarketPid, "marketpid is null"), Promotion.EngagementEventType.IAP_PROMOTE, null);
                }

                this.handleEvents();
            }
            break;
            default: {
                retVal = false;
            }
            break;
        }
        return retVal;
    }

    /**
     * Handles AUTHLOGIN for v1 accounts only, and only when there is no logged-in account with a
     * uid; it then opens the account login. It returns true only when login was started. v4,
     * unknown vid types and already-logged-in users return false, so handleEvents moves on without
     * sending START or END.
     */
    private boolean handleAuth(InterworkApi interworkApi, HashMap<String, String> parameter) {
        boolean retVal = false;
        String vidType = new String();

        // vidType stays empty unless the current AccountV4 has exactly v1 or v4, and an empty type
        // matches neither branch below.
        AuthV4Impl.AccountV4 accountV4 = AuthV4Impl.getAccountV4();
        if (accountV4 != null) {
            if (accountV4.vidType.equals("v1")) {
                vidType = "v1";
            } else if (accountV4.vidType.equals("v4")) {
                vidType = "v4";
            }
        }

        switch (interworkApi) {
            // auth event
            // - authlogin : 계정 연동
            case AUTHLOGIN: {
                Logger.d(Promotion.TAG, "[UserEngagementImpl::handleAuth] AUTHLOGIN");
                if (vidType.equals("v1")) {
                    Auth.Account account = AuthImpl.getInstance().getAccount();
                    if (isLoggedIn && account != null && account.uid != null) {
                        Logger.d(Promotion.TAG, "[UserEngagementImpl::handleAuth] AUTHLOGIN : Only guest user is acceptable.");
                    } else {
                        this.onEngagementStart(Promotion.EngagementEventType.AUTH_LOGIN_VIEW);
                        Auth.login(Auth.LoginType.ACCOUNT, new Auth.AuthLoginListener() {
                            @Override
                            public void onAuthLogin(ResultAPI resultApi, Auth.LoginType type, Auth.Account currentAccount, Auth.Account usedAccount) {
                                JSONObject jsonObj = new JSONObject();
                                if (resultApi.isSuccess()) {
                                    try {
                                        jsonObj.put("loginType", type.name());
                                        // currentAccount and usedAccount are serialised only on
                                        // success. A failure sends an empty JSON object together
                                        // with the error result.
                                        jsonObj.put("currentAccount", currentAccount.toJSON());
                                        jsonObj.put("usedAccount", usedAccount.toJSON());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                PromotionImpl.this.onEngagementEnd(resultApi, Promotion.EngagementEventType.AUTH_LOGIN_VIEW, jsonObj);
                                PromotionImpl.this.handleEvents();
                            }
                        });
                        retVal = true;
                    }
                } else if (vidType.equals("v4")) {
                    Logger.d(Promotion.TAG, "[UserEngagementImpl::handleAuth] AUTHLOGIN : Not Supprot On AuthV4");
                } else {
                    Logger.d(Promotion.TAG, "[UserEngagementImpl::handleAuth] AUTHLOGIN : vidType type is unknown : " + vidType);
                }
            }
            break;

            default: {
                Logger.d(Promotion.TAG, "[UserEngagementImpl::handleAuth] default");
            }
            break;
        }
        return retVal;
    }

    /**
     * Handles social paths. v1 accounts need a vid and go through SocialHiveImpl. v4 accounts
     * support only cafe and inquiry, through AuthV4Impl. Any case that starts nothing returns
     * false with no START or END sent.
     */
    private boolean handleSocial(InterworkApi interworkApi, HashMap<String, String> parameter) {
        boolean retVal = false;

        String vidType = new String();
        String vid = null;

        AuthV4Impl.AccountV4 accountV4 = AuthV4Impl.getAccountV4();
        if (accountV4 != null) {
            vid = accountV4.vid;
            if (accountV4.vidType.equals("v1")) {
                vidType = "v1";
            } else if (accountV4.vidType.equals("v4")) {
                vidType = "v4";
            }
        }

        switch (interworkApi) {
            // Social Event..
            case SOCIALCAFE: {
                Logger.d(Promotion.TAG, "[UserEngagementImpl::handleSocial] SOCIALCAFE");
                if (vidType.equals("v1")) {
                    if (vid != null) {
                        this.onEngagementStart(Promotion.EngagementEventType.SOCIAL_CAFE_VIEW);
                        SocialHiveImpl.getInstance().showHiveDialog(SocialHive.HiveDialogType.CAFE, vid, new SocialHive.ShowHiveDialogListener() {
                            @Override
                            public void onShowHiveDialog(ResultAPI result) {
                                PromotionImpl.this.onEngagementEnd(result, Promotion.EngagementEventType.SOCIAL_CAFE_VIEW, null);
                                PromotionImpl.this.handleEvents();
                            }
                        });
                        retVal = true;
                    }
                } else if (vidType.equals("v4")) {
                    // v4 accounts need no vid; AuthV4Impl opens the cafe for the current session.
                    this.onEngagementStart(Promotion.EngagementEventType.SOCIAL_CAFE_VIEW);
                    AuthV4Impl.getInstance().showCafe(new AuthV4.AuthV4ShowCafeListener() {
                        @Override
                        public void onAuthV4ShowCafe(ResultAPI result) {
                            PromotionImpl.this.onEngagementEnd(result, Promotion.EngagementEventType.SOCIAL_CAFE_VIEW, null);
                            PromotionImpl.this.handleEvents();
                        }
                    });
                    retVal = true;
                }
            }
            break;

            case SOCIALINQUIRY: {
                Logger.d(Promotion.TAG, "[UserEngagementImpl::handleSocial] SOCIALINQUERY");
                if (vidType.equals("v1")) {
                    if (vid != null) {
                        this.onEngagementStart(Promotion.EngagementEventType.SOCIAL_INQUIRY_VIEW);
                        SocialHiveImpl.getInstance().showHiveDialog(SocialHive.HiveDialogType.INQUIRY, vid, new SocialHive.ShowHiveDialogListener() {
                            @Override
                            public void onShowHiveDialog(ResultAPI result) {
                                PromotionImpl.this.onEngagementEnd(result, Promotion.EngagementEventType.SOCIAL_INQUIRY_VIEW, null);
                                PromotionImpl.this.handleEvents();
                            }
                        });
                        retVal = true;
                    }
                } else if (vidType.equals("v4")) {
                    this.onEngagementStart(Promotion.EngagementEventType.SOCIAL_INQUIRY_VIEW);
                    AuthV4Impl.getInstance().showInquiry(new AuthV4.AuthV4ShowInquiryListener() {
                        @Override
                        public void onAuthV4ShowInquiry(ResultAPI result) {
                            PromotionImpl.this.onEngagementEnd(result, Promotion.EngagementEventType.SOCIAL_INQUIRY_VIEW, null);
                            PromotionImpl.this.handleEvents();
                        }
                    });
                    retVal = true;
                }
            }
            break;

            case SOCIALINVITATION: {
                Logger.d(Promotion.TAG, "[UserEngagementImpl::handleSocial] SOCIALINVIATATION");
                if (vidType.equals("v1")) {
                    // Invitation requires both the account vid and a uid query parameter, and the
                    // message text is sent empty.
                    String targetUid = parameter.get("uid");
                    String message = "";
                    if ( vid != null && targetUid != null) {
                        SocialHive.MessageContent messageContent = new SocialHive.MessageContent(null, targetUid, message, "", "", false);
                        this.onEngagementStart(Promotion.EngagementEventType.SOCIAL_INVITATION_VIEW);
                        SocialHiveImpl.getInstance().sendInvitationMessage(messageContent, new SocialHive.SendMessageListener() {
                            @Override
                            public void onSendMessage(ResultAPI result) {
                                PromotionImpl.this.onEngagementEnd(result, Promotion.EngagementEventType.SOCIAL_INVITATION_VIEW, null);
                                PromotionImpl.this.handleEvents();
                            }
                        });
                        retVal = true;
                    }
                } else if (vidType.equals("v4")) {
                    // AuthV4는 Inviation 문구를 지원하지 않음.
                }
            }
            break;

            case SOCIALMESSAGE: {
                Logger.d(Promotion.TAG, "[UserEngagementImpl::handleSocial] SOCIALMESSAGE");
                if (vidType.equals("v1")) {
                    String targetUid = parameter.get("uid");
                    // The text parameter may be absent, in which case null is passed as the
                    // message.
                    String message = parameter.get("text");
                    if ( vid != null && targetUid != null) {
                        SocialHive.MessageContent messageContent = new SocialHive.MessageContent(null, targetUid, message, "", "", false);
                        this.onEngagementStart(Promotion.EngagementEventType.SOCIAL_MESSAGE);
                        SocialHiveImpl.getInstance().sendMessage(messageContent, new SocialHive.SendMessageListener() {
                            @Override
                            public void onSendMessage(ResultAPI result) {
                                PromotionImpl.this.onEngagementEnd(result, Promotion.EngagementEventType.SOCIAL_MESSAGE, null);
                                PromotionImpl.this.handleEvents();
                            }
                        });
                        retVal = true;
                    }
                } else if (vidType.equals("v4")) {
                    // AuthV4는 Mesage 문구를 지원하지 않음.
                }
            }
            break;

            default: {
                Logger.d(Auth.TAG, "[Auth::handleSocial] default");
            }
            break;
        }
        return retVal;
    }

    /**
     * Handles promotion paths. Each case that starts something returns true and continues the
     * queue from its CLOSED callback or its response callback.
     */
    private boolean handlePromotion(InterworkApi interworkApi, HashMap<String, String> parameter) {
        boolean retVal = false ;

        switch (interworkApi) {
            case PROMOTIONSHOW:     {
                Logger.d(Promotion.TAG, "[UserEngagementImpl::handlePromotion] PROMOTIONSHOW");
                String viewId = parameter.get("type");
                String contentKey = parameter.get("content_key");
                // Without a type parameter nothing is shown and false is returned.
                if (viewId != null) {
                    // An open promotion dialog is closed first through its own listener. That also
                    // notifies whoever opened it with CLOSED, and frees the shared slot for the
                    // new view.
                    if (PromotionImpl.getInstance().mPromotionDialogListener != null) {
                        PromotionImpl.getInstance().mPromotionDialogListener.needDialogClosed(new ResultAPI());
                    }
                    this.onEngagementStart(Promotion.EngagementEventType.PROMOTION_VIEW);
                    Promotion.PromotionViewListener viewListener = new Promotion.PromotionViewListener() {
                        @Override
                        public void onPromotionView(ResultAPI resultApi, Promotion.PromotionViewResultType type) {
                            // OPENED and the playback types are ignored. Only CLOSED ends the
                            // engagement and resumes the queue, so the queue waits for as long as
                            // the view stays open.
                            switch (type) {
                                case OPENED:
                                    break;

                                case CLOSED:
                                    PromotionImpl.this.onEngagementEnd(resultApi, Promotion.EngagementEventType.PROMOTION_VIEW, null);
                                    PromotionImpl.this.handleEvents();
                                    break;
                            }
                        }
                    };
                    // news and notice open shown-always. Any other type opens custom VIEW contents
                    // keyed by content_key, or by the type value itself when content_key is
                    // absent. Example: type=custom_view&content_key=abc opens key abc, while
                    // type=spring opens key spring.
                    if (viewId.equals("news")) {
                        PromotionImpl.getInstance().showPromotion(Promotion.PromotionViewType.NEWS, true, viewListener);
                    } else if (viewId.equals("notice")) {
                        PromotionImpl.getInstance().showPromotion(Promotion.PromotionViewType.NOTICE, true, viewListener);
                    } else {
                        PromotionImpl.getInstance().showCustomContents(Promotion.PromotionCustomType.VIEW, contentKey != null ? contentKey : viewId, viewListener);
                    }
                    retVal = true;
                }
            }
            break;

            case OFFERWALLSHOW:    {
                Logger.d(Promotion.TAG, "[UserEngagementImpl::handlePromotion] OFFERWALLSHOW");
                this.onEngagementStart(Promotion.EngagementEventType.OFFERWALL_VIEW);
                PromotionImpl.getInstance().showOfferwall(new Promotion.PromotionViewListener() {
                    @Override
                    public void onPromotionView(ResultAPI resultApi, Promotion.PromotionViewResultType type) {
                        switch (type) {
                            case OPENED:
                                break;

                            case CLOSED:
                                PromotionImpl.this.onEngagementEnd(resultApi, Promotion.EngagementEventType.OFFERWALL_VIEW, null);
                                PromotionImpl.this.handleEvents();
                                break;
                        }
                    }
                });
                retVal = true;
            }
            break;

            case PROMOTIONCOMPANION: {
                // A missing or empty cid or tid is sent as an empty string, so the request body
                // always has both keys.
                String cid = parameter.get("cid");
                String tid = parameter.get("tid");

                JSONObject jsonObject = new JSONObject();
                try {
                    if (TextUtils.isEmpty(cid)) {
                        cid = "";
                    }
                    jsonObject.put("cid", cid);

                    if (TextUtils.isEmpty(tid)) {
                        tid = "";
                    }
                    jsonObject.put("tid", tid);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                this.onEngagementStart(Promotion.EngagementEventType.COMPANION);
                PromotionNetwork.getInstance().apiInit(null, Promotion.PromotionWebviewType.COMPANION, false, jsonObject, new HttpClient.HttpRequestListener() {
                    @Override
                    public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                        // The engagement end and the next event run before the response is
                        // examined, so the queue proceeds whatever the server answered; the checks
                        // below only log.
                        PromotionImpl.this.onEngagementEnd(resultApi, Promotion.EngagementEventType.COMPANION, null);
                        PromotionImpl.this.handleEvents();

                        if (!resultApi.isSuccess()) {
                            Logger.w(Promotion.TAG, "[apiInit/userengagement_companion] request failed : " + resultApi.toString());
                            return;
                        }

                        PromotionNetwork.ResponseInit responseInit = new PromotionNetwork.ResponseInit(response.content);
                        if (responseInit.result_code != 200) {
                            Logger.w(Promotion.TAG, "[apiInit/userengagement_companion] response failed : " + responseInit.toString());
                        } else {
                            Logger.i(Promotion.TAG, "[apiInit/userengagement_companion] response success : " + responseInit.toString());
                        }
                    }
                });

                retVal = true;
            }
            break;

            default: {
                Logger.d(Promotion.TAG, "[UserEngagementImpl::handlePromotion] default");
            }
            break;
        }

        return retVal;
    }

    /**
     * Handles coupon paths. A missing couponid sends START and END with
     * UserEngagementEmptyCouponId and returns false, letting handleEvents continue at once.
     */
    private boolean handleUserEngagement(InterworkApi interworkApi, HashMap<String, String> parameter) {
        boolean retVal = false;

        switch (interworkApi) {
            // UserEngagement Event
            // - promotioncoupon : 쿠폰등록
            case PROMOTIONCOUPON: {
                Logger.d(Promotion.TAG, "[UserEngagementImpl::handleUserEngagement] PROMOTIONCOUPON");
                String couponCode = parameter.get("couponid");
                this.onEngagementStart(Promotion.EngagementEventType.COUPON);
                if (couponCode != null) {
                    this.consumeCoupon(couponCode, new CouponListener() {
                        @Override
                        public void onCouponConsume(ResultAPI resultApi, UserEngagementCoupon.CouponConsumeResult resultCode, String resultMessage) {
                            JSONObject jsonObj = new JSONObject();
                            // A null resultCode leaves the JSON empty, but END is still sent with
                            // resultApi.
                            if (resultCode != null) {
                                try {
                                    jsonObj.put("code", resultCode.getValue());
                                    jsonObj.put("message", resultMessage);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            PromotionImpl.this.onEngagementEnd(resultApi, Promotion.EngagementEventType.COUPON, jsonObj);
                            PromotionImpl.this.handleEvents();
                        }
                    });
                    retVal = true;
                } else {
                    this.onEngagementEnd(new ResultAPI(-1, ResultAPI.Code.UserEngagementEmptyCouponId, "couponid is null"), Promotion.EngagementEventType.COUPON, null);
                }
            }
            break;

            default: {
                Logger.d(Promotion.TAG, "[UserEngagementImpl::handleUserEngagement] default");
            }
            break;
        }

        return retVal;
    }

    /**
     * Both helpers do nothing when no listener is registered, so handlers can call them
     * unconditionally.
     */
    private void onEngagementStart(Promotion.EngagementEventType type) {
        if (engagementListener != null) {
            engagementListener.onEngagement(new ResultAPI(), type, Promotion.EngagementEventState.START, null);
        }
    }

    private void onEngagementEnd(ResultAPI result, Promotion.EngagementEventType type, JSONObject resultJsonObject) {
        if (engagementListener != null) {
            engagementListener.onEngagement(result, type, Promotion.EngagementEventState.END, resultJsonObject);
        }
    }

    /**
     * Handles the return of the video player started with YOUTUBE_VIDEO_PLAY_REQUEST. It reports
     * playback logs to the server and the outcome to the promotion dialog's requirement listener.
     * Other request codes only produce the debug line.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Logger.d(Promotion.TAG, "onActivityResult :: requestCode :  " + requestCode + ", resultCode : " + resultCode);
        // Only the promotion slot is consulted. Without an open promotion dialog, the server log
        // is still sent but no listener is notified.
        PromotionView.PromotionViewRequirementListener listener = null;
        if (mPromotionDialog != null) {
            listener = mPromotionDialog.getPromotionViewRequirementListener();
        }

        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(Configuration.getContext());
        }
        Property.getInstance().getValue("promotion.video_promotion_pid");

        // Watch time in whole seconds since the stored start time. A missing value defaults to
        // now, giving 0. Example: a start of 10000 ms and now at 25500 ms give 15. A start in the
        // future is clamped to 0.
        String start_at_str = Property.getInstance().getValue("promotion.video_promotion_start_at", String.valueOf(System.currentTimeMillis()));
        long startAt = Long.valueOf(start_at_str);
        long now = System.currentTimeMillis();

        int nRuntime = (int)((now - startAt) / 1000); // unit second..
        if (nRuntime < 0) {
            nRuntime = 0;
        }

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == YOUTUBE_VIDEO_PLAY_REQUEST) {
                ResultAPI resultApi;
                // On RESULT_OK, data and its pid extra are required, and pid must be a decimal
                // integer. result 0 means playback finished, 1 means the user pressed close, and 2
                // means a player error with its message. Anything else, including a missing extra
                // read as -1, is an unknown error.
                int result = data.getIntExtra("result", -1);
                String errorMessage = data.getStringExtra("errorMessage");

                int nPid;
                String pid = data.getStringExtra("pid");
                nPid = Integer.valueOf(pid);

                switch (result) {
                    case 0: {
                        // success 결과 콜백
                        resultApi = new ResultAPI(ResultAPI.Code.PromotionFinishPlayback, "");
                        logVideoEnd(nPid);
                    }
                    break;

                    case 1: {
                        // cancel 결과 콜백
                        resultApi = new ResultAPI(ResultAPI.Code.PromotionCancelPlayback, "");
                        logVideoClose(nPid, "button", "", nRuntime); // 강제 종료 button, 에러 ""
                    }
                    break;

                    case 2: {
                        // error 결과 콜백
                        resultApi = new ResultAPI(ResultAPI.Code.PromotionYTPlayerError, "unable to play");
                        logVideoClose(nPid, "forced", errorMessage, nRuntime); // 강제 종료 forced, 에러 errorMessage
                    }
                    break;

                    default: {
                        resultApi = new ResultAPI(ResultAPI.Code.PromotionYTPlayerError, "unknown error");
                        logVideoClose(nPid, "forced", "undefined", nRuntime); // 강제 종료 forced, 에러 undefined
                    }
                    break;
                }

                if (listener != null) {
                    listener.onPlaybackFinish(resultApi);
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancelled player is always reported as PromotionYTPlayerError. The close log is
            // sent only when data carries a non-empty pid and the promotion.video_promotion_pid
            // property is non-empty.
            if (requestCode == YOUTUBE_VIDEO_PLAY_REQUEST) {
                ResultAPI resultApi;

                resultApi = new ResultAPI(ResultAPI.Code.PromotionYTPlayerError, "unknown error");
                if (data != null) {
                    String pid = data.getStringExtra("pid");
                    if (!TextUtils.isEmpty(pid)) {
                        int nPid = Integer.valueOf(pid);
                        // 만일, setvideopromotionlock이 false 였다면.. onPlaybackStart로 불리지 않았을 것이므로..
                        if (!TextUtils.isEmpty(Property.getInstance().getValue("promotion.video_promotion_pid"))) {
                            logVideoClose(nPid, "forced", "unknown", nRuntime); // 강제 종료 forced, 에러 undefined
                        }
                    }
                }

                if (listener != null) {
                    listener.onPlaybackFinish(resultApi);
                }
            }
        }
    }
}
