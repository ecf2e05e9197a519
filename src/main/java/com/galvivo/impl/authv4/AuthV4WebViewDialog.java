/*
 * Shows a full-screen translucent dialog hosting a web view that loads a URL, by GET or by POST
 * with a UTF-8 body, and reports to a listener when the dialog closes. The full constructor builds
 * the dialog and attaches a WebViewCallBack client, and show() starts the load before posting the
 * dialog display to the main thread. Navigations are intercepted: a URL matching the configured
 * scheme and host, or a "hive" or "c2shub" command URI, records the URL in select and dismisses.
 * Every dismiss posts one listener call, onWebViewFinish(select) if no load error was stored,
 * otherwise onReceivedError with the stored error. A load that outlives the connect timeout swaps
 * url for a mirror URL and reloads once.
 */
package com.galvivo.impl.authv4;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.base.Resource;
import com.galvivo.base.UrlManager;
import com.galvivo.base.WebViewCI;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.social.HivePicture;

import java.io.UnsupportedEncodingException;

public class AuthV4WebViewDialog {

    /**
     * Built only by the seven-argument constructor; the one-argument constructor leaves it and
     * webView null.
     */
    AuthV4Dialog webViewDialog = null;
    /**
     * Taken from the dialog layout in createWebViewDialog, so it exists only once that method has
     * run.
     */
    WebViewCI webView = null;
    Context context;
    String url = null;
    /**
     * An empty value selects a GET in loadWebView; any other value is sent as a POST body.
     */
    String postData = null;
    String scheme = null;
    String host = null;

    public enum CloseButtonType{
        TYPE_NONE,
        TYPE_X,
        TYPE_CIRCLE
    }
    /**
     * TYPE_X is also the fallback used by the switch in createWebViewDialog.
     */
    CloseButtonType closeButtonType = CloseButtonType.TYPE_X;

    public interface AuthV4WebViewDialogListener {
        void onWebViewFinish(String result);
        void onReceivedError(int errorCode, String description, String failingUrl);
    }
    AuthV4WebViewDialogListener authV4WebViewDialogListener = null;

    String loadingText =  "Loading...";
    ProgressDialog webProgressDialog = null;

    /**
     * URL that ended the dialog, handed to onWebViewFinish; it stays null when the dialog is
     * closed by the close button or the back key.
     */
    private String select = null;

    /**
     * Zero means no error; a non-zero code stored by the four-argument onReceivedError makes
     * dismiss report an error instead of a result.
     */
    int webViewErrorCode = 0;
    String webViewDescription = null;
    String webViewFailingUrl = null;

    /**
     * Sets only the context and the loading text, so show() and the client callbacks need the
     * other constructor to have built the dialog.
     */
    AuthV4WebViewDialog(Context context)
    {
        this.context = context;
        loadingText = Resource.getString(context, "hive_useragree_dialog_loading");
    }

    public AuthV4WebViewDialog(Context context, String url, String postData, String scheme, String host,
                               CloseButtonType closeButtonType,
                               AuthV4WebViewDialogListener authV4WebViewDialogListener) {
        Logger.i(AuthV4.TAG, "[AuthV4WebViewDialog] "
                + "\nurl : " + url
                + "\npostData : " + postData);
        this.context = context;
        this.url = url;
        // A null or empty body becomes "", so loadWebView takes the GET branch.
        this.postData = TextUtils.isEmpty(postData) ? "" : postData;
        this.scheme = scheme;
        this.host = host;
        this.closeButtonType = closeButtonType;
        this.authV4WebViewDialogListener = authV4WebViewDialogListener;
        loadingText = Resource.getString(context, "hive_useragree_dialog_loading");

        // Must run after closeButtonType is assigned, because createWebViewDialog reads it to
        // style the close button.
        webViewDialog = createWebViewDialog(new WebViewCallBack());
    }

