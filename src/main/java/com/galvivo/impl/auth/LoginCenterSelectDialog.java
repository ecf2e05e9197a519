package com.galvivo.impl.auth;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvivo.Auth;
import com.galvivo.Configuration;
import com.galvivo.base.Android;
import com.galvivo.base.Logger;
import com.galvivo.base.Resource;
import com.galvivo.base.WebViewCI;

import java.io.UnsupportedEncodingException;

public class LoginCenterSelectDialog {

    public interface AuthLoginCenterSelectDialogListener {
        void onWebViewFinish(String select);
    }

    private TextView closeButtonText;
    private ImageView closeButton;
    private ImageView hiveLogo;
    private RelativeLayout topLayout;

    private Context context = null;

    private Dialog webViewDialog = null;

    /**
     * A navigation must equal both of these to count as a selection; the shorter constructors
     * leave them null, and TextUtils.equals then matches only a URL whose scheme and host are also
     * null.
     */
    private String scheme = null;
    private String host = null;

    private AuthLoginCenterSelectDialogListener authLoginCenterSelectDialogListener = null;

    /**
     * Written at most once by WebViewCallBack just before it dismisses the dialog; otherwise it
     * stays null and that is what the listener receives.
     */
    private String select = null;

    /**
     * Stores only the context; unlike the other constructors it leaves webViewDialog null and
     * builds no web view.
     */
    public LoginCenterSelectDialog(Context context){
        this.context = context;

        this.authLoginCenterSelectDialogListener = null;
    }

    /**
     * The dialog and its POST request are created here, so the page starts loading before show()
     * is called.
     */
    public LoginCenterSelectDialog(Context context, String url, String postData, AuthLoginCenterSelectDialogListener onPostWebViewListener){
        Logger.i(Auth.TAG, "[AuthLoginCenterSelectDialog] url : " + url + " , postData : " + postData);

        this.context = context;

        this.authLoginCenterSelectDialogListener = onPostWebViewListener;

        this.webViewDialog = onCreateWebViewDialog(url, postData);
    }

    public LoginCenterSelectDialog(Context context, String url, String postData, String scheme, String host, AuthLoginCenterSelectDialogListener onPostWebViewListener){
        Logger.i(Auth.TAG, "[AuthLoginCenterSelectDialog] url : " + url + " , postData : " + postData);

        this.context = context;

        this.scheme = scheme;
        this.host = host;

        this.authLoginCenterSelectDialogListener = onPostWebViewListener;

        this.webViewDialog = onCreateWebViewDialog(url, postData);
    }

    public void show(){

        Logger.i(Auth.TAG, "[AuthLoginCenterSelectDialog] show");

        // Posting to the main looper lets show() be called from any thread, since a dialog must be
        // shown on the UI thread.
        Handler handler = new Handler( Looper.getMainLooper() );
        handler.post( new Runnable() {
            public void run() {
                webViewDialog.show();
            }
        });
    }

