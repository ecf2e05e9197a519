/*
 * Bridges requests from the C2SModule layer to the PromotionImpl promotion API and sends results
 * back as C2SModuleArgument maps. Each public operation has four overloads. Two parse a JSON
 * string with the shared gson, two take the argument object directly, and all of them end in the
 * (argument, handler) form. That form substitutes an empty argument for null and, when no handler
 * is given, builds one that forwards to C2SModule.delegate under the operation's C2SModuleApi id.
 * It then checks the required fields and starts the call. Info and GetBannerInfo store the handler
 * in the shared completionHandlerList and pop it from their async listeners, while Show's
 * listeners capture it directly; getHiveError turns each failed ResultAPI into a C2SModuleError.
 */
package com.daldavel.module;

import android.content.Intent;
import android.text.TextUtils;

import com.galvivo.HiveActivity;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.promotion.PromotionImpl;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;

public class C2SModuleHivePromotion extends C2SModule
{
    /**
     * Reads showLog from the argument and uses it for nothing else. The no-argument C2SModuleError
     * it returns is the same value every operation below returns once its own checks pass.
     */
    public C2SModuleError initialize(C2SModuleArgument reqArg)
    {
        boolean showLog = reqArg.getBoolean("showLog");
        return new C2SModuleError();
    }

    /**
     * The intent and activity-result hooks inherited from C2SModule are left empty, so this module
     * keeps no state tied to them.
     */
    @Override
    public void onNewIntentInternal(Intent intent) {

    }

    @Override
    public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {

    }

