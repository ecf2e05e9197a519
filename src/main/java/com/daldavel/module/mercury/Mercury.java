/*
 * Connects a game's integer show codes and callbacks, from Java or from native code, to the
 * PromotionImpl calls for promotion pages, badges, banners, reviews and invitations.
 * getPromotionType turns a show code into a PromotionType holding either a built-in view type or a
 * custom board or view type with a content key, and the show and info methods hand that to
 * PromotionImpl. Listener events come back as library result types and are mapped to the status
 * codes declared here. operateMercuryCallBack and operateMercuryCallBackWithData deliver them,
 * preferring a Java callback and falling back to a native handle. Two static flags, the
 * image-loader state and the game-window setting, are shared by every instance, while each
 * instance keeps one status slot and one data slot that later requests overwrite.
 */
package com.daldavel.module.mercury;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.daldavel.module.view.SurfaceViewWrapper;
import com.galvivo.HiveActivity;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.promotion.PromotionImpl;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most public int methods return MERCURY_SUCCESS as soon as the request has been handed to
 * PromotionImpl; the actual outcome arrives later through the status or data callback.
 */
public class Mercury {
    private static final String				LOG_TAG					= "Mercury";

    /**
     * Return values of the request methods and the status passed with data callbacks: a received
     * reply is reported as MERCURY_SUCCESS, a failed one as MERCURY_FAILED with an empty string.
     */
    public static final int MERCURY_SUCCESS							= 0;
    public static final int MERCURY_FAILED							= -1;
    public static final int MERCURY_INVALID_PARAM					= -2;

    /**
     * The FOR_ values are both the show argument of mercuryGetBadge and the status it reports
     * back, so a caller asking with MERCURY_BADGE_FOR_MAIN_PAGE gets -21 back when a new badge
     * exists; MERCURY_BADGE_FOR_NONE is reported when nothing matches.
     */
    public static final int MERCURY_BADGE_FOR_FULL_BANNER			= -20;
    public static final int MERCURY_BADGE_FOR_MAIN_PAGE				= -21;
    public static final int MERCURY_BADGE_FOR_NOTICE_ONLY			= -22;
    public static final int MERCURY_BADGE_FOR_NONE                  = -23;
    public static final int MERCURY_BADGE_TYPE_NONE                 = -24;
    public static final int MERCURY_BADGE_TYPE_NEW                  = -25;
    public static final int MERCURY_BADGE_TYPE_MAX                  = -26;
    public static final int MERCURY_BADGE_FOR_ALL					= 0;

    /**
     * getPromotionType maps both NOTICE_TOP and NOTICE_BOTTOM to the NEWS view type and
     * NOTICE_ONLY to NOTICE, so TOP and BOTTOM produce the same request here.
     */
    public static final int MERCURY_SHOW_NOTICE_TOP                 = -12;      /* NEWS */
    public static final int MERCURY_SHOW_NOTICE_BOTTOM              = -13;      /* NEWS */
    public static final int MERCURY_SHOW_NOTICE_ONLY				= -16;      /* NOTICE */

    /**
     * Status codes sent through the status callback as built-in pages open and close, one pair per
     * page: banner 1 and 2, NEWS 3 and 4, NOTICE 5 and 6.
     */
    public static final int MERCURY_FULL_BANNER_OPENED              = 1;
    public static final int MERCURY_FULL_BANNER_CLOSED              = 2;
    public static final int MERCURY_MAIN_PAGE_OPENED                = 3;
    public static final int MERCURY_MAIN_PAGE_CLOSED                = 4;
    public static final int MERCURY_NOTICE_ONLY_OPENED              = 5;
    public static final int MERCURY_NOTICE_ONLY_CLOSED              = 6;

    public static final int MERCURY_GET_BADGE_LIST			        = -10;
    public static final int MERCURY_SHOW_EVENT			            = -11;
    /**
     * The FORCED show codes resolve to the same view types as their unforced forms but with
     * isForced set to true; for example -14 gives NEWS forced, -12 gives NEWS not forced.
     */
    public static final int MERCURY_SHOW_EVENT_LEGACY               = -9;
    public static final int MERCURY_SHOW_FORCED_NOTICE_TOP          = -14;      /* NEWS : forced */
    public static final int MERCURY_SHOW_FORCED_NOTICE_BOTTOM       = -15;      /* NEWS : forced */
    public static final int MERCURY_SHOW_FORCED_NOTICE_ONLY         = -17;      /* NOTICE : forced */

    /**
     * The pages C2SModulePromotion names, as show codes: full page is the event banner, notice and
     * event full page the two NEWS pages, notice only the NOTICE page.
     */
    public static final int TEMPLATE_ID_FULLPAGE                   = MERCURY_SHOW_EVENT;
    public static final int TEMPLATE_ID_FULLPAGE_LEGACY            = MERCURY_SHOW_EVENT_LEGACY;
    public static final int TEMPLATE_ID_NOTICE_FULLPAGE            = MERCURY_SHOW_NOTICE_TOP;
    public static final int TEMPLATE_ID_NOTICE_FULLPAGE_FORCE      = MERCURY_SHOW_FORCED_NOTICE_TOP;
    public static final int TEMPLATE_ID_EVENT_FULLPAGE             = MERCURY_SHOW_NOTICE_BOTTOM;
    public static final int TEMPLATE_ID_EVENT_FULLPAGE_FORCED      = MERCURY_SHOW_FORCED_NOTICE_BOTTOM;
    public static final int TEMPLATE_ID_NOTICE_ONLY                = MERCURY_SHOW_NOTICE_ONLY;
    public static final int TEMPLATE_ID_NOTICE_ONLY_FORCED         = MERCURY_SHOW_FORCED_NOTICE_ONLY;

    /**
     * getPromotionType reads 100000 to 299999 as a custom board and 300000 to 499999 as a custom
     * view, checking the board range first, and uses the show code itself as the content key. The
     * value 200000 falls inside the board range and gets no forced handling there, so it resolves
     * to a board.
     */
    public static final int MERCURY_SHOW_CUSTOM_BASE                = 100000;
    public static final int MERCURY_SHOW_CUSTOM_BOARD_BASE          = 100000;
    public static final int MERCURY_SHOW_CUSTOM_BOARD_MAX           = 300000;
    public static final int MERCURY_SHOW_FORCED_CUSTOM_BASE         = 200000;
    public static final int MERCURY_SHOW_CUSTOM_VIEW_BASE			= 300000;
    public static final int MERCURY_SHOW_CUSTOM_VIEW_MAX			= 500000;