    /**
     * Used by show() and again by the timeout handler after url has been replaced by a mirror URL,
     * so it always reads the current url field.
     */
    void loadWebView() {
        if (TextUtils.isEmpty(postData))
            webView.loadUrl(url);
        else
            try {
                // The body is encoded as UTF-8 bytes; if encoding fails the exception is printed
                // and nothing is loaded.
                webView.postUrlCI(url, postData.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
    }

    public void show() {
        Logger.i(AuthV4.TAG, "[AuthV4WebViewDialog] show");
        // 웹뷰 Load를 먼저 한다.
        loadWebView();
        if (!webViewDialog.isShowing()) {
            // The display is posted to the main looper so show() can be called from any thread;
            // the isShowing check runs on the calling thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    webViewDialog.show();
                }
            });
        }
    }

    AuthV4Dialog createWebViewDialog(WebViewClient webViewClient){
        // A black drawable with alpha 204 of 255 gives a backdrop about 80 percent opaque behind
        // the translucent theme.
        final AuthV4Dialog dialog = new AuthV4Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        ColorDrawable dialogColor = new ColorDrawable(Color.BLACK);
        dialogColor.setAlpha(204);
        dialog.getWindow().setBackgroundDrawable(dialogColor);
        dialog.setContentView(Resource.getLayoutId(context, "hive_authv4_dialog"));

        // All three views are looked up by resource name, so the layout must define these ids or
        // the calls below fail on null.
        webView = dialog.findViewById(Resource.getViewId(context, "hive_authv4_webview"));
        ProgressBar progressBar = dialog.findViewById(Resource.getViewId(context, "hive_authv4_webview_spinner"));
        ImageView closeButton = dialog.findViewById(Resource.getViewId(context, "hive_authv4_close_button"));

        switch (closeButtonType) {
            case TYPE_NONE:
                closeButton.setVisibility(View.GONE);
                break;
            case TYPE_CIRCLE:
                closeButton.setImageResource(Resource.getDrawableId(context, "hive_authv4_close_circle_button"));
                break;
            case TYPE_X:
            default:
                closeButton.setImageResource(Resource.getDrawableId(context, "hive_authv4_close_x_button"));
                break;
        }

        // The layout spinner is always hidden; loading is shown by the ProgressDialog that
        // onPageStarted creates.
        progressBar.setVisibility(View.GONE);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through AuthV4Dialog.dismiss, so the listener is still notified, with
                // whatever select holds at that moment.
                dialog.dismiss();
            }
        });
        webView = (WebViewCI) setWebViewSettings(webView, webViewClient);
        return dialog;
    }

    /**
     * JavaScript is enabled because results such as pictures are returned through javascript:
     * calls into the loaded page; the cache is off so every load fetches fresh content.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private WebView setWebViewSettings(WebView webView, WebViewClient webViewClient) {
        // Set background transparent
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.setPadding(0, 0, 0, 0);
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setJavaScriptEnabled(true);
        // Disable webview cache
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        return webView;
    }

    /**
     * Returns true when a history step consumed the back key, and false so the dialog closes
     * normally.
     */
    boolean internalBackPressed() {
        boolean bRet = false;
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            bRet = true;
        }
        return bRet;
    }

    boolean handleHiveScheme(Uri uri)
    {
        Logger.i(AuthV4.TAG, "[AuthV4WebViewDialog] " +
                "\nhandleHiveScheme: " + uri +
                "\n");

        boolean bClose = true;
        String redirect = null;


        switch(uri.getHost())
        {
            case "close":
                break;
            // Returns early: the close-or-redirect decision waits for the disconnect callback
            // instead of the shared code at the end of the method.
            case "logout":
                // Disconnect!!
                AuthV4Impl.getInstance().disconnect(AuthV4.ProviderType.HIVE, new AuthV4.AuthV4DisconnectListener() {

                    @Override
                    public void onAuthV4Disconnect(ResultAPI result) {
                        boolean bClose = true;
                        String redirect = null;

                        try {
                            // Mirrors the logic at the end of handleHiveScheme, with close
                            // defaulting to true; a failed read keeps close true and redirect
                            // null.
                            bClose = uri.getBooleanQueryParameter("close", true);
                            redirect = getQueryParameter(uri, "redirect");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (bClose) {
                            select = uri.toString();
                            webViewDialog.dismiss();
                        } else if (!TextUtils.isEmpty(redirect)) {
                            webView.loadUrl(redirect);
                        }

                    }

                });

                return true;
            // Here close defaults to false, so the dialog stays open unless close=true; a missing
            // url makes Uri.parse throw, and any failure forces the dialog to close.
            case "openbrowser":
                try {
                    bClose = uri.getBooleanQueryParameter("close", false);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri urlToOpen = Uri.parse(getQueryParameter(uri, "url"));
                    intent.setData(urlToOpen);
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    bClose = true;
                }
                break;
            case "getpicture":
                // Never closes; the picture result returns to the page through a JavaScript
                // callback. A missing or empty type means gallery, and a type other than camera or
                // gallery does nothing.
                bClose = false;
                String type;
                try {
                    type = getQueryParameter(uri, "type");
                    if (TextUtils.isEmpty(type)) {
                        type = "gallery";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    type = "gallery";
                }

                if (type.equals("camera")) {

                    new HivePicture().getPictureFromCamera(new HivePicture.HivePictureResultListener() {
                        @Override
                        public void onHivePictureResult(ResultAPI resultAPI, String base64encodeString) {
                            if (!resultAPI.isSuccess()) {
                                // A failed pick still calls the page callback, with an empty
                                // string.
                                base64encodeString = "";
                            }
                            JSONObjectCI jsonObject = new JSONObjectCI();
                            jsonObject.toString();
                            webView.loadUrl("javascript:window['native'].getPictureCallback('" + base64encodeString + "')");
                        }
                    });

                } else if (type.equals("gallery")) {

                    new HivePicture().getPictureFromGallery(new HivePicture.HivePictureResultListener() {

                        @Override
                        public void onHivePictureResult(ResultAPI resultAPI, String base64encodeString) {
                            if (!resultAPI.isSuccess()) {
                                base64encodeString = "";
                            }

                            JSONObjectCI jsonObject = new JSONObjectCI();
                            jsonObject.toString();

                            webView.loadUrl("javascript:window['native'].getPictureCallback('" + base64encodeString + "')");
                        }

                    });

                }
                break;
            // Close defaults to true. Session values are saved only when member is non-empty; the
            // other values are stored as read, null included, and then written out in one
            // writeProperties call.
            case "login":
                String sessionKey = null;
                String uid = null;
                String member = null;
                String nick = null;
                String profile = null;

                try
                {
                    bClose = uri.getBooleanQueryParameter("close", true);
                    sessionKey = getQueryParameter(uri, "sessionkey");
                    uid = getQueryParameter(uri, "uid");
                    getQueryParameter(uri, "did");
                    member = getQueryParameter(uri, "member");
                    redirect = getQueryParameter(uri, "redirect");
                    nick = getQueryParameter(uri, "profile_name");
                    profile = getQueryParameter(uri, "profile_img");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!TextUtils.isEmpty(member)) {
                    Property.getInstance().setValue("authv4.hive_uid", uid);
                    Property.getInstance().setValue("authv4.hive_session", sessionKey);
                    Property.getInstance().setValue("authv4.hive_member_session", member);
                    Property.getInstance().setValue("authv4.hive_profile_name", nick);
                    Property.getInstance().setValue("authv4.hive_profile_img", profile);
                    Property.getInstance().writeProperties();
                }
                break;
        }

        // Close wins over redirect; with close=false a non-empty redirect is loaded in the same
        // web view, and with neither the dialog stays on the current page.
        if (bClose) {
            select = uri.toString();
            webViewDialog.dismiss();
        } else if (!TextUtils.isEmpty(redirect)) {
            Logger.d("[AuthV4WebViewDialog] redirect : " + redirect);
            webView.loadUrl(redirect);
        }

        return true;
    }

    /**
     * Returns null for a null uri or empty key. Below API 16 each '+' becomes a space, e.g. "a+b"
     * reads as "a b"; from API 16 on the value is returned as Uri decodes it.
     */
    String getQueryParameter(Uri uri, String key)
    {
        String retVal = null;
        if (uri == null || TextUtils.isEmpty(key)) {
            return retVal;
        }

        retVal = uri.getQueryParameter(key);
        if (!TextUtils.isEmpty(retVal)) {
            if (Build.VERSION.SDK_INT < 16) {
                retVal = retVal.replace('+', ' ');
            }
        }
        return retVal;
    }

    /**
     * Overrides back and dismiss so that both route through the web view state and the listener.
     */
    class AuthV4Dialog extends Dialog {

        public AuthV4Dialog(Context context) {
            super(context);
        }

        public AuthV4Dialog(Context context, int themeResId) {
            super(context, themeResId);
        }

        @Override
        public void onBackPressed() {
            // Steps back through web history first and closes only when there is nothing left to
            // go back to.
            if (!internalBackPressed()) {
                super.onBackPressed();
            }
        }

        @Override
        public void dismiss() {
            // Notify the listener on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (authV4WebViewDialogListener != null) {
                        Logger.w(AuthV4.TAG,
                                "[AuthV4WebViewDialog] " +
                                        "\nCode check :::: " + webViewErrorCode + "\n");
                        // Each dismiss call posts its own notification, choosing the error path
                        // whenever any error code was stored during the dialog's life.
                        if (webViewErrorCode == 0) {
                            authV4WebViewDialogListener.onWebViewFinish(select);
                        } else {
                            authV4WebViewDialogListener.onReceivedError(webViewErrorCode, webViewDescription, webViewFailingUrl);
                        }
                    }
                }
            });
            // Runs at once, before the posted notification, so the listener is called after the
            // dialog is already gone.
            super.dismiss();
        }
    }

    class WebViewCallBack extends WebViewClient {

        /**
         * Stays true only until the first page finishes, an error arrives or a timeout fires;
         * nothing sets it back to true, so the mirror retry happens at most once and later pages
         * never time out.
         */
        boolean webViewTimeoutFlag = true;

        private Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only message 0 is acted on, and only while the flag is still true; later delayed
                // messages from earlier page starts are ignored.
                if(msg.what == 0 && webViewTimeoutFlag){
                    // Webview 타임 아웃 처리
                    webViewTimeoutFlag = false;
                    if (webProgressDialog != null && webProgressDialog.isShowing()) {
                        webProgressDialog.dismiss();
                    }

                    // 미러서버 URL를 검사하여 재연결을 시도한다.
                    url = UrlManager.getInstance().getMirrorUrl(url);
                    if (!TextUtils.isEmpty(url)) {
                        Logger.e("\n[AuthV4WebView] Mirror Url: " + url);
                        // The toast appears only when logging is enabled in Configuration.
                        if(Configuration.getUseLog()) {
                            Android.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(Configuration.getContext(), "[AuthV4WebView] Mirror Url: " + url, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        loadWebView();
                    }
                }
                super.handleMessage(msg);
            }
        };

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.i(AuthV4.TAG, "[AuthV4WebViewDialog] " +
                    "\nonPageStarted: " + url +
                    "\n");

            // A new progress dialog is made only when none is showing, so chained redirects reuse
            // one; it is cancelable, so the back key can close it.
            if (webProgressDialog == null || !webProgressDialog.isShowing()) {
                webProgressDialog = new ProgressDialog(context);
                webProgressDialog.setMessage(loadingText);
                webProgressDialog.setCancelable(true);
                webProgressDialog.show();
            }
            if(timeoutHandler != null) {
                // The connect timeout is in seconds, e.g. 10 gives a 10000 ms delay; each page
                // start queues another message and none is removed.
                timeoutHandler.sendEmptyMessageDelayed(0, ConfigurationImpl.getInstance().getHttpConnectTimeout() * 1000);
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.i(AuthV4.TAG, "[AuthV4WebViewDialog] " +
                    "\nshouldOverrideUrlLoading: " + url +
                    "\n");

            // The exact scheme-and-host return URL is checked before the command schemes; a parse
            // failure falls back to the default handling.
            if (url != null) {
                try {
                    Uri uri = Uri.parse(url);
                    if (TextUtils.equals(scheme, uri.getScheme())
                            && TextUtils.equals(host, uri.getHost())) {
                        select = url;
                        webViewDialog.dismiss();
                        return true;
                    } else if (TextUtils.equals("hive", uri.getScheme()) ||
                        TextUtils.equals("c2shub", uri.getScheme())) {
                        return handleHiveScheme(uri);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        /**
         * On API 24 and later the request overload passes the URL to the string version, so both
         * paths share one rule set.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            return shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.i(AuthV4.TAG, "[AuthV4WebViewDialog] " +
                    "\nonPageFinished: " + url +
                    "\n");
            // Clearing the flag disarms every pending timeout message.
            webViewTimeoutFlag = false;
            if (webProgressDialog != null && webProgressDialog.isShowing()) {
                webProgressDialog.dismiss();
            }
            super.onPageFinished(view, url);

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logger.w(AuthV4.TAG, "[AuthV4WebViewDialog] " +
                    "\nonReceivedError(Old?): " + errorCode + description +
                    "\n");

            // Only this overload stores the error and closes the dialog, which leads dismiss to
            // report onReceivedError.
            webViewErrorCode = errorCode;
            webViewDescription = description;
            webViewFailingUrl = failingUrl;
            webViewTimeoutFlag = false;
            if (webProgressDialog != null && webProgressDialog.isShowing()) {
                webProgressDialog.dismiss();
            }
            webViewDialog.dismiss();


            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Logger.w(AuthV4.TAG, "[AuthV4WebViewDialog] " +
                    "\nonReceivedError: " + error.getDescription() +
                    "\n");
            // The default implementation forwards main-frame errors to the four-argument overload
            // above, which records them and closes; other errors are only logged.
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            Logger.w(AuthV4.TAG, "[AuthV4WebViewDialog] " +
                    "\nonReceivedHttpError: " + errorResponse.getReasonPhrase() +
                    "\n");
            // HTTP error statuses are only logged; the page stays open and no error code is
            // stored.
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Logger.w(AuthV4.TAG, "[AuthV4WebViewDialog] " +
                    "\nonReceivedSslError: " + error +
                    "\n");
            // Falls through to the default handling, which cancels the load; no error code is
            // stored, so the dialog stays open.
            super.onReceivedSslError(view, handler, error);
        }
    }
}
