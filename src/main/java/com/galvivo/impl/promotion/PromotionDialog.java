/*
 * Hosts a translucent, non-cancelable dialog that stacks promotion web views in one frame layout,
 * starting the first eligible view at once and queuing the rest. show builds the views from a
 * server init response. It first installs the requirement listener through initialize, so each
 * view it builds reports back to that listener. The listener then promotes queued views as shown
 * ones close, swaps in full-screen views and tells the caller's PromotionDialogListener when the
 * stack empties. Per-type "off auto" dates kept in Property let show skip views already switched
 * off today unless forced.
 */
package com.galvivo.impl.promotion;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.galvivo.Configuration;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.base.Resource;
import com.galvivo.base.TextFitTextView;
import com.galvivo.impl.ConfigurationImpl;

import java.util.Calendar;
import java.util.LinkedList;

public class PromotionDialog extends Dialog
{
    /**
     * Built by initialize and handed to every view that show creates; null until initialize has
     * run.
     */
    private PromotionView.PromotionViewRequirementListener promotionViewRequirementListener;
    private Context parentContext = null;

    /**
     * Children form a stack: onBackPressed treats the last child as the one on screen, and new
     * full-screen views are added on top.
     */
    public FrameLayout           mMainLayout;

    public TextFitTextView       DebugView;
    /**
     * Set by show to the number of webview entries in the response, including entries that end up
     * skipped.
     */
    public int                   countWebView      = 0;
    /**
     * Views built while another is already on screen; shouldViewClosed polls them in arrival
     * order, and shouldViewLoadNext may start one early without taking it off the queue.
     */
    public LinkedList<PromotionView> queuePromotionView = new LinkedList<>();

    private long timeout = 0;

    public interface PromotionDialogListener
    {
        void onDialogShow();
        void needDialogClosed(ResultAPI resultApi);
        void onPlaybackStart(ResultAPI resultApi);
        void onPlaybackFinish(ResultAPI resultApi);
    }

    public PromotionDialog( Context context )
    {
        super( context, android.R.style.Theme_Translucent_NoTitleBar );
        parentContext = context;

        // Because the dialog is not cancelable, Dialog's base back handling never cancels it;
        // closing is driven by onBackPressed and the listener instead.
        setCancelable(false);
        setContentView( Resource.getLayoutId(context, "promotion_dialog") );

        mMainLayout = (FrameLayout) findViewById( Resource.getViewId(Configuration.getContext(), "promotion_dialog") );

        Android.setSystemUiVisibility(getWindow().getDecorView());

        // getHttpReadTimeout is scaled by 1000, so a read timeout of 30 becomes 30000. That value
        // goes to every PromotionView.show call except the early start in shouldViewLoadNext,
        // which passes 0.
        timeout = ConfigurationImpl.getInstance().getHttpReadTimeout() * 1000;
    }
    public PromotionView.PromotionViewRequirementListener getPromotionViewRequirementListener() {
        return promotionViewRequirementListener;
    }
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public Context getParentContext()
    {
        return parentContext;
    }

    @Override
    public void onBackPressed()
    {
        // The top-most child must be a PromotionView for the cast below; it is removed when it
        // holds a WebView, whether or not that WebView has history.
        if( mMainLayout != null && mMainLayout.getChildCount() > 0 )
        {
            View child = mMainLayout.getChildAt(mMainLayout.getChildCount() - 1);

            if(child != null)
            {
                WebView webview = ((PromotionView) child).getWebView();
                if(webview != null)   {

                    if(webview.canGoBack()) {
                        Logger.d(Promotion.TAG, "webview can go back");
                        mMainLayout.removeViewAt(mMainLayout.getChildCount() - 1);
                    }
                    else{
                        Logger.d(Promotion.TAG, "webview can not go back");
                        mMainLayout.removeViewAt(mMainLayout.getChildCount() - 1);
                    }
                }
            }

            // When the back press empties the stack, shouldViewClosed(null) skips removal and
            // shows the next queued view if there is one. Otherwise it reports needDialogClosed to
            // the caller.
            if(mMainLayout.getChildCount() == 0 &&
                    promotionViewRequirementListener != null){
                promotionViewRequirementListener.shouldViewClosed(null);
            }

        }
       // Dialog's base handling cancels only cancelable dialogs, so this call does not close the
       // dialog by itself.
       super.onBackPressed();
    }