    /**
     * Board events are reported with 7, 8 and 21, view events with 9, 10 and 22. The CUSTOM and
     * CUSTOM_BOARD names share the values 7 and 8, so a receiver sees the same status for either
     * name.
     */
    public static final int MERCURY_CUSTOM_OPENED					= 7;
    public static final int MERCURY_CUSTOM_CLOSED					= 8;
    public static final int MERCURY_CUSTOM_BOARD_OPENED				= 7;
    public static final int MERCURY_CUSTOM_BOARD_CLOSED				= 8;
    public static final int MERCURY_CUSTOM_VIEW_OPENED              = 9;
    public static final int MERCURY_CUSTOM_VIEW_CLOSED				= 10;
    public static final int MERCURY_REVIEW_OPENED					= 11;
    public static final int MERCURY_REVIEW_CLOSED					= 12;
    public static final int MERCURY_MOREGAMES_OPENED				= 13;
    public static final int MERCURY_MOREGAMES_CLOSED				= 14;
    public static final int MERCURY_MOREGAMES_CLOSED_WITH_APP_TERMINATION = 15;
    public static final int MERCURY_NETWORK_DISCONNECTED            = 16;
    /**
     * These two are sent only for playback events on custom boards or views; playback on built-in
     * pages is logged and not reported.
     */
    public static final int MERCURY_VIDEO_PROMOTION_START           = 17;
    public static final int MERCURY_VIDEO_PROMOTION_FINISH          = 18;
    public static final int MERCURY_MAIN_PAGE_GOBACK                = 19;
    public static final int MERCURY_NOTICE_ONLY_GOBACK              = 20;
    public static final int MERCURY_CUSTOM_BOARD_GOBACK			    = 21;
    public static final int MERCURY_CUSTOM_VIEW_GOBACK              = 22;

    /**
     * Static, so setBannerOnGameWindow on any instance changes how every instance's mercuryShowEx
     * picks the window; it only ever holds 0 or 1.
     */
    private static int showBannerOnGameWindow       = 0;
    /**
     * Static and read each time MERCURY_SHOW_EVENT is resolved; initImageLoader sets it to true
     * and nothing in this class sets it back to false.
     */
    private static boolean initImageLoader		    = false;

    private Activity				    activity;
    /**
     * Assigned only by the two-argument constructor. The native info wrappers queue their results
     * on it, so they need an instance built that way.
     */
    private SurfaceViewWrapper          viewEx;

    /**
     * Java status callback. While it is non-null it is the only receiver, and mNativeCB is not
     * called.
     */
    private MercuryCB mCB               = null;
    /**
     * Native status callback handle; 0 means no native receiver.
     */
    private long mNativeCB              = 0;

    /**
     * Single data slot shared by the custom-view, invitation and banner info requests. Each
     * request replaces it, so a reply goes to whichever callback is stored when the reply arrives.
     */
    private MercuryCBWithData mCBWithData   = null;
    /**
     * Native data callback handle, used only while mCBWithData is null; 0 means no native
     * receiver.
     */
    private long mNativeCBWithData          = 0;
    private static ArrayList<Promotion.PromotionBadge> promotionBadgeArrayList;


    /**
     * Leaves viewEx null and does not call nativeMercuryInitialize, so this form suits Java
     * callbacks. mercuryNativeRequestUAInfo and mercuryNativeGetBannerInfo dereference viewEx in
     * their replies.
     */
    public Mercury(Activity activity) {
        LoggerImpl.INSTANCE.i(LOG_TAG,"[Mercury]");
        initialize(activity);
    }

    /**
     * viewEx is assigned before nativeMercuryInitialize runs, so viewEx is already set by the time
     * that call is made.
     */
    public Mercury(Activity activity, SurfaceViewWrapper view) {
        LoggerImpl.INSTANCE.i(LOG_TAG,"[Mercury]");
        initialize(activity);
        viewEx = view;
        nativeMercuryInitialize();
    }

    private void initialize(Activity activity) {
        LoggerImpl.INSTANCE.i(LOG_TAG,"[initialize]");
    }

    /**
     * After this, MERCURY_SHOW_EVENT resolves to BANNER instead of BANNERLEGACY for every
     * instance, because the flag is static.
     */
    public void initImageLoader(){
        LoggerImpl.INSTANCE.i(LOG_TAG,"initImageLoader");
        initImageLoader = true;
    }

    public static boolean getImageLoaderInitState(){
        LoggerImpl.INSTANCE.i(LOG_TAG,"getImageLoaderInitState :" + initImageLoader);
        return initImageLoader;
    }

    /**
     * A non-null callback takes over all status delivery. Passing null hands delivery back to the
     * native handle, if one is set.
     */
    public void setCallBack(MercuryCB callback){
        LoggerImpl.INSTANCE.i(LOG_TAG,"[setCallBack]");
        mCB = callback;
    }

    /**
     * A handle of 0 turns native status delivery off; a non-zero handle is used only while no Java
     * callback is set.
     */
    public void setNativeCallBack(long callback){
        mNativeCB = callback;
    }

    public void mercuryShowEx(String locale, int show, String additionalInfo) {
        LoggerImpl.INSTANCE.i(LOG_TAG,"[mercuryShowEx]");
        // With the flag at 0, useDefaultWindow is true; after setBannerOnGameWindow(1) it is
        // false.
        internalMercuryShowEx(show, additionalInfo, (showBannerOnGameWindow == 1) ? false : true);
    }

    public void mercuryShowExOnGameWindow(String locale, int show, String additionalInfo) {
        LoggerImpl.INSTANCE.i(LOG_TAG,"[mercuryShowExOnGameWindow]");
        // Passes false for useDefaultWindow whatever the static flag holds.
        internalMercuryShowEx(show, additionalInfo, false);
    }

