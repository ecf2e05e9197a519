package com.daldavel.module;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.daldavel.module.manager.ModuleEngagement;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.promotion.PromotionImpl;
import com.galvivo.userengagement.UserEngagementCoupon;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public class C2SModuleEngagement extends C2SModule {
    private static final String LOG_TAG = "C2SModule";
    /**
     * Schemes that arrive before any instance exists wait here. This queue and
     * handlersToBeProcessed are filled in lockstep, so the n-th handler belongs to the n-th
     * scheme.
     */
    private static Queue<C2SModuleArgument> schemesToBeProcessed = new LinkedList<>();
    private static Queue<C2SModuleCompletionHandler> handlersToBeProcessed = new LinkedList<>();

    /**
     * Written from the coupon callback with the last consume result code, which starts at 0.
     * ConsumeCoupon returns this call's code if the callback ran synchronously, and Success
     * otherwise, leaving the outcome to the handler.
     */
    private static int resultConsumeCoupon = 0;
    /**
     * Set only by SetReady. Until then ConsumeCoupon returns FailOperation before registering its
     * handler.
     */
    private static boolean readyToDoEngagement = false;
    /**
     * Holds the argument built at an engagement START. The matching END reads it back, so a START
     * must precede its END for the END result to carry start parameters.
     */
    private static C2SModuleArgument engageStartArg = null;
    private static Promotion.EngagementListener engagementListener;
    private static final String UA_COMPANION_READY = "ua_companion_ready";

    private static void storeSchemeAndHandler(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
        schemesToBeProcessed.add(arg);
        handlersToBeProcessed.add(handler);
    }

    private void handleScheme() {
        Iterator<C2SModuleArgument> i1 = schemesToBeProcessed.iterator();
        Iterator<C2SModuleCompletionHandler> i2 = handlersToBeProcessed.iterator();
        // Pairs stop at the shorter queue. Entries are only read, never removed, so a second
        // instance would replay every stored scheme.
        while(i1.hasNext() && i2.hasNext()) {
            ProcessScheme(i1.next(), i2.next());
        }
    }

    private static C2SModuleEngagement instance = null;
    public C2SModuleEngagement() {
        super();
        instance = this;

        // Replays queued schemes now that instance is set. Set instance first, or ProcessScheme
        // would just queue them again.
        handleScheme();
    }

    public static Gson gson =  new GsonBuilder().registerTypeAdapter(C2SModuleArgument.class, new C2SModule.C2SModuleArgumentDeserializer()).create();

    /**
     * Null or empty input is not parsed. It reaches the argument overload as null and comes back
     * as InvalidArg. Unparseable JSON returns InvalidJsonFormat instead.
     */
    public static C2SModuleError ProcessScheme(String argString) {
        C2SModuleArgument arg = null;
        if( argString != null && !argString.isEmpty()){
            try {
                arg = gson.fromJson(argString, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.INVALID_JSON_FORMAT.toString(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return ProcessScheme( arg, null);
    }
    public static C2SModuleError ProcessScheme(String argString, C2SModuleCompletionHandler handler) {
        C2SModuleArgument arg = null;
        if( argString != null && !argString.isEmpty()){
            try {
                arg = gson.fromJson(argString, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.INVALID_JSON_FORMAT.toString(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return ProcessScheme( arg, handler);
    }

    public static C2SModuleError ProcessScheme(C2SModuleArgument arg) {
        return ProcessScheme( arg, null);
    }
    /**
     * Returns InvalidArg when arg is null or its "scheme" is empty. Otherwise it returns Success,
     * whether the scheme is sent on now or queued until an instance exists.
     */
    public static C2SModuleError ProcessScheme(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
        C2SModuleError error = null;
        // A default handler reports through delegate. It takes the result once the scheme is sent
        // on, now or when the queue is replayed.
        if (handler == null) {
            handler = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(final C2SModuleArgument arg, final C2SModuleError error) {
                    delegate.C2SModuleResult(C2SModuleApi.EngagementProcessScheme, arg, error);
                }
            };
        }

        if (null == arg) {
            error = new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.INVALID_ARGUMENT.toString(), C2SModuleError.Code.InvalidArg);
            return error;
        }

        String scheme = arg.getString("scheme");

        String data = null;
        if (null != arg.getString("data")) {
            data = arg.getString("data");
        }

        if (TextUtils.isEmpty(scheme)) {
            error = new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.INVALID_ARGUMENT.toString(), C2SModuleError.Code.InvalidArg);
        } else {
            // Before construction there is no instance, so the scheme is stored and later replayed
            // by handleScheme.
            if (null == instance) {
                storeSchemeAndHandler(arg, handler);
                error = new C2SModuleError();
            } else {
                boolean processed = PromotionImpl.INSTANCE.processURI(scheme);
                error = new C2SModuleError();
                handler.onComplete(arg, processed ? error : new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.FAILED_OPERATION.toString(), C2SModuleError.Code.FailOperation));
            }
        }
        return error;
    }

    /**
     * Unlike ProcessScheme, a parse failure here reports the parser's own message rather than the
     * fixed INVALID_JSON_FORMAT text.
     */
    public static C2SModuleError ConsumeCoupon(String argString) {
        C2SModuleArgument arg = null;
        if(argString != null && !argString.isEmpty()) {
            try {
                arg = gson.fromJson(argString, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return ConsumeCoupon(arg, null);
    }
    public static C2SModuleError ConsumeCoupon(String argString, C2SModuleCompletionHandler handler) {
        C2SModuleArgument arg = null;
        if(argString != null && !argString.isEmpty()) {
            try {
                arg = gson.fromJson(argString, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return ConsumeCoupon(arg, handler);
    }

    public static C2SModuleError ConsumeCoupon(C2SModuleArgument arg) {
        return ConsumeCoupon(arg, null);
    }
    /**
     * Checks run in order: null argument, not ready, then an empty couponId. The handler is pushed
     * after the couponId check, so an empty couponId leaves no pushed handler behind.
     */
    public static C2SModuleError ConsumeCoupon(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
        C2SModuleError error = null;
        if (handler == null) {
            handler = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(final C2SModuleArgument arg, final C2SModuleError error) {
                    delegate.C2SModuleResult(C2SModuleApi.EngagementConsumeCoupon, arg, error);
                }
            };
        }

        if (null == arg) {
            error = new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.INVALID_ARGUMENT.toString(), C2SModuleError.Code.InvalidArg);
            return error;
        }

        if (!readyToDoEngagement) {
            error = new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.FAILED_OPERATION.toString(), C2SModuleError.Code.FailOperation);
            return error;
        }

        String couponId = arg.getString("couponId");
        String queryData = null;
        if (!TextUtils.isEmpty(arg.getString("queryData")))
            queryData = arg.getString("queryData");

        if (TextUtils.isEmpty(couponId)) {
            error = new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.INVALID_ARGUMENT.toString(), C2SModuleError.Code.InvalidArg);
        } else {
            // Pushed before consuming, so the callback's Pop can find it. Every result pops it.
            C2SModule.completionHandlerList.Push(C2SModuleApi.EngagementConsumeCoupon, handler);
            final int[] consumeResult = { ResultAPI.Code.Success.getValue() };
            PromotionImpl.INSTANCE.consumeCoupon(couponId, new UserEngagementCoupon.CouponListener() {
                @Override
                public void onCouponConsume(@NotNull ResultAPI result, @Nullable UserEngagementCoupon.CouponConsumeResult coupon, @NotNull String from2Sdk) {
                    resultConsumeCoupon = result.getErrorCode();
                    consumeResult[0] = resultConsumeCoupon;

                    if (result.getCode() == ResultAPI.Code.Success) {
                        C2SModuleArgument arg = new C2SModuleArgument();
                        // Reached only on Success, where coupon is expected to be non-null.
                        arg.putData("code", coupon.getValue());
                        arg.putData("message", from2Sdk);

                        C2SModule.completionHandlerList.Pop(C2SModuleApi.EngagementConsumeCoupon, arg, new C2SModuleError());
                    } else {
                        C2SModule.completionHandlerList.Pop(C2SModuleApi.EngagementConsumeCoupon, new C2SModuleArgument(), new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.FAILED_OPERATION.toString(), C2SModuleError.Code.FailOperation));
                    }
                }
            });

            if (consumeResult[0] == ResultAPI.Code.Success.getValue()) {
                error = new C2SModuleError();
            } else {
                error = new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.FAILED_OPERATION.toString(), C2SModuleError.Code.FailOperation);
            }
        }
        return error;
    }

    public static C2SModuleError SetReady(String argString) {
        C2SModuleArgument arg = null;
        if(argString != null && !argString.isEmpty()) {
            try {
                arg = gson.fromJson(argString, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return SetReady(arg, null);
    }
    public static C2SModuleError SetReady(String argString, C2SModuleCompletionHandler handler) {
        C2SModuleArgument arg = null;
        if(argString != null && !argString.isEmpty()) {
            try {
                arg = gson.fromJson(argString, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return SetReady(arg, handler);
    }

    public static C2SModuleError SetReady(C2SModuleArgument arg) {
        return SetReady(arg, null);
    }
    /**
     * arg and handler are not used. Each call replaces the engagement listener and always returns
     * Success.
     */
    public static C2SModuleError SetReady(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
        engagementListener = new Promotion.EngagementListener() {
            @Override
            public void onEngagement(@NotNull ResultAPI result, @NotNull Promotion.EngagementEventType eventType, @NotNull Promotion.EngagementEventState state, @Nullable JSONObject json) {
                C2SModuleArgument arg = new C2SModuleArgument();
                try {
                    // If conversion throws, arg stays the empty argument created above and the
                    // event is still dispatched.
                    arg = arg.convert(json);
                    LoggerImpl.INSTANCE.i(LOG_TAG, "SetReady, paramDic : " + arg.toJSONObject().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                engagementStartAndEndProc(eventType, state, arg);
            }
        };

        PromotionImpl.INSTANCE.setEngagementListener(engagementListener);
        PromotionImpl.INSTANCE.setEngagementReady(true);
        // Set after the listener is registered, so ConsumeCoupon can only pass once events have
        // somewhere to go.
        readyToDoEngagement = true;

        C2SModuleError error = new C2SModuleError();
        return error;
    }

    private static void engagementStartAndEndProc(Promotion.EngagementEventType type, Promotion.EngagementEventState state, C2SModuleArgument arg) {
        String api = getApiFromEngagementEventType(type);
        C2SModuleArgument sendArg = new C2SModuleArgument();

        if (state == Promotion.EngagementEventState.START) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleEngagement engagementStartAndEndProc, event start");
            sendArg = attachResultToEngagementParamDictionary(type, state, null, getEngagementParamArg(api, state, arg));

            String host = "";
            try {
                host = arg.getString("host");
            } catch (Exception e) {}

            // An EVENT whose host is "game" gets no EngagementStart callback. Its data is reported
            // at END through the cached start argument.
            if (type == Promotion.EngagementEventType.EVENT &&
                    !TextUtils.isEmpty(host) && host.equals("game")) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleEngagement engagementStartAndEndProc, event start, game host!");
            } else {
                LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleEngagement engagementStartAndEndProc, event start, not game host");
                delegate.C2SModuleResult(C2SModuleApi.EngagementStart, sendArg, null);
            }
        } else if (state == Promotion.EngagementEventState.END) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleEngagement engagementStartAndEndProc, event end");
            sendArg = attachResultToEngagementParamDictionary(type, state, arg, getEngagementParamArg(api, state, arg));
            if (getC2SModuleApi(type) == C2SModuleApi.PromotionShow) {
                try {
                    // A PromotionShow END with state "open" is suppressed. Only other states, or a
                    // missing state, are reported.
                    if (TextUtils.isEmpty(sendArg.getString("state")) || !sendArg.getString("state").equals("open")) {
                        // When offerwallState is present, it stands in for state and the state key
                        // is dropped.
                        if(sendArg.containsKey("offerwallState")) {
                            sendArg.remove("state");
                        }
                        delegate.C2SModuleResult(getC2SModuleApi(type), sendArg, null);
                    } else {
                        LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleEngagement engagementStartAndEndProc, C2SModuleApi.PromotionShow state open, not send callback");
                    }
                } catch (Exception e) {
                    // If reading the state fails, the result is still reported rather than lost.
                    delegate.C2SModuleResult(getC2SModuleApi(type), sendArg, null);
                }
            } else if (getC2SModuleApi(type) == C2SModuleApi.HivePromotionShow) {
                try {
                    // HivePromotionShow results never carry offerwallState.
                    if(sendArg.containsKey("offerwallState")) {
                        sendArg.remove("offerwallState");
                    }

                } catch (Exception e) {
                }
                delegate.C2SModuleResult(getC2SModuleApi(type), sendArg, null);
            } else {
                delegate.C2SModuleResult(getC2SModuleApi(type), sendArg, null);
            }
        }
    }

    private static C2SModuleApi getC2SModuleApi(Promotion.EngagementEventType type) {
        // Unmapped event types fall back to EngagementEnd.
        C2SModuleApi result = C2SModuleApi.EngagementEnd;

        LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleEngagement getC2SModuleApi");

        if (type == Promotion.EngagementEventType.AUTH_LOGIN_VIEW) {
            result = C2SModuleApi.SnsLogin;

        } else if (type == Promotion.EngagementEventType.SOCIAL_INQUIRY_VIEW) {
            result = C2SModuleApi.SnsShow;

        } else if (type == Promotion.EngagementEventType.SOCIAL_MYINQUIRY_VIEW) {
            result = C2SModuleApi.SnsShow;

        } else if (type == Promotion.EngagementEventType.SOCIAL_PROFILE_VIEW) {
            result = C2SModuleApi.SnsShow;

        } else if (type == Promotion.EngagementEventType.PROMOTION_VIEW) {
            // PROMOTION_VIEW and OFFERWALL_VIEW report as HivePromotionShow when hivePromotion is
            // set, and as PromotionShow otherwise.
            if (hivePromotion != null) {
                result = C2SModuleApi.HivePromotionShow;
            } else {
                result = C2SModuleApi.PromotionShow;
            }

        } else if (type == Promotion.EngagementEventType.OFFERWALL_VIEW) {
            if (hivePromotion != null) {
                result = C2SModuleApi.HivePromotionShow;
            } else {
                result = C2SModuleApi.PromotionShow;
            }

        } else if (type == Promotion.EngagementEventType.COUPON) {
            result = C2SModuleApi.EngagementConsumeCoupon;

        } else if (type == Promotion.EngagementEventType.COMPANION) {
            result = C2SModuleApi.PromotionCompanion;

        } else if (type == Promotion.EngagementEventType.EVENT) {
            result = C2SModuleApi.EngagementGameScheme;

        } else {
            LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleEngagement getC2SModuleApi not supportAPI");
        }

        return result;
    }

    private static String getApiFromEngagementEventType(Promotion.EngagementEventType type) {
        // Returns "" for unmapped types, EVENT included.
        String result = "";

        LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleEngagement getApiFromEngagementEventType");

        if (type == Promotion.EngagementEventType.AUTH_LOGIN_VIEW) {
            result = PromotionImpl.InterworkApi.AUTHLOGIN.getValue();

        } else if (type == Promotion.EngagementEventType.SOCIAL_INQUIRY_VIEW) {
            result = PromotionImpl.InterworkApi.SOCIALINQUIRY.getValue();

        } else if (type == Promotion.EngagementEventType.SOCIAL_MYINQUIRY_VIEW) {
            result = PromotionImpl.InterworkApi.SOCIALMYINQUIRY.getValue();

        } else if (type == Promotion.EngagementEventType.SOCIAL_PROFILE_VIEW) {
            result = PromotionImpl.InterworkApi.SOCIALPROFILE.getValue();

        } else if (type == Promotion.EngagementEventType.PROMOTION_VIEW) {
            result = PromotionImpl.InterworkApi.PROMOTIONSHOW.getValue();

        } else if (type == Promotion.EngagementEventType.OFFERWALL_VIEW) {
            result = PromotionImpl.InterworkApi.OFFERWALLSHOW.getValue();

        } else if (type == Promotion.EngagementEventType.COUPON) {
            result = PromotionImpl.InterworkApi.PROMOTIONCOUPON.getValue();

        } else if (type == Promotion.EngagementEventType.IAP_UPDATED) {
            result = PromotionImpl.InterworkApi.IAPUPDATED.getValue();

        } else if (type == Promotion.EngagementEventType.IAP_PURCHASE) {
            result = PromotionImpl.InterworkApi.IAPPURCHASE.getValue();

        } else if (type == Promotion.EngagementEventType.IAP_PROMOTE) {
            result = PromotionImpl.InterworkApi.IAPPROMOTE.getValue();

        } else if (type == Promotion.EngagementEventType.COMPANION) {
            result = PromotionImpl.InterworkApi.PROMOTIONCOMPANION.getValue();

        } else{
            LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleEngagement getApiFromEngagementEventType not supportEvent");
        }

        return result;
    }

    /**
     * START builds {type, params, optional scheme}. END returns the cached engageStartArg, which
     * may be null. On exception, what was built so far is returned.
     */
    private static C2SModuleArgument getEngagementParamArg(String type, Promotion.EngagementEventState state, C2SModuleArgument arg) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleEngagement getEngagementParamArg");
        C2SModuleArgument resultParam = new C2SModuleArgument();
        resultParam.put("type", type);

        try {
            resultParam.put("params", new JSONObject());

            if (state == Promotion.EngagementEventState.START) {
                if (arg != null) {
                    JSONObject cur_json = new JSONObject(arg);
                    LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleEngagement getEngagementParamArg paramJson : " + cur_json);

                    // A top-level scheme is lifted out only when there is no host. Otherwise it
                    // stays inside params.
                    if ( cur_json.has("scheme") && !cur_json.has("host") ) {
                        resultParam.put("scheme", cur_json.get("scheme"));
                        cur_json.remove("scheme");
                    }

                    // params scheme 에 key, value 값을 map으로 만들기 위해
                    C2SModuleArgument data = new C2SModuleArgument();
                    Iterator<String> keys = cur_json.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();

                        data.put(key, cur_json.get(key));
                    }

                    resultParam.put("params", data);
                }
            } else if (state == Promotion.EngagementEventState.END) {
                // Discards the type and params built above.
                resultParam = engageStartArg;
            }
        } catch(Exception e) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleEngagement getEngagementParamArg exception : " + e.toString());
        }

        return resultParam;
    }

    private static C2SModuleArgument attachResultToEngagementParamDictionary(Promotion.EngagementEventType type, Promotion.EngagementEventState state, C2SModuleArgument arg, C2SModuleArgument _engageStartArg) {
        C2SModuleArgument resultArg = null;
        LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleEngagement attachResultToEngagementParamDictionary");
        // With a null start argument, the game-host rewrite below is skipped and an empty argument
        // is cached or attached.
        if ( _engageStartArg == null ) {
            _engageStartArg = new C2SModuleArgument();
        } else {
            // event
            if (state == Promotion.EngagementEventState.START &&
                    type == Promotion.EngagementEventType.EVENT){

                try {
                    C2SModuleArgument game_arg = (C2SModuleArgument) _engageStartArg.get("params");
                    // Throws if params or host is missing. The catch then keeps the original start
                    // argument.
                    if ( game_arg.getString("host").equals("game")) {
                        resultArg = new C2SModuleArgument();
                        // replaced even if filling it in fails below
                        _engageStartArg = resultArg;
                        resultArg.putData("host", game_arg.getString("host"));
                        resultArg.putData("scheme", game_arg.getString("scheme"));
                        resultArg.putData("path",game_arg.getString("path"));

                        C2SModuleArgument paramData = getParamsToKeyAndValue(game_arg.getString("param"));
                        resultArg.putData("query",paramData);
                    }
                } catch (Exception e) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleEngagement attachResultToEngagementParamDictionary exception1 : " + e.toString());
                }
            }
        }

        if (arg == null) {
            C2SModuleArgument ret_arg = new C2SModuleArgument();
            ret_arg.put("engagementArg", _engageStartArg);

            resultArg = ret_arg;
        } else {

            // A scheme is removed from non-EVENT results, and this also modifies the caller's arg.
            if (type != Promotion.EngagementEventType.EVENT) {
                if (arg.containsKey("scheme"))
                    arg.remove("scheme");
            }

            resultArg = new C2SModuleArgument(arg);
        }

        if (state == Promotion.EngagementEventState.START) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleEngagement attachResultToEngagementParamDictionary, cache start arg");
            engageStartArg = new C2SModuleArgument();
            // Replaces the cache on every START, so overlapping engagements share a single slot.
            engageStartArg = _engageStartArg;
        } else if(state == Promotion.EngagementEventState.END) {
            if (type == Promotion.EngagementEventType.EVENT) {
                if( engageStartArg != null ) {
                    try {
                        // A missing host throws, and the fallback copies arg. If arg is null, that
                        // copy can also fail.
                        if (engageStartArg.getString("host").equals("game")) {
                            LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleEngagement attachResultToEngagementParamDictionary, set game attach");
                            resultArg = engageStartArg;
                        }
                    } catch (Exception e) {
                        resultArg = new C2SModuleArgument(arg);
                    }
                }
            } else {
                resultArg.put("engagementArg", _engageStartArg);
            }
        }

        return resultArg;
    }

    /**
     * Example: "a=1&b=&c=3=4&d=5" gives {a:1, d:5}. Only pairs that split into exactly two parts
     * are kept.
     */
    private static C2SModuleArgument getParamsToKeyAndValue(String param) {
        C2SModuleArgument args = new C2SModuleArgument();

        if ( !TextUtils.isEmpty(param) ) {
            String[] first = param.split("&");
            if ( first.length > 0 ) {
                for (int i = 0; i < first.length; i++) {
                    String[] second = first[i].split("=");
                    if ( second.length == 2 ) {
                        try {
                            args.putData(second[0], second[1]);
                        } catch (Exception e) {
                            continue;
                        }
                    }
                }
            }
        }

        return args;
    }

    /*******************************
     * 로그 출력 제어
     *******************************/
    private static boolean isShowLog = false; // default is false
    public static boolean getLogged() {
        return isShowLog;
    }
    public static void setLogged(boolean show) {
        isShowLog = show;
    }
    public static void LogD(final String msg) {
        if( isShowLog )
            Log.d("C2SModuleEngagement", msg);
    }

    @Override
    public void onDestroyInternal() {}

    @Override
    public void onStartInternal() {}

    @Override
    public void onRestartInternal() {}

    @Override
    public void onResumeInternal() {}

    @Override
    public void onPauseInternal() {}

    @Override
    public void onStopInternal() {}

    @Override
    public void onNewIntentInternal(final Intent intent) {}

    @Override
    public void onWindowFocusChangedInternal(final boolean hasFocus) {}

    @Override
    public void onActivityResultInternal(final int requestCode, final int resultCode, final Intent data) {}

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NotNull final String[] permissions, @NotNull final int[] grantResults)
    {}
}