    /**
     * A null or empty string skips parsing and leaves reqArg null, which the final overload
     * replaces with an empty argument. Malformed JSON returns InvalidJsonFormat carrying the
     * parser's message, and no handler is called in that case.
     */
    public static C2SModuleError GetOfferwallState(String reqArgString)
    {
        C2SModuleArgument reqArg = null;
        if( reqArgString != null && reqArgString.isEmpty() == false )
        {
            try
            {
                // gson is the shared parser inherited from C2SModule; any exception it throws is
                // caught below instead of propagating to the caller.
                reqArg = gson.fromJson(reqArgString, C2SModuleArgument.class);
            }
            catch(Exception ex)
            {
                return new C2SModuleError(ex.getMessage(),  C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return GetOfferwallState(reqArg, null);
    }

    /**
     * Parses the same way as the one-argument form but passes the caller's handler on. A parse
     * failure is reported only through the return value, because the handler is never reached.
     */
    public static C2SModuleError GetOfferwallState(String reqArgString, final C2SModuleCompletionHandler completionHandlerForCompletion)
    {
        C2SModuleArgument reqArg = null;
        if( reqArgString != null && reqArgString.isEmpty() == false )
        {
            try
            {
                reqArg = gson.fromJson(reqArgString, C2SModuleArgument.class);
            }
            catch (Exception ex)
            {
                return new C2SModuleError(ex.getMessage(),  C2SModuleError.Code.InvalidJsonFormat );
            }
        }

        return GetOfferwallState(reqArg, completionHandlerForCompletion);
    }

    /**
     * Passing a null handler makes the final overload route the result to C2SModule.delegate.
     */
    public static C2SModuleError GetOfferwallState(C2SModuleArgument reqArg)
    {
        return GetOfferwallState(reqArg, null);
    }

    /**
     * Reads the offerwall state synchronously and answers through the handler before returning, so
     * onComplete runs inside this call.
     */
    public static C2SModuleError GetOfferwallState(C2SModuleArgument reqArg, final C2SModuleCompletionHandler completionHandlerForCompletion)
    {
        if (reqArg == null) {
            reqArg = new C2SModuleArgument();
        }

        // The parameter is copied into a local so a default handler can be substituted. With no
        // handler given, the result goes to C2SModule.delegate tagged
        // HivePromotionGetOfferwallState.
        C2SModuleCompletionHandler completionHandler = completionHandlerForCompletion;
        if(completionHandler == null) {
            completionHandler = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument result, C2SModuleError error)
                {
                    C2SModule.delegate.C2SModuleResult(C2SModuleApi.HivePromotionGetOfferwallState, result, error);
                }
            };
        }

        // The three known states map to fixed codes: ENABLED gives -14, DISABLED gives -15 and
        // UNKNOWN gives -1. A value matching none of them, including null, keeps the starting
        // value of -1.
        int code = -1;
        Promotion.OfferwallState enable = PromotionImpl.INSTANCE.getOfferwallState();

        if (enable == Promotion.OfferwallState.ENABLED ) {
            code = -14;
        } else if (enable == Promotion.OfferwallState.DISABLED ) {
            code = -15;
        } else if (enable == Promotion.OfferwallState.UNKNOWN ) {
            code = -1;
        }

        // The result holds only offerwallState as an int; the request argument is not read at all.
        C2SModuleArgument delegateArg = new C2SModuleArgument();
        delegateArg.put("offerwallState", code);
        // The error slot is null on the only completion call, so this operation reports no failure
        // once it gets this far.
        completionHandler.onComplete(delegateArg, null);
        return new C2SModuleError();
    }

    /**
     * String entry point for Info without a handler; empty input is treated like an empty
     * argument.
     */
    public static C2SModuleError Info(String reqArgString)
    {
        C2SModuleArgument reqArg = null;
        if( reqArgString != null && reqArgString.isEmpty() == false )
        {
            try
            {
                reqArg = gson.fromJson(reqArgString, C2SModuleArgument.class);
            }
            catch(Exception ex)
            {
                return new C2SModuleError(ex.getMessage(),  C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return Info(reqArg, null);
    }

    /**
     * Same parsing as the single-string Info overload, with the caller's handler passed through to
     * the final form.
     */
    public static C2SModuleError Info(String reqArgString, final C2SModuleCompletionHandler completionHandlerForCompletion)
    {
        C2SModuleArgument reqArg = null;
        if( reqArgString != null && reqArgString.isEmpty() == false )
        {
            try
            {
                reqArg = gson.fromJson(reqArgString, C2SModuleArgument.class);
            }
            catch (Exception ex)
            {
                return new C2SModuleError(ex.getMessage(),  C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return Info(reqArg, completionHandlerForCompletion);
    }

    public static C2SModuleError Info(C2SModuleArgument reqArg)
    {
        return Info(reqArg, null);
    }

    /**
     * Fetches badge info or custom-content info asynchronously. The return value only carries
     * validation failures, and the data arrives later through the handler.
     */
    public static C2SModuleError Info(C2SModuleArgument reqArg, final C2SModuleCompletionHandler completionHandlerForCompletion)
    {
        if (reqArg == null)
        {
            reqArg = new C2SModuleArgument();
        }

        // With no handler supplied, results are forwarded to C2SModule.delegate under
        // HivePromotionInfo.
        C2SModuleCompletionHandler completionHandler = completionHandlerForCompletion;
        if (completionHandler == null)
        {
            completionHandler = new C2SModuleCompletionHandler()
            {
                @Override
                public void onComplete(C2SModuleArgument result, C2SModuleError error)
                {
                    C2SModule.delegate.C2SModuleResult(C2SModuleApi.HivePromotionInfo, result, error);
                }
            };
        }


        // The login check runs first, so a request with no vid reports NeedLogin even when type is
        // also missing. Every early return in this method happens before Push, so a rejected
        // request never registers its handler in completionHandlerList.
        if (social.vid == null)
        {
            return new C2SModuleError("virtual id is missing",  C2SModuleError.Code.NeedLogin);
        }

        // Declared final so the view-info listener below can copy the requested type into its
        // result.
        final String callViewType = reqArg.getString("type");

        if(TextUtils.isEmpty(callViewType))
            return new C2SModuleError("type is missing.", C2SModuleError.Code.InvalidArg);

        // The handler is pushed under HivePromotionInfo before the SDK request starts, and the
        // listener pops it with the same key, so registration always comes first.
        if("badge".equals(callViewType)) {
            completionHandlerList.Push(C2SModuleApi.HivePromotionInfo, completionHandler);
            PromotionImpl.INSTANCE.getBadgeInfo(new Promotion.PromotionBadgeInfoListener() {
                @Override
                public void onReceiveInfo(@NotNull ResultAPI result, @Nullable ArrayList<Promotion.PromotionBadge> arrayList) {
                    if(result.isSuccess()) {
                        final C2SModuleArgument delegateArg = new C2SModuleArgument();
                        delegateArg.put("type", "badge");
                        // Each badge's toJSON output is placed at the index it had in the list.
                        // For example, a two-badge list becomes a two-element array, sent in its
                        // string form under data.
                        JSONArray jsonArray = new JSONArray();
                        try {
                            for(int i = 0; i < arrayList.size(); i++) {
                                jsonArray.put(i, arrayList.get(i).toJSON());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        delegateArg.put("data", jsonArray.toString());
                        completionHandlerList.Pop(C2SModuleApi.HivePromotionInfo, delegateArg, null);
                    } else {
                        // On failure the popped handler receives a null result and the error
                        // mapped by getHiveError.
                        C2SModuleError error = getHiveError(result);
                        completionHandlerList.Pop(C2SModuleApi.HivePromotionInfo, null, error);
                    }
                }
            });
        } else if("customView".equals(callViewType) || "customBoard".equals(callViewType) || "direct".equals(callViewType) || "spot".equals(callViewType)) {
            String contentKey = reqArg.getString("contentKey");
            // An empty or null contentKey returns InvalidArg before the handler is pushed.
            if(TextUtils.isEmpty(contentKey))
                return  new C2SModuleError("no content key.", C2SModuleError.Code.InvalidArg);

            // The enclosing condition already restricts callViewType to the four strings below, so
            // one of the branches always sets promotionViewType.
            Promotion.PromotionCustomType promotionViewType = null;
            if("customView".equals(callViewType)) {
                promotionViewType = Promotion.PromotionCustomType.VIEW;
            } else if("customBoard".equals(callViewType)) {
                promotionViewType = Promotion.PromotionCustomType.BOARD;
            } else if("direct".equals(callViewType)) {
                promotionViewType = Promotion.PromotionCustomType.DIRECT;
            } else if("spot".equals(callViewType)) {
                promotionViewType = Promotion.PromotionCustomType.SPOT;
            }

            if(promotionViewType == null)
                return new C2SModuleError("no view type.", C2SModuleError.Code.InvalidArg);
            completionHandlerList.Push(C2SModuleApi.HivePromotionInfo, completionHandler);
            // Collects results and handles errors the same way as the badge branch, except that
            // the result's type echoes the requested custom type instead of badge.
            PromotionImpl.INSTANCE.getViewInfo(promotionViewType, contentKey, new Promotion.PromotionViewInfoListener() {
                @Override
                public void onReceiveInfo(@NotNull ResultAPI result, @Nullable ArrayList<Promotion.PromotionViewInfo> arrayList) {
                    if(result.isSuccess()) {
                        final C2SModuleArgument delegateArg = new C2SModuleArgument();
                        delegateArg.put("type", callViewType);
                        JSONArray jsonArray = new JSONArray();
                        try {
                            for(int i = 0; i < arrayList.size(); i++) {
                                jsonArray.put(i, arrayList.get(i).toJSON());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        delegateArg.put("data", jsonArray.toString());
                        completionHandlerList.Pop(C2SModuleApi.HivePromotionInfo, delegateArg, null);
                    } else {
                        C2SModuleError error = getHiveError(result);
                        completionHandlerList.Pop(C2SModuleApi.HivePromotionInfo, null, error);
                    }
                }
            });
        } else {
            // An unrecognised type, for example news, is rejected here; Info serves only badge and
            // the four custom types.
            return new C2SModuleError("no info type.", C2SModuleError.Code.InvalidArg);
        }

        return new C2SModuleError();
    }

    /**
     * String entry point for Show; the result goes to the delegate because no handler is passed
     * on.
     */
    public static C2SModuleError Show(String reqArgString)
    {
        C2SModuleArgument reqArg = null;
        if( reqArgString != null && reqArgString.isEmpty() == false )
        {
            try
            {
                reqArg = gson.fromJson(reqArgString, C2SModuleArgument.class);
            }
            catch(Exception ex)
            {
                return new C2SModuleError(ex.getMessage(),  C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return Show(reqArg, null);
    }

    public static C2SModuleError Show(String reqArgString, final C2SModuleCompletionHandler completionHandlerForCompletion)
    {
        C2SModuleArgument reqArg = null;
        if( reqArgString != null && reqArgString.isEmpty() == false )
        {
            try
            {
                reqArg = gson.fromJson(reqArgString, C2SModuleArgument.class);
            }
            catch (Exception ex)
            {
                return new C2SModuleError(ex.getMessage(),  C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return Show(reqArg, completionHandlerForCompletion);
    }

    public static C2SModuleError Show(C2SModuleArgument reqArg)
    {
        return Show(reqArg, null);
    }

    /**
     * Opens one promotion view chosen by type and streams its state changes. A single call can
     * trigger several completions: open, then close or goback, plus separate playback events.
     */
    public static C2SModuleError Show(C2SModuleArgument reqArg, final C2SModuleCompletionHandler completionHandlerForCompletion)
    {
        if (reqArg == null)
        {
            reqArg = new C2SModuleArgument();
        }

        // The default handler forwards view states to C2SModule.delegate under HivePromotionShow.
        C2SModuleCompletionHandler completionHandler = completionHandlerForCompletion;
        if (completionHandler == null)
        {
            completionHandler = new C2SModuleCompletionHandler()
            {
                @Override
                public void onComplete(C2SModuleArgument result, C2SModuleError error)
                {
                    C2SModule.delegate.C2SModuleResult(C2SModuleApi.HivePromotionShow, result, error);
                }
            };
        }


        // Show requires a vid just as Info does; without one it returns NeedLogin before any view
        // is opened.
        if (social.vid == null)
        {
            return new C2SModuleError("virtual id is missing",  C2SModuleError.Code.NeedLogin);
        }

        // Declared final because several listeners below copy it into their results.
        final String callType = reqArg.getString("type");
        // Only the custom-content branch reads onGameWindow, and it passes the negated value to
        // showCustomContents.
        boolean onGameWindow = reqArg.getBoolean("onGameWindow");

        if(TextUtils.isEmpty(callType))
            return new C2SModuleError("type is missing.", C2SModuleError.Code.InvalidArg);

        try {
            String queryData = reqArg.getString("queryData"); // not use
        } catch (Exception e) {
            e.printStackTrace();
        }

        // news, notice and banner use the standard promotion views; the mapping below covers
        // exactly these three names.
        if("news".equals(callType) || "notice".equals(callType) || "banner".equals(callType)) {

            Promotion.PromotionViewType promotionViewType = null;
            if(callType.equals("news")) {
                promotionViewType = Promotion.PromotionViewType.NEWS;
            } else if(callType.equals("notice")) {
                promotionViewType = Promotion.PromotionViewType.NOTICE;
            } else if(callType.equals("banner")) {
                promotionViewType = Promotion.PromotionViewType.BANNER;
            }

            if(promotionViewType == null) {
                return new C2SModuleError("promotionViewType is null.", C2SModuleError.Code.InvalidArg);
            }

            // Whether forced reaches the SDK depends on the menu check further down.
            final boolean forced = reqArg.getBoolean("forced");

            // completionHandler is reassigned above, so it is not effectively final and the
            // anonymous listener cannot capture it; the listener calls this final copy instead.
            final C2SModuleCompletionHandler handlerForCompletion = completionHandler;
            final Promotion.PromotionViewListener listener = new Promotion.PromotionViewListener() {
                @Override
                public void onPromotionView(@NotNull ResultAPI resultAPI, @Nullable Promotion.PromotionViewResultType promotionViewResultType) {
                    if(resultAPI.isSuccess()) {
                        // Playback start and finish do not go through the handler. They are posted
                        // to the most recent activity's UI thread and sent to C2SModule.delegate
                        // as HivePromotionPlayback with only a state field, so a handler supplied
                        // by the caller never sees them.
                        if(promotionViewResultType.equals(Promotion.PromotionViewResultType.START_PLAYBACK)) {
                            final C2SModuleArgument delegateArgVideoStart = new C2SModuleArgument();
                            delegateArgVideoStart.put("state", "start");

                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    C2SModule.delegate.C2SModuleResult(C2SModuleApi.HivePromotionPlayback, delegateArgVideoStart, null);
                                }
                            });
                        } else if(promotionViewResultType.equals(Promotion.PromotionViewResultType.FINISH_PLAYBACK)) {
                            final C2SModuleArgument delegateArgVideoFinish = new C2SModuleArgument();
                            delegateArgVideoFinish.put("state", "finish");

                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    C2SModule.delegate.C2SModuleResult(C2SModuleApi.HivePromotionPlayback, delegateArgVideoFinish, null);
                                }
                            });
                        } else {
                            // Other result types carry the view type plus a state: OPENED gives
                            // open, CLOSED gives close and GOBACK gives goback. Any other result
                            // type leaves state unset.
                            final C2SModuleArgument delegateArg = new C2SModuleArgument();
                            delegateArg.put("type", callType);
                            if(promotionViewResultType.equals(Promotion.PromotionViewResultType.OPENED)) {
                                delegateArg.put("state", "open");
                            } else if(promotionViewResultType.equals(Promotion.PromotionViewResultType.CLOSED)) {
                                delegateArg.put("state", "close");
                            } else if(promotionViewResultType.equals(Promotion.PromotionViewResultType.GOBACK)) {
                                delegateArg.put("state", "goback");
                            }
                            handlerForCompletion.onComplete(delegateArg, null);
                        }
                    } else {
                        // A failed ResultAPI completes the handler with a null result and the
                        // mapped error.
                        C2SModuleError error = getHiveError(resultAPI);
                        handlerForCompletion.onComplete(null, error);
                    }
                }
            };

            // A news view with a non-empty menu is always opened forced, with the menu passed
            // through. For example, type news with a menu set and forced false still calls
            // showPromotion with NEWS, true, the menu and the listener. Every other case,
            // including news without a menu, uses the forced flag and a null menu.
            String menu = reqArg.getString("menu");
            if(promotionViewType == Promotion.PromotionViewType.NEWS && !TextUtils.isEmpty(menu)){
                PromotionImpl.showPromotion(promotionViewType, true, menu, listener);
            } else {
                PromotionImpl.showPromotion(promotionViewType, forced, null, listener);
            }
        } else if("customView".equals(callType) || "customBoard".equals(callType) || "spot".equals(callType) || "direct".equals(callType)) {
            // Custom content needs a contentKey, just as in Info; an empty key returns InvalidArg
            // before anything is shown.
            String contentKey = reqArg.getString("contentKey");
            if(TextUtils.isEmpty(contentKey))
                return  new C2SModuleError("no content key.", C2SModuleError.Code.InvalidArg);

            Promotion.PromotionCustomType promotionViewType = null;
            // A switch on a String compares by equals, and the enclosing condition already limits
            // callType to these four cases.
            switch (callType) {
                case "customView":
                    promotionViewType = Promotion.PromotionCustomType.VIEW;
                    break;
                case "customBoard":
                    promotionViewType = Promotion.PromotionCustomType.BOARD;
                    break;
                case "direct":
                    promotionViewType = Promotion.PromotionCustomType.DIRECT;
                    break;
                case "spot":
                    promotionViewType = Promotion.PromotionCustomType.SPOT;
                    break;
            }

            if(promotionViewType == null)
                return new C2SModuleError("no view type.", C2SModuleError.Code.InvalidArg);

            final C2SModuleCompletionHandler handlerForCompletion = completionHandler;
            // The third argument is the negation of onGameWindow, so onGameWindow true passes
            // false. The listener behaves like the news/notice/banner one: playback events go to
            // the delegate on the UI thread, and the other result types complete the handler.
            PromotionImpl.showCustomContents(promotionViewType, contentKey, !onGameWindow, new Promotion.PromotionViewListener() {
                @Override
                public void onPromotionView(ResultAPI resultAPI, Promotion.PromotionViewResultType promotionViewResultType) {
                    if(resultAPI.isSuccess()) {
                        if(promotionViewResultType.equals(Promotion.PromotionViewResultType.START_PLAYBACK)) {
                            final C2SModuleArgument delegateArgVideoStart = new C2SModuleArgument();
                            delegateArgVideoStart.put("state", "start");

                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    C2SModule.delegate.C2SModuleResult(C2SModuleApi.HivePromotionPlayback, delegateArgVideoStart, null);
                                }
                            });
                        } else if(promotionViewResultType.equals(Promotion.PromotionViewResultType.FINISH_PLAYBACK)) {
                            final C2SModuleArgument delegateArgVideoFinish = new C2SModuleArgument();
                            delegateArgVideoFinish.put("state", "finish");

                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    C2SModule.delegate.C2SModuleResult(C2SModuleApi.HivePromotionPlayback, delegateArgVideoFinish, null);
                                }
                            });
                        } else {
                            final C2SModuleArgument delegateArg = new C2SModuleArgument();
                            delegateArg.put("type", callType);

                            if(promotionViewResultType.equals(Promotion.PromotionViewResultType.OPENED)) {
                                delegateArg.put("state", "open");
                            } else if(promotionViewResultType.equals(Promotion.PromotionViewResultType.CLOSED)) {
                                delegateArg.put("state", "close");
                            } else if(promotionViewResultType.equals(Promotion.PromotionViewResultType.GOBACK)) {
                                delegateArg.put("state", "goback");
                            }

                            handlerForCompletion.onComplete(delegateArg, null);
                        }
                    } else {
                        C2SModuleError error = getHiveError(resultAPI);
                        handlerForCompletion.onComplete(null, error);
                    }
                }
            });
        } else if("review".equals(callType)) {
            final C2SModuleCompletionHandler handlerForCompletion = completionHandler;
            // The review view reports only two states: OPENED gives open, and every other
            // successful result type gives close.
            PromotionImpl.showReview(new Promotion.PromotionViewListener() {
                @Override
                public void onPromotionView(ResultAPI result, Promotion.PromotionViewResultType resultype) {
                    if(result.isSuccess()) {
                        final C2SModuleArgument delegateArg = new C2SModuleArgument();
                        delegateArg.put("type", callType);
                        delegateArg.put("state", resultype.equals(Promotion.PromotionViewResultType.OPENED) ? "open" : "close");
                        handlerForCompletion.onComplete(delegateArg, null);
                    } else {
                        C2SModuleError error = getHiveError(result);
                        handlerForCompletion.onComplete(null, error);
                    }
                }
            });
        } else if("reviewEx".equals(callType)) {
            // reviewEx only triggers showNativeReview. Neither the handler nor the delegate
            // receives a result in this branch, and Show returns at once.
            PromotionImpl.showNativeReview();
        } else if("moreGames".equals(callType)) {
            final C2SModuleCompletionHandler handlerForCompletion = completionHandler;
            // The exit view adds a third outcome, NEED_TO_EXIT, which is reported as exit.
            PromotionImpl.showExit(new Promotion.PromotionViewListener() {
                @Override
                public void onPromotionView(ResultAPI result, Promotion.PromotionViewResultType resultype) {
                    if(result.isSuccess()) {
                        final C2SModuleArgument delegateArg = new C2SModuleArgument();
                        delegateArg.put("type", callType);
                        String viewState = null;
                        // A result type outside these three cases leaves viewState null, so null
                        // is stored under state.
                        switch (resultype) {
                            case OPENED:
                                viewState = "open";
                                break;
                            case CLOSED:
                                viewState = "close";
                                break;
                            case NEED_TO_EXIT:
                                viewState = "exit";
                                break;
                        }
                        delegateArg.put("state", viewState);
                        handlerForCompletion.onComplete(delegateArg, null);
                    } else {
                        C2SModuleError error = getHiveError(result);
                        handlerForCompletion.onComplete(null, error);
                    }
                }
            });
        } else if("offerwall".equals(callType)) {
            final C2SModuleCompletionHandler handlerForCompletion = completionHandler;
            // Offerwall results follow the review rule: OPENED gives open and anything else gives
            // close.
            PromotionImpl.showOfferwall(new Promotion.PromotionViewListener() {
                @Override
                public void onPromotionView(ResultAPI result, Promotion.PromotionViewResultType resultype) {
                    if(result.isSuccess()) {
                        final C2SModuleArgument delegateArg = new C2SModuleArgument();
                        delegateArg.put("type", callType);
                        delegateArg.put("state", resultype.equals(Promotion.PromotionViewResultType.OPENED) ? "open" : "close");
                        handlerForCompletion.onComplete(delegateArg, null);
                    } else {
                        C2SModuleError error = getHiveError(result);
                        handlerForCompletion.onComplete(null, error);
                    }
                }
            });
        } else {
            // Any type not listed above returns InvalidArg without opening a view.
            return new C2SModuleError("no view type.", C2SModuleError.Code.InvalidArg);
        }

        return new C2SModuleError();
    }

    public static C2SModuleError SetAdditionalInfo(String reqArgString)
    {
        C2SModuleArgument reqArg = null;
        if( reqArgString != null && reqArgString.isEmpty() == false )
        {
            try
            {
                reqArg = gson.fromJson(reqArgString, C2SModuleArgument.class);
            }
            catch(Exception ex)
            {
                return new C2SModuleError(ex.getMessage(),  C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return SetAdditionalInfo(reqArg, null);
    }

    public static C2SModuleError SetAdditionalInfo(String reqArgString, final C2SModuleCompletionHandler completionHandlerForCompletion)
    {
        C2SModuleArgument reqArg = null;
        if( reqArgString != null && reqArgString.isEmpty() == false )
        {
            try
            {
                reqArg = gson.fromJson(reqArgString, C2SModuleArgument.class);
            }
            catch (Exception ex)
            {
                return new C2SModuleError(ex.getMessage(),  C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return SetAdditionalInfo(reqArg, completionHandlerForCompletion);
    }

    public static C2SModuleError SetAdditionalInfo(C2SModuleArgument reqArg)
    {
        return SetAdditionalInfo(reqArg, null);
    }

    /**
     * Checks additionalInfo and forwards it in one synchronous call. The handler parameter is
     * never used, so the outcome is reported only through the return value.
     */
    public static C2SModuleError SetAdditionalInfo(C2SModuleArgument reqArg, final C2SModuleCompletionHandler completionHandlerForCompletion)
    {
        if (reqArg == null)
        {
            reqArg = new C2SModuleArgument();
        }

        String additionalInfo = reqArg.getString("additionalInfo");
        // An empty or missing additionalInfo is rejected before PromotionImpl is called.
        if(TextUtils.isEmpty(additionalInfo))
            return new C2SModuleError("no addtionalInfo", C2SModuleError.Code.InvalidArg);

        PromotionImpl.INSTANCE.setAdditionalInfo(additionalInfo);

        return new C2SModuleError();
    }

    public static C2SModuleError GetBannerInfo(String reqArgString)
    {
        C2SModuleArgument reqArg = null;
        if( reqArgString != null && reqArgString.isEmpty() == false )
        {
            try
            {
                reqArg = gson.fromJson(reqArgString, C2SModuleArgument.class);
            }
            catch(Exception ex)
            {
                return new C2SModuleError(ex.getMessage(),  C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return GetBannerInfo(reqArg, null);
    }

    public static C2SModuleError GetBannerInfo(String reqArgString, final C2SModuleCompletionHandler completionHandlerForCompletion)
    {
        C2SModuleArgument reqArg = null;
        if( reqArgString != null && reqArgString.isEmpty() == false )
        {
            try
            {
                reqArg = gson.fromJson(reqArgString, C2SModuleArgument.class);
            }
            catch (Exception ex)
            {
                return new C2SModuleError(ex.getMessage(),  C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return GetBannerInfo(reqArg, completionHandlerForCompletion);
    }

    public static C2SModuleError GetBannerInfo(C2SModuleArgument reqArg)
    {
        return GetBannerInfo(reqArg, null);
    }

    /**
     * Requests banner data for a campaign and banner type pair asynchronously, storing the handler
     * in completionHandlerList until the listener pops it.
     */
    public static C2SModuleError GetBannerInfo(C2SModuleArgument reqArg, final C2SModuleCompletionHandler completionHandlerForCompletion)
    {
        if (reqArg == null)
        {
            reqArg = new C2SModuleArgument();
        }

        C2SModuleCompletionHandler completionHandler = completionHandlerForCompletion;
        if (completionHandler == null)
        {
            // The default handler forwards the result to C2SModule.delegate under
            // HivePromotionGetBannerInfo.
            completionHandler = new C2SModuleCompletionHandler()
            {
                @Override
                public void onComplete(C2SModuleArgument result, C2SModuleError error)
                {
                    C2SModule.delegate.C2SModuleResult(C2SModuleApi.HivePromotionGetBannerInfo, result, error);
                }
            };
        }

        // Both values are final because the listener copies them into its result on success and on
        // failure.
        final String campaignType = reqArg.getString("campaignType");
        final String bannerType = reqArg.getString("bannerType");

        // The fields are checked in order, so a request missing both reports only the missing
        // campaignType.
        if(TextUtils.isEmpty(campaignType)) {
            return new C2SModuleError("CampaignType is missing", C2SModuleError.Code.InvalidArg);
        }

        if(TextUtils.isEmpty(bannerType)) {
            return new C2SModuleError("bannerType is missing", C2SModuleError.Code.InvalidArg);
        }

        // The handler is pushed only after both checks pass, so a rejected request leaves nothing
        // registered under HivePromotionGetBannerInfo.
        completionHandlerList.Push(C2SModuleApi.HivePromotionGetBannerInfo, completionHandler);

        // Calls the module's own hivepromotion.Promotion class rather than the imported Promotion
        // type, passing social.uid along with the two types.
        com.daldavel.module.hivepromotion.Promotion.getBannerInfo(campaignType, bannerType, social.uid, new com.daldavel.module.hivepromotion.Promotion.GetBannerInfoListener() {
            @Override
            public void onGetBannerInfoData(ResultAPI resultAPI, String data) {
                // On success the raw data string is passed through unchanged under data, next to
                // the two types that were requested.
                if(resultAPI.isSuccess()) {
                    C2SModuleArgument delegateArg = new C2SModuleArgument();
                    delegateArg.put("campaignType", campaignType);
                    delegateArg.put("bannerType", bannerType);
                    delegateArg.put("data", data);
                    completionHandlerList.Pop(C2SModuleApi.HivePromotionGetBannerInfo, delegateArg, null);
                } else {
                    // A failure still echoes both types next to the error, so a caller with
                    // several banner requests can tell which one failed.
                    C2SModuleError error = getHiveError(resultAPI);
                    C2SModuleArgument delegateArg = new C2SModuleArgument();
                    delegateArg.put("campaignType", campaignType);
                    delegateArg.put("bannerType", bannerType);
                    completionHandlerList.Pop(C2SModuleApi.HivePromotionGetBannerInfo, delegateArg, error);
                }
            }
        });

        return new C2SModuleError();
    }

    public static C2SModuleError UpdatePromotionData(String reqArgString)
    {
        C2SModuleArgument reqArg = null;
        if( reqArgString != null && reqArgString.isEmpty() == false )
        {
            try
            {
                reqArg = gson.fromJson(reqArgString, C2SModuleArgument.class);
            }
            catch(Exception ex)
            {
                return new C2SModuleError(ex.getMessage(),  C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return UpdatePromotionData(reqArg, null);
    }

    public static C2SModuleError UpdatePromotionData(String reqArgString, final C2SModuleCompletionHandler completionHandlerForCompletion)
    {
        C2SModuleArgument reqArg = null;
        if( reqArgString != null && reqArgString.isEmpty() == false )
        {
            try
            {
                reqArg = gson.fromJson(reqArgString, C2SModuleArgument.class);
            }
            catch (Exception ex)
            {
                return new C2SModuleError(ex.getMessage(),  C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return UpdatePromotionData(reqArg, completionHandlerForCompletion);
    }

    public static C2SModuleError UpdatePromotionData(C2SModuleArgument reqArg)
    {
        return UpdatePromotionData(reqArg, null);
    }

    /**
     * Apart from filling in a null argument, it ignores both parameters and calls
     * requestNavigation. Nothing reaches a handler; only the return value comes back.
     */
    public static C2SModuleError UpdatePromotionData(C2SModuleArgument reqArg, final C2SModuleCompletionHandler completionHandlerForCompletion)
    {
        if (reqArg == null)
        {
            reqArg = new C2SModuleArgument();
        }

        PromotionImpl.INSTANCE.requestNavigation();

        return new C2SModuleError();
    }

    /**
     * Compares the error code with each known constant in turn. TIMEOUT and RESPONSE_FAIL both
     * become FailOperation, the UNKNOWN code becomes Code.Unknown, and any unlisted code is
     * labelled UNKNOWN but typed FailOperation, so the method never returns null.
     */
    private static C2SModuleError getHiveError(ResultAPI resultAPI) {
        C2SModuleError error = null;
        int hiveError = resultAPI.getErrorCode();
        if(hiveError == ResultAPI.Companion.getINVALID_PARAM()) {
            error = new C2SModuleError("INVALID_PARAM", C2SModuleError.Code.InvalidArg);
        } else if(hiveError == ResultAPI.Companion.getCANCELED()){
            error = new C2SModuleError("CANCELED", C2SModuleError.Code.CancelOperation);
        } else if(hiveError == ResultAPI.Companion.getIN_PROGRESS()){
            error = new C2SModuleError("IN_PROGRESS", C2SModuleError.Code.OperationPending);
        } else if(hiveError == ResultAPI.Companion.getNOT_SUPPORTED()){
            error = new C2SModuleError("NOT_SUPPORTED", C2SModuleError.Code.NotSupported);
        } else if(hiveError == ResultAPI.Companion.getTIMEOUT()){
            error = new C2SModuleError("TIMEOUT", C2SModuleError.Code.FailOperation);
        } else if(hiveError == ResultAPI.Companion.getRESPONSE_FAIL()){
            error = new C2SModuleError("RESPONSE_FAIL", C2SModuleError.Code.FailOperation);
        } else if(hiveError == ResultAPI.Companion.getUNKNOWN()){
            error = new C2SModuleError("UNKNOWN", C2SModuleError.Code.Unknown);
        } else {
            error = new C2SModuleError("UNKNOWN", C2SModuleError.Code.FailOperation);
        }
        return error;
    }

    /**
     * The lifecycle and permission hooks below are left empty; this module reacts to none of them.
     */
    @Override
    public void onWindowFocusChangedInternal(boolean hasFocus) {

    }

    @Override
    public void onStopInternal() {

    }

    @Override
    public void onStartInternal() {

    }

    @Override
    public void onResumeInternal() {

    }

    @Override
    public void onRestartInternal() {

    }

    @Override
    public void onPauseInternal() {

    }

    @Override
    public void onDestroyInternal() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NotNull String[] permissions, @NotNull int[] grantResults) {

    }
}