    /**
     * Resolves the show code, reads an optional mq_redirect key from additionalInfo into the
     * content key, stores additionalInfo with PromotionImpl, and then shows the content. The order
     * matters because the redirect must change pType before showMercuryContent reads contentKey.
     */
    private void internalMercuryShowEx(int show, String additionalInfo, boolean useDefaultWindow) {
        LoggerImpl.INSTANCE.i(LOG_TAG,"[internalMercuryShowEx]");

        // Null for a show code outside every known case. showMercuryContent then does nothing, but
        // a non-empty additionalInfo is still stored below.
        PromotionType pType = getPromotionType(show);

        if(!TextUtils.isEmpty(additionalInfo)){

            JSONObject addInfoObj = null;

            try {
                // A string that does not parse as a JSON object leaves addInfoObj null. The
                // redirect step is then skipped, but the raw string is still forwarded below.
                addInfoObj = new JSONObject(additionalInfo);
            } catch (Exception e) {
                LoggerImpl.INSTANCE.i(LOG_TAG,"[mercuryShowEx] toJson with additionalInfo exception : " + e.toString());
                addInfoObj = null;
            }

            try{
                // The redirect replaces the content key. For a custom board or view it overrides
                // the key taken from the show code. For NEWS or NOTICE a non-empty key switches
                // showMercuryContent to the DIRECT custom path. For example, {"mq_redirect":12345}
                // gives contentKey "12345".
                if(pType != null && addInfoObj != null && addInfoObj.has("mq_redirect")){

                    Object redirect = addInfoObj.get("mq_redirect");

                    if(redirect != null && redirect instanceof String){
                        pType.contentKey = (String)redirect;
                        LoggerImpl.INSTANCE.i(LOG_TAG,"[mercuryShowEx] set mq_redirect(input String) contentKey : " + pType.contentKey);
                    }
                    else if(redirect != null && redirect instanceof Integer){
                        pType.contentKey = String.valueOf( (Integer)redirect);
                        LoggerImpl.INSTANCE.i(LOG_TAG,"[mercuryShowEx] set mq_redirect(input int) contentKey : " + pType.contentKey);
                    }
                    else{
                        LoggerImpl.INSTANCE.i(LOG_TAG,"[mercuryShowEx] mq_redirect value : invalid type");
                    }
                }

            }
            catch (Exception e){
                LoggerImpl.INSTANCE.i(LOG_TAG,"[mercuryShowEx] get contentKey from additionalInfo(mq_redirect) exception : " + e.toString());
                // Any failure while reading the redirect clears the key, so NEWS and NOTICE fall
                // back to the plain showPromotion path.
                pType.contentKey = "";
            }

            LoggerImpl.INSTANCE.i(LOG_TAG,"[mercuryShowEx] set additionalInfo : " + additionalInfo);
            // Forwarded whenever the string is non-empty, whether or not it parsed as JSON.
            PromotionImpl.INSTANCE.setAdditionalInfo(additionalInfo);

        }

        // useDefaultWindow reaches only the showCustomContents calls; the showPromotion path takes
        // no window argument.
        showMercuryContent(pType, useDefaultWindow);
    }

    /**
     * Only 1 turns the flag on. Any other value, for example 2 or -1, stores 0, and the stored
     * value is returned.
     */
    public int setBannerOnGameWindow(int isOn){

        if(isOn == 1){
            showBannerOnGameWindow = isOn;
        }
        else{
            showBannerOnGameWindow = 0;
        }

        LoggerImpl.INSTANCE.i(LOG_TAG,"[setBannerOnGameWindow] isOn : " + showBannerOnGameWindow);
        return showBannerOnGameWindow;
    }

    /**
     * Returns false when the show code did not resolve or neither type is set. Returns true once a
     * show request has been issued, before any listener event arrives.
     */
    private boolean showMercuryContent(PromotionType pType, boolean useDefaultWindow){
        LoggerImpl.INSTANCE.i(LOG_TAG,"[showMercuryContents]");

        if(pType == null){
            LoggerImpl.INSTANCE.i(LOG_TAG,"[showMercuryContents] pType is null");
            return false;
        }

        if(pType.pViewType == null && pType.pCustomType == null){
            LoggerImpl.INSTANCE.i(LOG_TAG,"[showMercuryContents] pViewType and pCustomType are null");
            return false;
        }

        // The built-in view branch is checked first; getPromotionType never sets both types on one
        // PromotionType.
        if(pType.pViewType != null){
            LoggerImpl.INSTANCE.i(LOG_TAG,"[showMercuryContents] show pViewType");

            /* no CustomView id case */
            if(TextUtils.isEmpty(pType.contentKey) || (pType.pViewType != Promotion.PromotionViewType.NEWS && pType.pViewType != Promotion.PromotionViewType.NOTICE)){
                // Used when there is no content key, or when the view is a banner. A redirect
                // given with MERCURY_SHOW_EVENT is therefore not applied. Events are mapped by
                // view type, for example OPENED on BANNER gives 1.
                PromotionImpl.INSTANCE.showPromotion(pType.pViewType, pType.isForced, null, new Promotion.PromotionViewListener() {
                    @Override
                    public void onPromotionView(@NotNull ResultAPI result, @NotNull Promotion.PromotionViewResultType promotionEventType) {
                        LoggerImpl.INSTANCE.i(LOG_TAG,"[showMercuryContents showPromotion onPromotionView");
                        sendCallbackWithViewType(pType.pViewType, promotionEventType);
                    }
                });
            }
            /* contentKey case - op - news */
            else{
                // NEWS or NOTICE with a content key is shown as DIRECT custom content for that
                // key, yet events are still reported with the page codes, for example CLOSED on
                // NEWS gives MERCURY_MAIN_PAGE_CLOSED (4).
                PromotionImpl.INSTANCE.showCustomContents(Promotion.PromotionCustomType.DIRECT, pType.contentKey, useDefaultWindow, new Promotion.PromotionViewListener() {
                    @Override
                    public void onPromotionView(@NonNull ResultAPI resultAPI, @NonNull Promotion.PromotionViewResultType promotionEventType) {
                        LoggerImpl.INSTANCE.i(LOG_TAG,"[showMercuryContents] showCustomContents(Direct) onPromotionView");
                        if(pType.pViewType != Promotion.PromotionViewType.NEWS && pType.pViewType != Promotion.PromotionViewType.NOTICE)
                            sendCallbackWithCustomType(pType.pCustomType, promotionEventType);
                        else
                            sendCallbackWithViewType(pType.pViewType, promotionEventType);
                    }
                });
            }
        }

        else if(pType.pCustomType != null) {
            LoggerImpl.INSTANCE.i(LOG_TAG,"[showMercuryContents] show pCustomType");
            // The content key is the show code as text unless mq_redirect replaced it. Events go
            // through the custom-type mapping, for example OPENED on a board gives 7.
            PromotionImpl.INSTANCE.showCustomContents(pType.pCustomType, pType.contentKey, useDefaultWindow, new Promotion.PromotionViewListener() {
                @Override
                public void onPromotionView(@NotNull ResultAPI result, @NotNull Promotion.PromotionViewResultType promotionEventType) {
                    LoggerImpl.INSTANCE.i(LOG_TAG,"[showMercuryContents] showCustomContents onPromotionView");
                    sendCallbackWithCustomType(pType.pCustomType, promotionEventType);
                }
            });
        }

        return true;
    }

