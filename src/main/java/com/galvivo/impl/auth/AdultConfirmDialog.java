package com.galvivo.impl.auth;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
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

import com.galvivo.Auth;
import com.galvivo.AuthV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.AuthImpl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.IAPImpl;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen dialog whose show() is asynchronous: calling it only starts the server check. The
 * window appears later, and only when the server answers Y and a player or account is available.
 */
public class AdultConfirmDialog extends Dialog {

    /**
     * Assigned on the main thread only after the server answers Y; onKeyDown checks it for null
     * before using its history.
     */
    WebView mWebView = null;
    ImageView mBackButton = null;
    ImageView mCloseButton = null;
    // errorCode -99 marks "no result yet": the dialog itself is shown only in that case
    ResultAPI result = new ResultAPI(-99, ResultAPI.Code.CommonUnknown, "");

    /**
     * Stays null when a constructor receives a null listener; every report is then skipped by the
     * null checks before each onAuthAdultConfirm call.
     */
    Auth.AuthAdultConfirmListener listener = null;
    /**
     * Filled by shouldOverrideUrlLoading from the result and result_msg query parameters of the
     * callback URL, read by the dismiss listener and cleared after each report. A null value at
     * dismissal means the page never reported, which is reported as a cancel.
     */
    String queryParameterResult = null;
    String queryParameterResultMsg = null;

    /**
     * Static, so shared by every instance. Each constructor given a non-null listener overwrites
     * it: the two-argument one with null, the three-argument one with its argument. basePostBody
     * and show() take the player id and token from it when set, otherwise from the signed-in
     * account. A constructor with a null listener leaves the previous instance's value in place.
     */
    static AuthV4.PlayerInfo playerInfo = null;