    private Dialog onCreateWebViewDialog(String strURL, String postData){
        final Dialog dialog = new Dialog( context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen );
        // Dismissal is the single exit point: the close views and the URL interception both end in
        // dismiss(), and this listener reads whatever select holds at that moment.
        dialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss( DialogInterface dialog ) {
                if(authLoginCenterSelectDialogListener != null){
                    authLoginCenterSelectDialogListener.onWebViewFinish(select);
                }
            }
        } );
        // Layout and view ids are resolved by name at runtime through Resource, so these names
        // must match resources shipped with the app.
        dialog.setContentView(Resource.getLayoutId(context, "social_dialog"));

        topLayout = (RelativeLayout) dialog.findViewById( Resource.getViewId(context, "social_DialogTopBar") );

        WebViewCI webView = dialog.findViewById( Resource.getViewId(context, "social_HiveWebview") );
        final ProgressBar progressBar = dialog.findViewById( Resource.getViewId(context, "social_HiveSpinner") );

        hiveLogo = dialog.findViewById( Resource.getViewId(context, "social_HiveHome") );

        closeButton = dialog.findViewById( Resource.getViewId(context, "social_BackToGameArrow") );
        closeButtonText = dialog.findViewById( Resource.getViewId(context, "social_BackToGame") );

        // Runs after the findViewById calls because it resizes topLayout, hiveLogo, closeButton
        // and closeButtonText, which must already be assigned.
        updateNativeTopBar();
        // The in-layout spinner stays hidden; loading feedback comes from the ProgressDialog in
        // WebViewCallBack instead.
        progressBar.setVisibility(View.GONE);

        closeButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                dialog.dismiss();
            }
        } );

        closeButtonText.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                dialog.dismiss();
            }
        } );

        createWebView(webView, strURL, postData);

        return dialog;
    }

    // Scales a top bar dimension to the screen width in dp; non-text sizes are returned in pixels.
    private int setTopBarSize(int size, boolean isText) {

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // On API 24 and later, in multi-window mode the window's display size is used; otherwise
        // the real full display size, so the bar scales to the area the app occupies.
        Point screenSize = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && context != null && context instanceof Activity && ((Activity) context).isInMultiWindowMode()) ? Android.getDisplaySize(Configuration.getContext()) : Android.getRealDisplaySize(Configuration.getContext());

        // Converts pixels to dp; for example a 1080x1920 px portrait screen at density 3 gives
        // width 360 and height 640.
        float width = screenSize.x / metrics.density;
        float height = screenSize.y / metrics.density;

        float result;

        // Landscape (width greater than height) and portrait use separate width thresholds; the
        // design size is divided by the factor of the first threshold the width reaches. Example:
        // portrait width 360 gives 68 / 1.7777777777777778 = 38.25.
        if( width > height ) {
            if( width >= 1024 ) {
                result = size / 1.0f;
            } else if( width >= 768 ) {
                result = size / 1.25f;
            } else if( width >= 736 ) {
                result = size / 1.3043478260869565f;
            } else if( width >= 640 ) {
                result = size / 1.5f;
            } else if( width >= 568 ) {
                result = size / 1.6901408450704225f;
            } else if( width >= 480 ) {
                result = size / 2.0f;
            } else {
                result = size / 2.0f;
            }
        } else {
            if( width >= 640 ) {
                result = size / 1.0f;
            } else if( width >= 600 ) {
                result = size / 1.0666666666666667f;
            } else if( width >= 480 ) {
                result = size / 1.3333333333333333f;
            } else if( width >= 414 ) {
                result = size / 1.5458937198067633f;
            } else if( width >= 360 ) {
                result = size / 1.7777777777777778f;
            } else {
                result = size / 2.0f;
            }
        }

        // Non-text sizes are floored to whole dp, then converted to pixels: 38.25 becomes 38 dp,
        // which is 114 px at density 3. Text sizes skip this because setTextSize(float) takes
        // scaled pixels.
        if( isText == false ) {
            int tempResult = (int) Math.floor( result );
            result = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, tempResult, metrics );
        }

        return Math.round( result );
    }

    private void updateNativeTopBar() {
        // Each argument is a design size scaled for the current screen; the layout params are
        // edited in place before the dialog is first laid out.
        topLayout.getLayoutParams().height = setTopBarSize(68, false);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) hiveLogo.getLayoutParams();
        layoutParams.width = setTopBarSize(125, false);
        layoutParams.height = setTopBarSize(24, false);
        layoutParams.leftMargin = setTopBarSize(20, false);

        layoutParams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
        layoutParams.width = setTopBarSize(16, false);
        layoutParams.height = setTopBarSize(26, false);
        layoutParams.rightMargin = setTopBarSize(20, false);

        layoutParams = (RelativeLayout.LayoutParams) closeButtonText.getLayoutParams();
        layoutParams.rightMargin = setTopBarSize(10, false);
        // Passed as sp; at portrait width 360 it is 28 / 1.7777777777777778 = 15.75, rounded to
        // 16.
        closeButtonText.setTextSize(setTopBarSize(28, true));

        topLayout.invalidate();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private View createWebView( WebViewCI webView, String strURL, String postData)
    {
        // A null or empty body becomes "" so getBytes below never runs on null.
        if (TextUtils.isEmpty( postData ) == true) {
            postData = "";
        }

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setPadding(0, 0, 0, 0);

        // The client must be set before the load starts so the first navigations and resource
        // loads already pass through WebViewCallBack.
        webView.setWebViewClient(new WebViewCallBack());
        webView.getSettings().setJavaScriptEnabled(true);

        try {
            if(webView instanceof WebViewCI){
                ((WebViewCI) webView).postUrlCI(strURL, postData.getBytes("UTF-8"));
            }
            else{
                webView.postUrl(strURL, postData.getBytes("UTF-8"));
            }

        } catch (UnsupportedEncodingException e) {
            // getBytes(String) declares this checked exception, although UTF-8 is a charset every
            // Java platform must support.
            e.printStackTrace();
        }

        return webView;
    }

    class WebViewCallBack extends WebViewClient{

        /**
         * Created on the first resource load and only dismissed in onPageFinished; since it is
         * never reset to null, it appears once per dialog rather than once per page.
         */
        ProgressDialog webProgressDialog = null;
        /**
         * Ensures only the first matching navigation sets select and dismisses; later matches skip
         * both branches, return false and load normally.
         */
        boolean isProgressingScheme = false;

        public void onLoadResource(WebView view, String url) {

            if (webProgressDialog == null) {
                webProgressDialog = new ProgressDialog(context);
                webProgressDialog.setMessage( setLoadingText() );
                // Cancelable lets the user remove the progress dialog with back without closing
                // the web dialog.
                webProgressDialog.setCancelable(true);

                webProgressDialog.show();
            }

            super.onLoadResource(view, url);
        }

        /**
         * Returning true stops the WebView from loading the URL. A parse exception is caught and
         * printed, and the URL then loads normally.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String strURL){

            if (strURL != null){

                try{
                    Uri urlInfo = Uri.parse(strURL);

                    if(TextUtils.equals(LoginCenterSelectDialog.this.scheme, urlInfo.getScheme()) == true &&
                            TextUtils.equals(LoginCenterSelectDialog.this.host, urlInfo.getHost()) == true &&
                            isProgressingScheme == false){

                        isProgressingScheme = true;
                        LoginCenterSelectDialog.this.select = strURL;
                        webViewDialog.dismiss();

                        return true;
                    }
                    // The login center reports the selected account through c2s://logincenter?vid=...
                    else if(TextUtils.equals("c2s", urlInfo.getScheme()) == true &&
                            TextUtils.equals("logincenter", urlInfo.getHost()) == true &&
                            isProgressingScheme == false){

                        isProgressingScheme = true;
                        // getQueryParameter returns null when vid is absent, so the listener can
                        // get null even though a match closed the dialog.
                        LoginCenterSelectDialog.this.select = urlInfo.getQueryParameter("vid");
                        webViewDialog.dismiss();

                        return true;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            return false;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading( WebView view, WebResourceRequest request ) {
            // The WebResourceRequest overload used on API 24 and later forwards the URL string, so
            // both overloads share the same matching and state.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // A page can finish before any resource load created the progress dialog, hence the
            // null check.
            if (webProgressDialog != null) {
                if (webProgressDialog.isShowing()) {
                    webProgressDialog.dismiss();
                }
            }
        }

        private String setLoadingText() {
            return Resource.getString(context, "hive_logincenter_select_dialog_loading");
        }
    }
}