    /**
     * Drops the event when neither a Java nor a native status callback is set; otherwise the view
     * type and event pick one status code, or none.
     */
    private void sendCallbackWithViewType(Promotion.PromotionViewType pViewType, Promotion.PromotionViewResultType promotionEventType){

        if(mCB == null && mNativeCB == 0){
            LoggerImpl.INSTANCE.i(LOG_TAG,"[sendCallbackWithViewType] mCB is null");
            return;
        }

        /* case check : OPENED & CLOSED & GOBACK & START_PLYBACK & NEED_TO_EXIT*/
        if(promotionEventType != null){

            // OPENED maps to 1 for either banner type, 3 for NEWS and 5 for NOTICE.
            if(promotionEventType == Promotion.PromotionViewResultType.OPENED){
                if( pViewType == Promotion.PromotionViewType.BANNERLEGACY ||
                        pViewType == Promotion.PromotionViewType.BANNER ){
                    LoggerImpl.INSTANCE.i(LOG_TAG,"[sendCallbackWithViewType] case OPENED-BANNER(or BANNERLAGACY)");
                    operateMercuryCallBack(MERCURY_FULL_BANNER_OPENED);
                }
                else if( pViewType == Promotion.PromotionViewType.NEWS ){
                    LoggerImpl.INSTANCE.i(LOG_TAG,"[sendCallbackWithViewType] case OPENED-NEWS");
                    operateMercuryCallBack(MERCURY_MAIN_PAGE_OPENED);
                }
                else if( pViewType == Promotion.PromotionViewType.NOTICE ){
                    LoggerImpl.INSTANCE.i(LOG_TAG,"[sendCallbackWithViewType] case OPENED-NOTICE");
                    operateMercuryCallBack(MERCURY_NOTICE_ONLY_OPENED);
                }
            }
            else if(promotionEventType == Promotion.PromotionViewResultType.CLOSED){
                // CLOSED maps to 2 for either banner type, 4 for NEWS and 6 for NOTICE.
                if( pViewType == Promotion.PromotionViewType.BANNERLEGACY ||
                        pViewType == Promotion.PromotionViewType.BANNER ){
                    LoggerImpl.INSTANCE.i(LOG_TAG,"[sendCallbackWithViewType] case CLOSED-BANNER(or BANNERLAGACY)");
                    operateMercuryCallBack(MERCURY_FULL_BANNER_CLOSED);
                }
                else if( pViewType == Promotion.PromotionViewType.NEWS ){
                    LoggerImpl.INSTANCE.i(LOG_TAG,"[sendCallbackWithViewType] case CLOSED-NEWS");
                    operateMercuryCallBack(MERCURY_MAIN_PAGE_CLOSED);
                }
                else if( pViewType == Promotion.PromotionViewType.NOTICE ){
                    LoggerImpl.INSTANCE.i(LOG_TAG,"[sendCallbackWithViewType] case CLOSED-NOTICE");
                    operateMercuryCallBack(MERCURY_NOTICE_ONLY_CLOSED);
                }
            }
            else if(promotionEventType == Promotion.PromotionViewResultType.GOBACK){
                // There is no go-back code for banners, so GOBACK on a banner is reported as
                // MERCURY_FULL_BANNER_CLOSED (2); NEWS gives 19 and NOTICE 20.
                if( pViewType == Promotion.PromotionViewType.BANNERLEGACY ||
                        pViewType == Promotion.PromotionViewType.BANNER ){
                    LoggerImpl.INSTANCE.i(LOG_TAG,"[sendCallbackWithViewType] case GOBACK-BANNER(or BANNERLAGACY)");
                    operateMercuryCallBack(MERCURY_FULL_BANNER_CLOSED);
                }
                else if( pViewType == Promotion.PromotionViewType.NEWS ){
                    LoggerImpl.INSTANCE.i(LOG_TAG,"[sendCallbackWithViewType] case GOBACK-NEWS");
                    operateMercuryCallBack(MERCURY_MAIN_PAGE_GOBACK);
                }
                else if( pViewType == Promotion.PromotionViewType.NOTICE ){
                    LoggerImpl.INSTANCE.i(LOG_TAG,"[sendCallbackWithViewType] case GOBACK-NOTICE");
                    operateMercuryCallBack(MERCURY_NOTICE_ONLY_GOBACK);
                }
            }
            else if(promotionEventType == Promotion.PromotionViewResultType.START_PLAYBACK){
                // Playback and NEED_TO_EXIT events on built-in pages are only logged; no status is
                // sent.
                LoggerImpl.INSTANCE.i(LOG_TAG,"[sendCallbackWithViewType] case START_PLAYBACK");
            }
            else if(promotionEventType == Promotion.PromotionViewResultType.FINISH_PLAYBACK){
                LoggerImpl.INSTANCE.i(LOG_TAG,"[sendCallbackWithViewType] case FINISH_PLAYBACK");
            }
            else if(promotionEventType == Promotion.PromotionViewResultType.NEED_TO_EXIT){
                LoggerImpl.INSTANCE.i(LOG_TAG,"[sendCallbackWithViewType] case NEED_TO_EXIT");
            }
            else{
                LoggerImpl.INSTANCE.i(LOG_TAG,"[sendCallbackWithViewType] invalid eventType");
            }
        }
        else{
            LoggerImpl.INSTANCE.i(LOG_TAG,"[sendCallbackWithViewType] promotionEventType is null");
        }
    }

    /**
     * Exactly one receiver gets the code: the Java callback if set, otherwise the native handle if
     * non-zero. The int is widened to long for the native method.
     */
    private void operateMercuryCallBack(int result){
        if(mCB != null) {
            mCB.mercuryCallBack(result);
        }
        else{
            if(mNativeCB != 0)
                nativeMercuryCallBack(result);
        }
    }

    /**
     * Same precedence as operateMercuryCallBack: the Java data callback first, then the native
     * data handle if non-zero.
     */
    private void operateMercuryCallBackWithData(int result, String input){
        if(mCBWithData != null) {
            mCBWithData.mercuryCallBackWithData(result, input);
        }
        else{
            if(mNativeCBWithData != 0)
                nativeMercuryCallBackWithData(result, input);
        }
    }