    public AdultConfirmDialog(Context context, Auth.AuthAdultConfirmListener listener) {
        super(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        Logger.v("[AdultConfirm] create");
        if (listener == null) {
            Logger.w("[AdultConfirm] show - listener is null");
        } else {
            playerInfo = null;
            this.listener = listener;
        }
    }

    public AdultConfirmDialog(Context context, AuthV4.PlayerInfo playerInfo, Auth.AuthAdultConfirmListener listener) {
        super(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        Logger.v("[AdultConfirm] create");
        if (listener == null) {
            Logger.w("[AdultConfirm] show - listener is null");
        } else {
            AdultConfirmDialog.playerInfo = playerInfo;
            this.listener = listener;
        }
    }

    /**
     * Maps null or empty strings to JSONObject.NULL so the key is still written with a JSON null
     * value; e.g. an empty app id yields "appid": null instead of a missing key.
     */
    private static Object checkNull(String s) {
        return TextUtils.isEmpty(s) ? JSONObject.NULL : s;
    }

    /**
     * Builds the adult_auth_check request from stored properties, configuration, device info and
     * the chosen identity. A JSON error propagates to show(), which falls back to an empty body.
     */
    private static JSONObject basePostBody(Context context) throws JSONException {
        Logger.i("[AdultConfirm] basePostBody");

        // Properties are loaded lazily on first use so the did and social values below can be
        // read.
        if (!Property.getInstance().isLoaded())
            Property.getInstance().loadProperties(context);
        String did = Property.getInstance().getValue("auth.did");
        String savedUid = Property.getInstance().getValue("social.uid");
        String savedUidSessionkey = Property.getInstance().getValue("social.session_token");
        String vid = null;
        String vid_sessionkey = null;
        String uid = null;
        String uid_sessionkey = null;

        // With no player given, the signed-in account supplies vid and token, and the saved social
        // uid and session token are sent with it. With a player, uid and uid_sessionkey stay null
        // and are sent as JSON null.
        if (playerInfo == null) {
            Auth.Account account = AuthImpl.getInstance().getAccount();
            if (account != null) {
                vid = account.vid;
                vid_sessionkey = account.accessToken;
                uid = savedUid;
                uid_sessionkey = savedUidSessionkey;
            }
        } else {
            vid = String.valueOf(playerInfo.playerId);
            vid_sessionkey = playerInfo.playerToken;
        }

        JSONObjectCI body = new JSONObjectCI();
        body.put("api", "adult_auth_check");
        // A selected market of 0 is sent as JSON null; any other value is sent as the number.
        body.put("market_id", (IAPImpl.getSelectedMarket() == 0) ? JSONObject.NULL : IAPImpl.getSelectedMarket());
        body.put("appid", checkNull(ConfigurationImpl.getInstance().getAppId()));
        body.put("appversion", checkNull(Android.getAppVersion(context)));
        body.put("did", checkNull(did));
        body.put("country", checkNull(Android.getCountry()));
        body.put("mcc", checkNull(Android.getMobileCountryCode(context)));
        body.put("mnc", checkNull(Android.getMobileNetworkCode(context)));
        body.put(new JSONObjectCI.KEY[]{JSONObjectCI.KEY.VID});
        body.put("uid", checkNull(uid));
        body.put("vid_sessionkey", checkNull(vid_sessionkey));
        body.put("uid_sessionkey", checkNull(uid_sessionkey));
        body.put("world", checkNull(ConfigurationImpl.getInstance().getServerId()));
        return body;
    }

    @Override
    public void show() {

        JSONObject httpBody;

        // On any failure building the body, the request is still sent, with an empty JSON object.
        try {
            httpBody = basePostBody(getContext());
        } catch (Exception e) {
            Logger.w("[AdultConfirm] basePostBody exception");
            httpBody = new JSONObject();
        }

        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.ADULT_CONFIRM));
        httpClient.requestHttp(httpBody, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                // Starts each response from the -99 "no result yet" marker, so a repeated show()
                // never reports a result left over from an earlier call.
                result = new ResultAPI(-99, ResultAPI.Code.CommonUnknown, "");

                if (resultApi.isSuccess()) {
                    String responseResult = null;
                    String responseResultMsg = null;
                    String auth_url = null;

                    // A null content is turned into an exception so it follows the same logged
                    // path as unparsable JSON, leaving responseResult null.
                    try {
                        if (response.content == null)
                            throw new JSONException("response content is null");

                        JSONObject jsonContent = new JSONObject(response.content);
                        responseResult = jsonContent.optString("result");
                        responseResultMsg = jsonContent.optString("result_msg");
                        auth_url = jsonContent.optString("auth_url");
                    } catch (Exception e) {
                        Logger.w("[AdultConfirm] httpClientResponse error : " + e.toString());
                    }

                    // Null, missing or empty "result" ends up here, because optString returns an
                    // empty string for an absent key; the caller gets error -8 with an
                    // invalid-response code.
                    if (TextUtils.isEmpty(responseResult)) {
                        Logger.w("[AdultConfirm] httpClientResponse error");
                        result = new ResultAPI(-8, ResultAPI.Code.AuthInvalidServerResponse,
                                "httpClientResponse error : responseResult is null");
                    } else if (TextUtils.equals("Y", responseResult.toUpperCase(Locale.US))) {
                        Logger.d("[AdultConfirm] responseResult success");

                        Bitmap backImg = BitmapFactory.decodeResource(getContext().getResources(),
                                android.R.drawable.ic_media_rew);

                        Bitmap closeImg = BitmapFactory.decodeResource(getContext().getResources(),
                                android.R.drawable.ic_menu_close_clear_cancel);
                        // Only the close icon is converted to black and white with raised alpha;
                        // the back icon keeps its system look.
                        closeImg = convertBlackNWhite(closeImg);

                        final Bitmap backImg2 = backImg;
                        final Bitmap closeImg2 = closeImg;

                        JSONObjectCI jsonBody = new JSONObjectCI();

                        String vid = null;
                        String vid_sessionkey = null;

                        // The identity is resolved again here because the web page needs vid and
                        // token; with no player and no account, the JSONException below reports an
                        // invalid user instead.
                        try {
                            if (playerInfo == null) {
                                Auth.Account account = AuthImpl.getInstance().getAccount();
                                if (account == null) {
                                    throw new JSONException("[AdultConfirm] invalid user");
                                }
                                vid = account.vid;
                                vid_sessionkey = account.accessToken;
                            } else {
                                vid = String.valueOf(playerInfo.playerId);
                                vid_sessionkey = playerInfo.playerToken;
                            }

                            jsonBody.put("appid", ConfigurationImpl.getInstance().getAppId());
                            jsonBody.put(new JSONObjectCI.KEY[]{JSONObjectCI.KEY.VID});
                            jsonBody.put("vid_sessionkey", checkNull(vid_sessionkey));
                        } catch (JSONException e1) {
                            Logger.w("[AdultConfirm] show - invalid user.");
                            result = new ResultAPI(-9, ResultAPI.Code.AuthInvalidUser,
                                    "[AdultConfirm] invalid user.");
                            // Reports the -9 result on the main thread; the return skips the final
                            // post, so the dialog is never shown.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onAuthAdultConfirm(result);
                                    }
                                }
                            });
                            return;
                        }