    /**
     * Must run before any view is built, since every view constructor receives
     * promotionViewRequirementListener; show calls it first.
     */
    public void initialize(Context context, final PromotionDialogListener listener) {
        promotionViewRequirementListener = new PromotionView.PromotionViewRequirementListener() {
            @Override
            public void shouldViewClosed(PromotionView view) {
                // A null view, as sent by onBackPressed, skips removal but still advances the
                // queue.
                if (view instanceof PromotionView) {
                    mMainLayout.removeView(view);
                }
                // Polls the queue head, starts it with the full timeout and puts it on top; if
                // nothing is queued and nothing remains on the layout, the caller is asked to
                // close.
                if (queuePromotionView != null && !queuePromotionView.isEmpty()) {
                    PromotionView queuedView = queuePromotionView.poll();
                    queuedView.show(timeout);
                    mMainLayout.addView(queuedView);
                }

                if(mMainLayout.getChildCount() == 0)
                {
                    listener.needDialogClosed(new ResultAPI());
                }



            }

            @Override
            public void needToShowNewFullScreen(PromotionView view, String url) {
                // Replaces the reporting view with a new full-screen view for the given url. That
                // view is built with this same listener, so it can close or chain in turn; the
                // queue is left untouched.
                if(view instanceof  PromotionView){
                    mMainLayout.removeView(view);
                }
                PromotionView fullPromotionView = new PromotionViewFullscreen(Configuration.getContext(), url, this);

                fullPromotionView.show(timeout);
                mMainLayout.addView(fullPromotionView);
            }

            @Override
            public void shouldViewLoadNext(PromotionView view) {
                // Starts the first queued view whose isRequest is false with a zero timeout, but
                // leaves it queued and off the layout. shouldViewClosed later takes views from the
                // queue head regardless.
                if (queuePromotionView != null && !queuePromotionView.isEmpty()) {
                    for (PromotionView tmpview : queuePromotionView){
                        if(tmpview.isRequest){
                            continue;
                        }
                        tmpview.show(0);
                        break;
                    }
                }
            }

            @Override
            public void shouldAllViewClosed() {

                // After removeAllViews the count is zero, so the caller is always asked to close;
                // views still in queuePromotionView stay there.
                mMainLayout.removeAllViews();
                if(mMainLayout.getChildCount() == 0)
                {
                    listener.needDialogClosed(new ResultAPI());
                }

                return;
            }

            // Playback events are forwarded unchanged to the caller's listener.
            @Override
            public void onPlaybackStart(ResultAPI resultApi) {
                listener.onPlaybackStart(resultApi);
            }

            @Override
            public void onPlaybackFinish(ResultAPI resultApi) {
                listener.onPlaybackFinish(resultApi);
            }
        };
    }

    /**
     * Asks each PromotionView on the layout, but not queued ones, to resize its root view.
     */
    public void resizeLayout() {
        int count = mMainLayout.getChildCount();
        if(count > 0) {
            for(int i = 0; i < count; i++) {
                View child = mMainLayout.getChildAt(i);

                if(child instanceof  PromotionView) {
                    ((PromotionView) child).resizeRootView();
                }
            }
        }
    }

    /**
     * Records today under key "offauto" + type + pid, so type "banner" with pid 7 gives
     * offautobanner7. Types other than news, spot and banner store nothing, yet the properties are
     * still written. The date joins year, zero-based month and day of month with no separators or
     * padding, and must match the string show builds for its skip check.
     */
    public static void memorizeOffAutoParams(String type_webview, int pid)
    {
        String today = Integer.toString(Calendar.getInstance().get(Calendar.YEAR)) +
                       Integer.toString(Calendar.getInstance().get(Calendar.MONTH)) +
                       Integer.toString(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));

        // Loads the stored properties on first use before touching them.
        if( Property.getInstance().isLoaded() == false )
        {
            Property.getInstance().loadProperties( Configuration.getContext() );
        }

        switch(type_webview)
        {
            case "news":
                // news is stored under a single key regardless of pid
                pid = 0;
            case "spot":
            case "banner":
                Property.getInstance().setValue( "offauto"+type_webview+pid, today );
                break;
        }