    /**
     * Board events map to 7, 8 and 21, and view events to 9, 10 and 22. Playback start and finish
     * give 17 and 18 whatever the custom type, and NEED_TO_EXIT is only logged.
     */
    private void sendCallbackWithCustomType(Promotion.PromotionCustomType pCustomType, Promotion.PromotionViewResultType promotionEventType){

        if(mCB == null && mNativeCB == 0){
            LoggerImpl.INSTANCE.i(LOG_TAG,"[sendCallbackWithCustomType] mCB and mNativeCB are null");
            return;
        }

        if(promotionEventType != null) {

            if (promotionEventType == Promotion.PromotionViewResultType.OPENED) {
                if (pCustomType == Promotion.PromotionCustomType.BOARD) {
                    operateMercuryCallBack(MERCURY_CUSTOM_OPENED);
                    LoggerImpl.INSTANCE.i(LOG_TAG,"[sendCallbackWithCustomType] case OPENED-BOARD");
                } else if (pCustomType == Promotion.PromotionCustomType.VIEW) {
                    operateMercuryCallBack(MERCURY_CUSTOM_VIEW_OPENED);
                    LoggerImpl.INSTANCE.i(LOG_TAG,"[sendCallbackWithCustomType] case OPENED-VIEW");
                }

            } else if (promotionEventType == Promotion.PromotionViewResultType.CLOSED) {
                if (pCustomType == Promotion.PromotionCustomType.BOARD) {
                    operateMercuryCallBack(MERCURY_CUSTOM_CLOSED);
                    LoggerImpl.INSTANCE.i(LOG_TAG,"[sendCallbackWithCustomType] case CLOSED-BOARD");
                } else if (pCustomType == Promotion.PromotionCustomType.VIEW) {
                    operateMercuryCallBack(MERCURY_CUSTOM_VIEW_CLOSED);
                    LoggerImpl.INSTANCE.i(LOG_TAG,"[sendCallbackWithCustomType] case CLOSED-VIEW");
                }

            } else if (promotionEventType == Promotion.PromotionViewResultType.GOBACK) {
                if (pCustomType == Promotion.PromotionCustomType.BOARD) {
                    operateMercuryCallBack(MERCURY_CUSTOM_BOARD_GOBACK);
                    LoggerImpl.INSTANCE.i(LOG_TAG,"[sendCallbackWithCustomType] case GOBACK-BOARD");
                } else if (pCustomType == Promotion.PromotionCustomType.VIEW) {
                    operateMercuryCallBack(MERCURY_CUSTOM_VIEW_GOBACK);
                    LoggerImpl.INSTANCE.i(LOG_TAG,"[sendCallbackWithCustomType] case GOBACK-VIEW");
                }

            } else if (promotionEventType == Promotion.PromotionViewResultType.START_PLAYBACK) {
                LoggerImpl.INSTANCE.i(LOG_TAG,"[sendCallbackWithCustomType] case START_PLAYBACK");
                operateMercuryCallBack(MERCURY_VIDEO_PROMOTION_START);

            } else if (promotionEventType == Promotion.PromotionViewResultType.FINISH_PLAYBACK) {
                LoggerImpl.INSTANCE.i(LOG_TAG,"[sendCallbackWithCustomType] case FINISH_PLAYBACK");
                operateMercuryCallBack(MERCURY_VIDEO_PROMOTION_FINISH);

            } else if (promotionEventType == Promotion.PromotionViewResultType.NEED_TO_EXIT) {
                LoggerImpl.INSTANCE.i(LOG_TAG,"[sendCallbackWithCustomType] case NEED_TO_EXIT");

            } else {
                LoggerImpl.INSTANCE.i(LOG_TAG,"[sendCallbackWithCustomType] invalid eventType");
            }
        }
        else{
            LoggerImpl.INSTANCE.i(LOG_TAG,"[sendCallbackWithCustomType] promotionEventType is null");
        }
    }

    public int mercuryNativeGetCustomViewInfo(String campaignType, int show, long callback) {

        // Storing the handle and then passing a null Java callback clears mCBWithData, so
        // operateMercuryCallBackWithData falls through to this native handle when the reply comes.
        mNativeCBWithData = callback;

        mercuryGetCustomViewInfo(campaignType, show, null);

        return MERCURY_SUCCESS;
    }

    public int mercuryGetCustomViewInfo(String campaignType, int show, MercuryCBWithData callback) {
        LoggerImpl.INSTANCE.i(LOG_TAG,"[mercuryGetCustomViewInfo]");

        // Stores the callback before resolving the show code, replacing whatever the last data
        // request left there.
        mCBWithData = callback;

        // Returns MERCURY_SUCCESS whatever getMercuryContentInfo returns; the fetched JSON or the
        // failure arrives through the data callback.
        getMercuryContentInfo(getPromotionType(show), show);

        return MERCURY_SUCCESS;
    }

    /**
     * Fetches view info for the resolved type and passes the show code along. Success is reported
     * as MERCURY_SUCCESS with the JSON text, and any other result code as MERCURY_FAILED with "".
     */
    private boolean getMercuryContentInfo(PromotionType pType, final int show){
        LoggerImpl.INSTANCE.i(LOG_TAG,"[getMercuryContentInfo]");

        /* invalid case */
        if(pType == null){
            LoggerImpl.INSTANCE.i(LOG_TAG,"[getMercuryContentInfo] pType is null");
            return false;
        }

        if(pType.pViewType == null && pType.pCustomType == null){
            LoggerImpl.INSTANCE.i(LOG_TAG,"[getMercuryContentInfo] pViewType and pCustomType are null");
            return false;
        }

        /* getViewInfo for viewType */
        if(pType.pViewType != null) {
            // Built-in views carry the forced flag, so -14 and -12 both ask for NEWS but differ in
            // isForced.
            PromotionImpl.INSTANCE.getViewInfoWithViewTypeForMercury(show, pType.pViewType, pType.isForced, new Promotion.PromotionViewInfoWithJSONListener() {
                @Override
                public void onReceiveInfo(@NotNull ResultAPI result, @Nullable JSONObject customViewJSONObject) {
                    LoggerImpl.INSTANCE.i(LOG_TAG,"[getMercuryContentInfo] getViewInfoForMercuryModule");

                    /* success case */
                    if(result.getCode() == ResultAPI.Code.Success){
                        LoggerImpl.INSTANCE.i(LOG_TAG,"[getMercuryContentInfo] getViewInfoForMercuryModule, success");
                        // A successful reply without JSON is sent as MERCURY_SUCCESS with "", so
                        // receivers must accept an empty string on success.
                        operateMercuryCallBackWithData(MERCURY_SUCCESS, customViewJSONObject != null ? customViewJSONObject.toString() : "");
                    }
                    /* fail case */
                    else{
                        LoggerImpl.INSTANCE.i(LOG_TAG,"[getMercuryContentInfo] getViewInfoForMercuryModule fail");
                        operateMercuryCallBackWithData(MERCURY_FAILED, "");
                    }
                }
            });
        }
        else if(pType.pCustomType != null){
            LoggerImpl.INSTANCE.i(LOG_TAG,"[getMercuryContentInfo] getViewInfo");

            // For custom types the content key is sent as text, for example "350000" for show code
            // 350000.
            PromotionImpl.INSTANCE.getViewInfoWithCustomTypeForMercury(show, pType.pCustomType, String.valueOf(pType.contentKey), new Promotion.PromotionViewInfoWithJSONListener() {
                @Override
                public void onReceiveInfo(@NotNull ResultAPI resultAPI, @Nullable JSONObject customViewJSONObject) {
                    LoggerImpl.INSTANCE.i(LOG_TAG,"[getMercuryContentInfo] getViewInfo onReceiveInfo");

                    /*success case */
                        if(resultAPI.getCode() == ResultAPI.Code.Success){
                            LoggerImpl.INSTANCE.i(LOG_TAG,"[getMercuryContentInfo] getViewInfo onReceiveInfo success");
                            operateMercuryCallBackWithData(MERCURY_SUCCESS, customViewJSONObject != null ? customViewJSONObject.toString() : "");
                        }
                        /*fail case */
                        else{
                            LoggerImpl.INSTANCE.i(LOG_TAG,"[getMercuryContentInfo] getViewInfo onReceiveInfo fail");
                            operateMercuryCallBackWithData(MERCURY_FAILED, "");
                        }
                }
            });
        }

        return true;
    }