                        // Installed before the dialog appears, so every dismissal (callback URL,
                        // close button, back key with no history) ends in exactly one listener
                        // report built from the query fields.
                        setOnDismissListener(new OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {

                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Unlike the server's first answer, this check is
                                        // case-sensitive: only an exact "Y" from the callback URL
                                        // counts as success (code 0). Anything else, including a
                                        // null value when the user closed the dialog, gives -6
                                        // user canceled.
                                        if (TextUtils.equals("Y", queryParameterResult)) {
                                            Logger.d("[AdultConfirm] authorization success");
                                            if (TextUtils.isEmpty(queryParameterResultMsg))
                                                queryParameterResultMsg =  "authorization success";

                                            result = new ResultAPI(0,
                                                    result.code = ResultAPI.Code.Success,
                                                    queryParameterResultMsg);
                                        } else {
                                            Logger.d("[AdultConfirm] authorization failed");
                                            if (TextUtils.isEmpty(queryParameterResultMsg))
                                                queryParameterResultMsg =  "user canceled";

                                            result = new ResultAPI(-6,
                                                    result.code = ResultAPI.Code.AuthUserCanceled,
                                                    queryParameterResultMsg);
                                        }

                                        if (listener != null) {
                                            listener.onAuthAdultConfirm(result);
                                        }

                                        // Cleared after reporting so a later dismissal without a
                                        // new callback URL is not read as success.
                                        queryParameterResult = null;
                                        queryParameterResultMsg = null;
                                    }
                                });
                            }
                        });

                        final String auth_url2 = auth_url;

                        // This post is queued on the main looper before the final post below, so
                        // the content view is in place before super.show() runs in that later
                        // message.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                mWebView = createWebView(getContext(), auth_url2, jsonBody.toString());
                                setContentView(createBaseView(getContext(), mWebView, backImg2, closeImg2));
                            }
                        });
                    } else if (TextUtils.equals("N", responseResult.toUpperCase(Locale.US))) {
                        Logger.d("[AdultConfirm] onRequestNetworkTaskListener skip");
                        result.code = ResultAPI.Code.Success;
                        result = new ResultAPI(0, ResultAPI.Code.Success,
                                "adult confirm skip");
                    } else {
                        Logger.w("[AdultConfirm] onRequestNetworkTaskListener failed");
                        result = new ResultAPI(-8, ResultAPI.Code.AuthServerResponseNotSuccessful,
                                responseResultMsg);
                    }

                } else {
                    // The network failure's own error code is passed through, with an
                    // adult-confirm network code.
                    Logger.w("[AdultConfirm] onRequestNetworkTaskListener network error");
                    result = new ResultAPI(resultApi.errorCode, ResultAPI.Code.AuthNetworkErrorRequestAdultConfirm, resultApi.toString());
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // -99 survives only in the Y branch with a known user, so that is the only
                        // case that shows the window; every other branch has already set a final
                        // result and only notifies.
                        if (result.errorCode != -99) {
                            if (listener != null) {
                                listener.onAuthAdultConfirm(result);
                            }
                        } else {
                            // Dialog.show must be executed on the main thread
                            AdultConfirmDialog.super.show();
                        }
                    }
                });

            }
        });
    }

    /**
     * Back first walks the WebView history; with no history, or before any WebView exists, it
     * dismisses, which triggers the dismiss listener and its report. Back is consumed either way.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Logger.v("[AdultConfirm] onKeyDown: ACTION_DOWN");

            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (mWebView != null && mWebView.canGoBack()) {
                        mWebView.goBack();
                    } else {
                        dismiss();
                    }
                    return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stacks a black navigation bar above the WebView in a vertical full-screen layout. The back
     * button steps through page history, and the close button dismisses, which reports through the
     * dismiss listener.
     */
    private View createBaseView(Context context, final WebView webView, Bitmap backImg, Bitmap closeImg) {

        LinearLayout baseLayout = new LinearLayout(context);
        LinearLayout.LayoutParams baseParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        baseLayout.setLayoutParams(baseParams);
        baseLayout.setOrientation(LinearLayout.VERTICAL);
        baseLayout.setGravity(Gravity.TOP);

        LinearLayout naviBarLayout = new LinearLayout(context);
        LinearLayout.LayoutParams naviParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        naviBarLayout.setLayoutParams(naviParams);
        naviBarLayout.setBackgroundColor(Color.BLACK);
        naviBarLayout.setOrientation(LinearLayout.HORIZONTAL);
        naviBarLayout.setGravity(Gravity.CENTER);

        mBackButton = new ImageView(context);
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
        mBackButton.setLayoutParams(backParams);
        mBackButton.setImageBitmap(backImg);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when there is no history; onPageFinished also disables and greys
                // this button in that case.
                if (webView.canGoBack())
                    webView.goBack();
            }
        });

        mCloseButton = new ImageView(context);
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
        mCloseButton.setLayoutParams(closeParams);
        mCloseButton.setImageBitmap(closeImg);
        mCloseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AdultConfirmDialog.this.dismiss();
            }
        });

        naviBarLayout.addView(mBackButton);
        naviBarLayout.addView(mCloseButton);

        baseLayout.addView(naviBarLayout);
        baseLayout.addView(webView);

        return baseLayout;
    }

    /**
     * Tracks page loading with a progress dialog, refreshes the back button after each page and
     * intercepts the callback URL that ends verification.
     */
    class WebViewCallBack extends WebViewClient {

        ProgressDialog webProgressDialog = null;
        boolean webViewTimeoutFlag = false;
        Context context;

        public WebViewCallBack(Context context) {
            this.context = context;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.d("[AdultConfirm] onPageStarted url : " + url);

            // Set on page start and cleared when a page finishes or a main-frame error arrives.
            webViewTimeoutFlag = true;

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // The progress dialog is built once per client and shown on the first resource load;
            // later loads find it non-null and do not show it again.
            if (webProgressDialog == null) {
                webProgressDialog = new ProgressDialog(context);
                webProgressDialog.setMessage("loading...");
                webProgressDialog.setCancelable(true);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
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
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.d("[AdultConfirm] shouldOverrideUrlLoading url : " + url);

            if (url != null) {
                try {
                    Uri uri = Uri.parse(url);

                    if (TextUtils.equals("c2s", uri.getScheme()) && TextUtils.equals("adultAuthResult", uri.getHost())) {
                        queryParameterResult = uri.getQueryParameter("result");
                        queryParameterResultMsg = uri.getQueryParameter("result_msg");

                        Logger.d("[AdultConfirm] queryParameterResult : " + queryParameterResult);
                        Logger.d("[AdultConfirm] queryParameterResultMsg : " + queryParameterResultMsg);

                        dismiss();

                        // Returning true keeps the WebView from trying to load the custom scheme
                        // itself.
                        return true;
                    }
                } catch (Exception e) {
                    Logger.w("[AdultConfirm] url scheme error: " + e.toString());
                }
            }

            // False lets the WebView load every other URL normally, including after a parse
            // exception.
            return false;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer platforms call this overload; it forwards the URL string so both paths share
            // one interception rule.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Logger.d("[AdultConfirm] onPageFinished url: " + url);

            // Closes the spinner whatever page finished.
            webViewTimeoutFlag = false;
            if (webProgressDialog != null && webProgressDialog.isShowing())
                webProgressDialog.dismiss();

            // mWebView is set in the same main-thread runnable that starts the load, before page
            // callbacks are delivered, so it is non-null here.
            if (mWebView.canGoBack())
            {
                if (mBackButton != null) {
                    mBackButton.setEnabled(true);

                    Drawable drawable = mBackButton.getDrawable();
                    drawable.clearColorFilter();
                }
            }
            else
            {
                if (mBackButton != null) {
                    mBackButton.setEnabled(false);

                    Drawable drawable = mBackButton.getDrawable();
                    // A disabled back button is tinted dark grey; clearColorFilter above removes
                    // the tint once history exists.
                    drawable.setColorFilter(Color.DKGRAY, android.graphics.PorterDuff.Mode.SRC_ATOP);
                }
            }
        }

        // Deprecated Callback for API Level < 23
        @Override
        @Deprecated
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older platforms report only main-page failures through this callback, so it always
            // closes the spinner.
            Logger.w("[AdultConfirm] (Deprecated) onReceivedError errorCode: " + errorCode + ", " + description
                    + ", failingUrl: " + failingUrl);

            webViewTimeoutFlag = false;
            if (webProgressDialog != null && webProgressDialog.isShowing())
                webProgressDialog.dismiss();

            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        // Callback for API Level >= 23
        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Subresource failures such as images are ignored so they do not close the spinner
            // while the main page is still loading.
            if (request.isForMainFrame() == true) {
                Logger.w("[AdultConfirm] onReceivedError errorCode: " + error.getErrorCode() + ", " + error.getDescription()
                        + ", failingUrl: " + request.getUrl());

                webViewTimeoutFlag = false;
                if (webProgressDialog != null && webProgressDialog.isShowing())
                    webProgressDialog.dismiss();
            }

            super.onReceivedError(view, request, error);
        }

        // Callback for API Level >= 23
        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // HTTP error statuses are only logged; the page stays as the server rendered it.
            Logger.d("[AdultConfirm] onReceivedHttpError statusCode: " + errorResponse.getStatusCode()
                    + ", failingUrl: " + request.getUrl());

            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Logs the error and leaves the decision to the base WebViewClient, which cancels the
            // request by default.
            Logger.d("[AdultConfirm] onReceivedSslError errorCode: " + error.getPrimaryError() + ", failingUrl: "
                            + error.getUrl());

            super.onReceivedSslError(view, handler, error);
        }

    }

    /**
     * Builds a JavaScript-enabled WebView scaled to fit the page width, with caching off where
     * supported, and starts loading auth_url, POSTing the given body when it is non-empty.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private WebView createWebView(Context context, String strURL, String postString) {

        WebView webview = new WebView(context);
        ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        webview.setLayoutParams(layoutParams);
        // A scale of 0 leaves the initial zoom to the WebView's default, which with the overview
        // and wide-viewport settings below fits the page to the screen width.
        webview.setInitialScale(0);
        webview.setPadding(0, 0, 0, 0);

        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewCallBack(context));
        // Cache mode is changed only on API 19 and later.
        if (18 < Build.VERSION.SDK_INT) {
            webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
                Logger.d("[AdultConfirm] onJsAlert: " + message);

                new AlertDialog.Builder(context).setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        }).setCancelable(false).create().show();

                return true;
            }
        });

        // A non-empty body goes as a POST of its UTF-8 bytes; an empty one falls back to a plain
        // GET of the URL.
        if (!TextUtils.isEmpty(postString)) {
            byte[] postData = null;
            try {
                // UTF-8 is always available on Android, so the catch only logs; had it run,
                // postUrl would receive null data.
                postData = postString.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.w("[AdultConfirm] showWebView error: " + e.toString());
            }

            webview.postUrl(strURL, postData);
        } else {
            webview.loadUrl(strURL);
        }

        return webview;
    }

    /**
     * Scales every pixel's alpha by opacity/255 using DST_IN, which keeps the destination pixels
     * and multiplies their alpha by the drawn colour's alpha. For example, opacity 128 turns a
     * fully opaque pixel into alpha about 128 and leaves RGB unchanged.
     */
    private Bitmap adjustOpacity(Bitmap bitmap, int opacity) {
        Bitmap mutableBitmap = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(mutableBitmap);
        // Masking with 0xFF keeps the value within 0 to 255 before it moves into the alpha byte;
        // 128 becomes 0x80000000, an alpha-only colour.
        int colour = (opacity & 0xFF) << 24;
        canvas.drawColor(colour, PorterDuff.Mode.DST_IN);
        return mutableBitmap;
    }

    /**
     * Thresholds each pixel's luminance to pure black or white and adds 200 to its alpha, capped
     * at 255, writing into a mutable copy when the input is immutable. Input and copy share the
     * same dimensions, so both loops cover every pixel.
     */
    private Bitmap convertBlackNWhite(Bitmap bitmap) {

        ////////////////////////////////////////////////////
        // convert to mutable when need pixel manipulation
        Bitmap mutableBitmap = bitmap.isMutable()
                ? bitmap
                : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        ////////////////////////////////////////////////////

        int nA;
        int nR;
        int nG;
        int nB;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int pix = mutableBitmap.getPixel(x, y);

                nA = Color.alpha(pix);
                nR = Color.red(pix);
                nG = Color.green(pix);
                nB = Color.blue(pix);

                // weighted luminance of R, G and B
                int pixel = (int) ((nR * 0.2999) + (nG * 0.587) + (nB * 0.114));

                // Example: RGB (200, 200, 200) gives 59.98 + 117.4 + 22.8 = 200.18, truncated to
                // 200, which is above 128, so the pixel becomes white; (100, 100, 100) gives 100
                // and becomes black.
                if (pixel > 128)
                    pixel = 255; // white
                else
                    pixel = 0; // black

                nR = nG = nB = pixel;

                // Alpha is raised so faint pixels become visible: alpha 0 becomes 200, and alpha
                // 100 becomes 300, which the check below caps at 255.
                nA = nA + 200;

                if (nA > 255) {
                    nA = 255;
                }

                mutableBitmap.setPixel(x, y, Color.argb(nA, nR, nG, nB));
            }
        }

        return mutableBitmap;
    }
}