        Logger.i( Promotion.TAG, "memorizeOffAutoParams. type_webview : "+ type_webview +", pid : "+pid+", today : "+today );
        // Persists after every call, including for unrecognised types.
        Property.getInstance().writeProperties( Configuration.getContext() );
    }

    /**
     * Returns the date saved by memorizeOffAutoParams under the same type and pid key, or the
     * empty string for any type other than news, spot or banner; show compares it against today's
     * string.
     */
    public static String getOffAutoParams(String type_webview, int pid)
    {
        String date = "";

        if( Property.getInstance().isLoaded() == false )
        {
            Property.getInstance().loadProperties( Configuration.getContext() );
        }

        switch(type_webview)
        {
            case "news":
                // news is stored under a single key regardless of pid
                pid = 0;
            case "spot":
            case "banner":
                date = Property.getInstance().getValue( "offauto"+type_webview+pid);
                break;
        }

        return date;
   }

    public void show( PromotionNetwork.ResponseInit responseInit, PromotionDialogListener listener)
    {
        show(responseInit, false, listener);
    }

    /**
     * bShowAlways both bypasses the already-seen-today check and is passed to each view as "on" or
     * "off".
     */
    public void show( PromotionNetwork.ResponseInit responseInit, boolean bShowAlways, PromotionDialogListener listener)
    {
        // Caller's method name, taken two frames up, used only in the failure log below.
        String fApiName = Logger.getCallMethodName(2);

        initialize(parentContext, listener);

        String today = Integer.toString(Calendar.getInstance().get(Calendar.YEAR)) +
                       Integer.toString(Calendar.getInstance().get(Calendar.MONTH)) +
                       Integer.toString(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));

        PromotionView promotionView = null;

        countWebView = responseInit.webview_infos.size();

        for( int i = 0; i < countWebView; i++ )
        {
            PromotionNetwork.ResponseInit.WebviewInfo webviewInfo = responseInit.webview_infos.get(i);
            String appearance = null;
            if (webviewInfo.appearance != null) {
                appearance = webviewInfo.appearance.type;
            }
            // An entry needs a non-empty url plus either a non-empty style or an appearance type.
            // The first entry failing this ends show at once with a -8 PromotionShowDialogFail
            // result, leaving views built earlier in the layout and the dialog unshown.
            if( webviewInfo.url.equals("") == false &&
                    (webviewInfo.style.equals("") == false ||
                            !TextUtils.isEmpty(appearance)))
            {
                boolean alreadySeen = false;
                // A stored off-auto date equal to today hides the entry unless bShowAlways is set.
                if( today.equals( getOffAutoParams( webviewInfo.type_webview, webviewInfo.pid ) ) )
                {
                    Logger.i( Promotion.TAG, "getOffAutoParams says you have already seen this webview." );
                    alreadySeen = bShowAlways == false;
                }
                if( alreadySeen == false )
                {
                    // A non-null appearance picks the view class and style is ignored, so an
                    // unknown appearance type skips the entry even when its style is valid.
                    // Without appearance, only the fullscreen and banner styles are built.
                    if (webviewInfo.appearance != null) {
                        if ("classic".equals(appearance)) {
                            promotionView = new PromotionViewFullscreen(Configuration.getContext(), webviewInfo, bShowAlways ? "on" : "off", promotionViewRequirementListener);
                        } else if ("fullscreen".equals(appearance)) {
                            promotionView = new PromotionCustomViewFullscreen(Configuration.getContext(), webviewInfo, bShowAlways ? "on" : "off", promotionViewRequirementListener);
                        } else if ("frame".equals(appearance)) {
                            promotionView = new PromotionCustomViewBanner(Configuration.getContext(), webviewInfo, bShowAlways ? "on" : "off", promotionViewRequirementListener);
                        } else {
                            continue; //not supported type
                        }
                    } else {
                        if ("fullscreen".equals(webviewInfo.style)) {
                            promotionView = new PromotionViewFullscreen(Configuration.getContext(), webviewInfo, bShowAlways ? "on" : "off", promotionViewRequirementListener);
                        } else if ("banner".equals(webviewInfo.style)) {
                            promotionView = new PromotionViewBanner(Configuration.getContext(), webviewInfo, bShowAlways ? "on" : "off", promotionViewRequirementListener);
                        } else {
                            continue; //not supported style
                        }
                    }
                    if (promotionView != null) {
                        // The first view built is started and placed on the layout; later ones
                        // wait in queuePromotionView until shouldViewClosed promotes them.
                        if (mMainLayout.getChildCount() > 0) {
                            queuePromotionView.add(promotionView);
                        } else {
                            promotionView.show(timeout);
                            mMainLayout.addView(promotionView);
                        }
                    }
                }
            }
            else
            {
                Logger.w( Promotion.TAG, "[Mercury::show] responseInit error : " + webviewInfo.toString() );

                ResultAPI resultApi = new ResultAPI( -8, ResultAPI.Code.PromotionShowDialogFail, webviewInfo.toString() );
                Logger.apiCallbackLog( Promotion.TAG, fApiName, resultApi.toString() );

                listener.needDialogClosed(resultApi);
                return;
            }
        }

        // When every entry was skipped, the caller is told to close with a default result and the
        // dialog is never shown.
        if(mMainLayout.getChildCount() == 0)
        {
            listener.needDialogClosed(new ResultAPI());
        }
        else
        {
            super.show();
            listener.onDialogShow();
        }
    }

    /**
     * dismissMercury and dismissOfferwall behave identically; neither clears the layout or the
     * queue.
     */
    public void dismissMercury()
    {
        super.dismiss();
    }

    public void dismissOfferwall()
    {
        super.dismiss();
    }

    /**
     * Reads the parent window's system UI flags; the constructor's context must be an Activity or
     * the cast throws ClassCastException.
     */
    public int getSystemUiVisibility()
    {
        int resultVisibility = ((Activity)getParentContext()).getWindow().getDecorView().getSystemUiVisibility();

        return resultVisibility;
    }
}