    public int showReviewPopup(String locale, String category, String ext) {
        LoggerImpl.INSTANCE.i(LOG_TAG,"[showReviewPopup]");
        // Only OPENED (11) and CLOSED (12) are forwarded to the status callback; other review
        // events are dropped.
        PromotionImpl.INSTANCE.showReview(new Promotion.PromotionViewListener() {
            @Override
            public void onPromotionView(@NotNull ResultAPI result, @NotNull Promotion.PromotionViewResultType promotionEventType) {
                if (promotionEventType == Promotion.PromotionViewResultType.CLOSED)
                    operateMercuryCallBack(MERCURY_REVIEW_CLOSED);
                else if (promotionEventType == Promotion.PromotionViewResultType.OPENED)
                    operateMercuryCallBack(MERCURY_REVIEW_OPENED);
            }
        });
        return MERCURY_SUCCESS;
    }

    public int showNativeReviewPopup(String locale, String category, String ext) {
        LoggerImpl.INSTANCE.i(LOG_TAG,"[showNativeReviewPopup]");
        // No listener is given here, so this popup produces no status callbacks.
        PromotionImpl.INSTANCE.showNativeReview();
        return MERCURY_SUCCESS;
    }

    public int showMoregamesPopup(String locale, String category, String ext) {
        LoggerImpl.INSTANCE.i(LOG_TAG,"[showMoregamesPopup]");
        // NEED_TO_EXIT is reported as 15, separate from a plain CLOSED (14), so the receiver can
        // tell when the app is expected to end.
        PromotionImpl.INSTANCE.showExit(new Promotion.PromotionViewListener() {
            @Override
            public void onPromotionView(@NotNull ResultAPI result, @NotNull Promotion.PromotionViewResultType promotionEventType) {
                if (promotionEventType == Promotion.PromotionViewResultType.CLOSED)
                    operateMercuryCallBack(MERCURY_MOREGAMES_CLOSED);
                else if (promotionEventType == Promotion.PromotionViewResultType.OPENED)
                    operateMercuryCallBack(MERCURY_MOREGAMES_OPENED);
                else if (promotionEventType == Promotion.PromotionViewResultType.NEED_TO_EXIT)
                    operateMercuryCallBack(MERCURY_MOREGAMES_CLOSED_WITH_APP_TERMINATION);
            }
        });
        return MERCURY_SUCCESS;
    }

    public native void nativeMercuryInitialize();

    public String getVersion() {
        LoggerImpl.INSTANCE.i(LOG_TAG,"[getVersion]");
        // Returns the module version reported by ConfigurationImpl.
        return ConfigurationImpl.INSTANCE.getModuleVersion();
    }

    /**
     * Mercury get Badge
     */
    public void mercuryGetBadge(final int show){
        // Every reply from getBadgeInfo leads to at least one status callback: a badge code, a
        // custom view key, or MERCURY_BADGE_FOR_NONE.
        LoggerImpl.INSTANCE.i(LOG_TAG,"[mercuryGetBadge]");

        PromotionImpl.INSTANCE.getBadgeInfo(new Promotion.PromotionBadgeInfoListener() {
            @Override
            public void onReceiveInfo(@NotNull ResultAPI result, @Nullable ArrayList<Promotion.PromotionBadge> badgeArrayList) {

                String badgeType = "";
                // The show code picks the badge target. The custom view range here runs from
                // 300000 to 500000 inclusive. For example -22 gives "notice", 0 gives "all", and 1
                // gives "".
                if(show >= MERCURY_SHOW_CUSTOM_VIEW_BASE && show <= MERCURY_SHOW_CUSTOM_VIEW_MAX)
                    badgeType = "customview";
                else if(show == MERCURY_BADGE_FOR_FULL_BANNER)
                    badgeType = "fullbanner";
                else if (show == MERCURY_BADGE_FOR_MAIN_PAGE)
                    badgeType = "news";
                else if (show == MERCURY_BADGE_FOR_NOTICE_ONLY)
                    badgeType = "notice";
                else if (show == MERCURY_BADGE_FOR_ALL)
                    badgeType = "all";
                else
                    badgeType = "";

                // Unknown codes and the full banner are answered with MERCURY_BADGE_FOR_NONE
                // without looking at the list, even when the request succeeded.
                if(TextUtils.isEmpty(badgeType) || badgeType.equals("fullbanner")){
                    /* fail & MERCURY_BADGE_FOR_NONE */
                    operateMercuryCallBack(MERCURY_BADGE_FOR_NONE);
                    return;
                }

                // A failed request, or a null or empty list, skips to the MERCURY_BADGE_FOR_NONE
                // report at the end.
                if(result.isSuccess() && badgeArrayList != null && badgeArrayList.size() > 0){

                    if(badgeType.equals("all")){

                        // In the "all" case every new badge is reported, in list order, so one
                        // call can fire several callbacks. For example, new badges on news and
                        // notice give -21 and then -22. If none matched, reported stays false and
                        // the code falls through to MERCURY_BADGE_FOR_NONE.
                        boolean reported = false;
                        for(int i=0; i<badgeArrayList.size(); i++) {

                            /* MERCURY_BADGE_TYPE_NEW */
                            if(badgeArrayList.get(i).getBadgeType().equals("new")) {

                                if (badgeArrayList.get(i).getTarget().getValue().equals("news")){
                                    operateMercuryCallBack(MERCURY_BADGE_FOR_MAIN_PAGE);
                                    reported = true;
                                }
                                else if (badgeArrayList.get(i).getTarget().getValue().equals("notice")){
                                    operateMercuryCallBack(MERCURY_BADGE_FOR_NOTICE_ONLY);
                                    reported = true;
                                }
                                else if (badgeArrayList.get(i).getTarget().getValue().equals("customview")){
                                    try {
                                        // Each custom view with a new badge reports its own key as
                                        // its show code. A parse failure just skips the entry.
                                        operateMercuryCallBack(Integer.parseInt(badgeArrayList.get(i).getContentsKey()));
                                        reported = true;
                                    } catch (Exception e) {
                                        continue;
                                    }
                                }
                            }
                        }
                        if(reported) return;
                    }
                    else{
                        // For a single target the first matching new badge ends the search with
                        // one callback.
                        for(int i=0; i<badgeArrayList.size(); i++) {

                            /* MERCURY_BADGE_TYPE_NEW */
                            if(badgeArrayList.get(i).getTarget().getValue().equals(badgeType) && badgeArrayList.get(i).getBadgeType().equals("new")){

                                // News and notice report the show code that was asked for, for
                                // example -21.
                                if (!badgeType.equals("customview")) {
                                    operateMercuryCallBack(show);
                                    return;
                                }
                                // A custom view matches only its own key: show 350000 matches an
                                // entry whose contents key is "350000".
                                if (badgeArrayList.get(i).getContentsKey().equals(String.valueOf(show))) {
                                    operateMercuryCallBack(show);
                                    return;
                                }
                            }
                        }
                    }
                }

                /* MERCURY_BADGE_FOR_NONE */
                operateMercuryCallBack(MERCURY_BADGE_FOR_NONE);
            }
        });
    }

    /**
     * Receives open and close statuses, badge codes, and custom view keys reported as badges.
     */
    public interface MercuryCB {
        public void mercuryCallBack(int status);
    }

    /**
     * Receives a status code and a JSON string, which is "" on failure.
     */
    public interface MercuryCBWithData {
        public void mercuryCallBackWithData(int status, String jsonStr);
    }

    /**
     * The wrapper callback becomes mCBWithData, and the reply is queued on viewEx so the JNI
     * notifier runs from that queue with the handle given here, not mNativeCBWithData. This
     * requires an instance built with the SurfaceViewWrapper constructor.
     */
    public int mercuryNativeRequestUAInfo(final String campaignType, String additionalInfo, final long callback) {

        mercuryRequestUAInfo(campaignType, additionalInfo, new MercuryCBWithData() {
            @Override
            public void mercuryCallBackWithData(final int status, final String jsonStr) {
                viewEx.queueEvent(new Runnable() {
                    public void run() {
                        jniRequestUAInfoNotifier(callback, status, jsonStr);
                    }
                });
            }
        });

        return MERCURY_SUCCESS;
    }

    public int mercuryRequestUAInfo(String campaignType, String additionalInfo, MercuryCBWithData callback) {
        LoggerImpl.INSTANCE.i(LOG_TAG,"[mercuryRequestUAInfo]");

        // additionalInfo is stored only when non-empty, so an empty string keeps whatever value
        // was stored before.
        if (!TextUtils.isEmpty(additionalInfo))
            PromotionImpl.INSTANCE.setAdditionalInfo(additionalInfo);
        mCBWithData = callback;

        PromotionImpl.INSTANCE.getAppInvitationData(new Promotion.AppInvitationDataListener() {
            @Override
            public void onAppInvitationData(@NotNull ResultAPI result, @Nullable Promotion.AppInvitationData appInviData) {

                LoggerImpl.INSTANCE.i(LOG_TAG,"[mercuryRequestUAinfo] result : " + result.toString());

                if(appInviData != null)
                    LoggerImpl.INSTANCE.i(LOG_TAG,"[mercuryRequestUAInfo] appInviData : " + appInviData.toString());

                // Success needs both a success code and non-null invitation data; anything else is
                // reported as MERCURY_FAILED with "".
                if(result.getCode() == ResultAPI.Code.Success && appInviData != null){

                    LoggerImpl.INSTANCE.i(LOG_TAG,"[mercuryRequestUAInfo] success");

                    JSONObject resultWithUAInfo = new JSONObject();
                    JSONObject UAInfo = new JSONObject();

                    try{
                        // The reply has the shape
                        // {"uainfo":{"result_code":"0","result_message":"success","invite_message":...,"invite_link":...}},
                        // with result_code as the string "0". An empty or null message or link is
                        // sent as "".
                        UAInfo.put("result_code", "0");
                        UAInfo.put("result_message", "success");
                        UAInfo.put("invite_message", TextUtils.isEmpty(appInviData.getInviteMessage()) ? "" : appInviData.getInviteMessage());
                        UAInfo.put("invite_link", !TextUtils.isEmpty(appInviData.getInviteCommonLink()) ? appInviData.getInviteCommonLink() : "");

                        resultWithUAInfo.put("uainfo", UAInfo);
                    }
                    catch (Exception e){
                        // If a put fails, the partly built object is still sent with
                        // MERCURY_SUCCESS. A failure before uainfo is attached sends "{}".
                        e.printStackTrace();
                    }

                    /* MERCURY_SUCCESS */
                    operateMercuryCallBackWithData(MERCURY_SUCCESS, resultWithUAInfo.toString());
                }
                else{
                    operateMercuryCallBackWithData(MERCURY_FAILED, "");
                }
            }
        });

        return MERCURY_SUCCESS;
    }

    public int mercuryRequestUALinkShare(final String urlLink, final String shareMessage) {
        LoggerImpl.INSTANCE.i(LOG_TAG,"[mercuryRequestUALinkShare]");

        // The share is posted to the UI thread of the most recent activity. The method returns
        // MERCURY_SUCCESS as soon as it is posted, before the share runs.
        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            public void run() {
                PromotionImpl.INSTANCE.showUAShare(shareMessage, urlLink, new Promotion.PromotionShareListener() {
                    @Override
                    public void onPromotionShare(@NotNull ResultAPI result) {

                    }
                });
            }
        });

        return MERCURY_SUCCESS;
    }

    /**
     * Mercury get Banner Info
     */
    public int mercuryNativeGetBannerInfo(final String campaignType, String bannerType, final long callback) {

        // Mirrors mercuryNativeRequestUAInfo. The banner reply is queued on viewEx and passed to
        // the JNI notifier with the given handle, so viewEx must be set.
        LoggerImpl.INSTANCE.i(LOG_TAG,"[mercuryNativeGetBannerInfo] campaignType : " + campaignType + ", bannerType : " + bannerType);

        getBannerInfo(campaignType, bannerType, new MercuryCBWithData() {
            @Override
            public void mercuryCallBackWithData(final int status, final String jsonStr) {
                viewEx.queueEvent(new Runnable() {
                    public void run() {
                        jniRequestGetBannerInfoNotifier(callback, status, jsonStr);
                    }
                });
            }
        });

        return MERCURY_SUCCESS;
    }

    public int getBannerInfo(String campaignType, String bannerType, MercuryCBWithData callback) {
        LoggerImpl.INSTANCE.i(LOG_TAG,"[getBannerInfo]");

        // The callback is stored before the argument check, so even a rejected call replaces the
        // data slot.
        mCBWithData = callback;

        // An empty campaignType or bannerType returns MERCURY_INVALID_PARAM at once, and no data
        // callback follows.
        if(TextUtils.isEmpty(campaignType) || TextUtils.isEmpty(bannerType)) {
            return MERCURY_INVALID_PARAM;
        }

        PromotionImpl.INSTANCE.getBannerInfoString(campaignType, bannerType, new Promotion.PromotionBannerInfoListener() {
            @Override
            public void onReceiveInfo(@NotNull ResultAPI result, @Nullable ArrayList<Promotion.PromotionBanner> bannerArrays) {

                if(result.getCode() == ResultAPI.Code.Success){

                    LoggerImpl.INSTANCE.i(LOG_TAG,"[getBannerInfo] success");

                    // On success, two banners give {"bannerinfo":[first,second]} with each
                    // banner's original JSON in list order. A null or empty list gives "{}", and
                    // an exception while building gives "".
                    JSONObject jsonBannerInfos = new JSONObject();

                    if(bannerArrays != null && bannerArrays.size() > 0){
                        try{
                            JSONArray jsonArray = new JSONArray();

                            for (int i = 0; i < bannerArrays.size(); i++) {
                                jsonArray.put(bannerArrays.get(i).getOriginBannerJsonObj());
                            }

                            jsonBannerInfos.put("bannerinfo", jsonArray);
                        }
                        catch (Exception e){
                            e.printStackTrace();
                            jsonBannerInfos = null;
                        }
                    }

                    /* MERCURY_SUCCESS */
                    operateMercuryCallBackWithData(MERCURY_SUCCESS, jsonBannerInfos != null ? jsonBannerInfos.toString() : "");
                }
                else{
                    LoggerImpl.INSTANCE.i(LOG_TAG,"[getBannerInfo] fail");
                    operateMercuryCallBackWithData(MERCURY_FAILED, "");
                }
            }
        });

        return MERCURY_SUCCESS;
    }

    /**
     * Takes a long, so the int status codes passed by operateMercuryCallBack are widened.
     */
    public native void nativeMercuryCallBack(long status);

    public native void nativeMercuryCallBackWithData(int status, String result);

    /**
     * Both notifiers receive the callback handle that was given to the matching native request
     * method.
     */
    private native void jniRequestUAInfoNotifier(long callback, int status, String result);
    private native void jniRequestGetBannerInfoNotifier(long callback, int status, String result);

    /**
     * Builds a new PromotionType on each call, so a redirect set during one show call does not
     * carry over to the next. Returns null for a code matching no case, for example -30 or 600000.
     */
    private PromotionType getPromotionType(int show) {
        PromotionType pType = new PromotionType();

        switch (show){
            case MERCURY_SHOW_EVENT: {
                // BANNER if ImageLoader is initialized, otherwise BANNERLEGACY
                LoggerImpl.INSTANCE.i(LOG_TAG, "[getPromotionType] case MERCURY_SHOW_EVENT");
                // Read at every call, so calling initImageLoader later changes the banner type for
                // later requests.
                if (getImageLoaderInitState())
                    pType.pViewType = Promotion.PromotionViewType.BANNER;
                else
                    pType.pViewType = Promotion.PromotionViewType.BANNERLEGACY;
                pType.isForced = false;
                break;
            }

            case MERCURY_SHOW_EVENT_LEGACY:{
                LoggerImpl.INSTANCE.i(LOG_TAG,"[getPromotionType] case MERCURY_SHOW_EVENT_LEGACY");
                pType.pViewType = Promotion.PromotionViewType.BANNERLEGACY;
                pType.isForced = false;
                break;
            }

            case MERCURY_SHOW_NOTICE_TOP:{
                LoggerImpl.INSTANCE.i(LOG_TAG,"[getPromotionType] case MERCURY_SHOW_NOTICE_TOP");
                // NOTICE_TOP and NOTICE_BOTTOM produce identical NEWS requests here, differing
                // only in the log line.
                pType.pViewType = Promotion.PromotionViewType.NEWS;
                pType.isForced = false;
                break;
            }

            case MERCURY_SHOW_FORCED_NOTICE_TOP:{
                LoggerImpl.INSTANCE.i(LOG_TAG,"[getPromotionType] case MERCURY_SHOW_FORCED_NOTICE_TOP");
                pType.pViewType = Promotion.PromotionViewType.NEWS;
                pType.isForced = true;
                break;
            }

            case MERCURY_SHOW_NOTICE_BOTTOM:{
                LoggerImpl.INSTANCE.i(LOG_TAG,"[getPromotionType] case MERCURY_SHOW_NOTICE_BOTTOM");
                pType.pViewType = Promotion.PromotionViewType.NEWS;
                pType.isForced = false;
                break;
            }

            case MERCURY_SHOW_FORCED_NOTICE_BOTTOM:{
                LoggerImpl.INSTANCE.i(LOG_TAG,"[getPromotionType] case MERCURY_SHOW_FORCED_NOTICE_BOTTOM");
                pType.pViewType = Promotion.PromotionViewType.NEWS;
                pType.isForced = true;
                break;
            }

            case MERCURY_SHOW_NOTICE_ONLY:{
                LoggerImpl.INSTANCE.i(LOG_TAG,"[getPromotionType] case MERCURY_SHOW_NOTICE_ONLY");
                pType.pViewType = Promotion.PromotionViewType.NOTICE;
                pType.isForced = false;
                break;
            }

            case MERCURY_SHOW_FORCED_NOTICE_ONLY:{
                LoggerImpl.INSTANCE.i(LOG_TAG,"[getPromotionType] case MERCURY_SHOW_FORCED_NOTICE_ONLY");
                pType.pViewType = Promotion.PromotionViewType.NOTICE;
                pType.isForced = true;
                break;
            }

            default:{
                // The board range is checked first. For example 299999 gives a board with key
                // "299999", 300000 gives a view, and 500000 falls through to null.
                if(show >= MERCURY_SHOW_CUSTOM_BOARD_BASE && show < MERCURY_SHOW_CUSTOM_BOARD_MAX){
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[getPromotionType] case CUSTOM_BOARD");
                    pType.pCustomType = Promotion.PromotionCustomType.BOARD;
                    pType.contentKey = String.valueOf(show);
                }
                else if(show >= MERCURY_SHOW_CUSTOM_VIEW_BASE && show < MERCURY_SHOW_CUSTOM_VIEW_MAX) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[getPromotionType] case CUSTOM_VIEW");
                    pType.pCustomType = Promotion.PromotionCustomType.VIEW;
                    pType.contentKey = String.valueOf(show);
                }
                else{
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[getPromotionType] Invalid Mercury ShowType");
                    pType = null;
                }
                break;
            }

        }

        return pType;
    }

    /**
     * Carries one resolved request. getPromotionType sets exactly one of pViewType or pCustomType.
     * contentKey stays "" for built-in views unless mq_redirect sets it, and isForced is only set
     * for built-in views.
     */
    private class PromotionType{
        Promotion.PromotionViewType pViewType = null;
        Promotion.PromotionCustomType pCustomType = null;
        String contentKey = "";
        boolean isForced = false;
    }
}
