package com.galvivo.impl.authv4;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.galvivo.Auth;
import com.galvivo.AuthV4;
import com.galvivo.HiveActivity;
import com.galvivo.base.Logger;
import com.galvivo.base.Resource;
import com.galvivo.impl.AuthV4Impl.Agreement;

import java.util.ArrayList;

/**
 * All fields and callbacks run on the main looper, so the flags below are read and written without
 * locking.
 */
public class AuthV4AgreementDialog extends AuthV4WebViewDialog {
    /**
     * Posts the LocalDataRunnable fallback for timeouts and errors.
     */
    private Handler mainHandler = null;
    private Handler backKeyHandler = null;
    /**
     * True while the current agreement is in REQUIRE mode; dismiss() then also finishes the recent
     * activity's affinity.
     */
    boolean destroyParentActivity = true;
    /**
     * Set by the first back press and cleared two seconds later, so only a second press inside
     * that window dismisses.
     */
    private boolean backKeyFlag = false;
    /**
     * Stays true from page start until onPageFinished, so the delayed LocalDataRunnable can tell
     * that the page never finished.
     */
    private boolean webViewTimeoutFlag = true;
    private boolean webViewErrorFlag = false;
    /**
     * Flipped on every finished page load, so back presses alternate between closing a detail view
     * and the exit path.
     */
    private boolean isDetailView = true;
    private int agreement_version = -1;
    private ArrayList<Agreement> agreementList;
    /**
     * Entries that were closed, skipped or failed are appended in list order and handed to the
     * listener.
     */
    private ArrayList<Agreement> agreedList = new ArrayList<Agreement>();
    private Agreement currentAgreement = null;
    /**
     * Index of the next entry nextAgreement() will return; it only grows.
     */
    private int agreementCount = 0;
    private String backKeyText = "Back press again to exit.";

    /**
     * Callback that receives agreedList when the web view finishes or reports an error.
     */
    public interface AuthV4AgreementDialogListener {
        void onAgreementFinish(ArrayList<Agreement> agreedList);
    }

    public AuthV4AgreementDialog(ArrayList<Agreement> agreementList,
                                 final AuthV4AgreementDialogListener agreementDialogListener) {
        super(HiveActivity.getRecentActivity());
        mainHandler = new Handler(Looper.getMainLooper());
        // Bound to the constructing thread's looper; message 0, sent 2000 ms after a back press,
        // re-arms the exit toast.
        backKeyHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        backKeyFlag = false;
                        break;
                }
                super.handleMessage(msg);
            }
        };
        backKeyText = Resource.getString(HiveActivity.getRecentActivity(), "hive_useragree_dialog_backkey");
        this.agreementList = agreementList;
        // Takes index 0, leaving agreementCount at 1, before any url is known.
        currentAgreement = nextAgreement();
        url = "";
        // Turns a null postData into an empty string.
        postData = TextUtils.isEmpty(postData) ? "" : postData;
        scheme = "c2s";
        host = "activeuser";
        closeButtonType = CloseButtonType.TYPE_NONE;
        // Both finish and error hand the same agreedList to the caller, so the caller cannot tell
        // them apart by this argument.
        authV4WebViewDialogListener = new AuthV4WebViewDialogListener() {
            @Override
            public void onWebViewFinish(String scheme) {
                if (agreementDialogListener != null) {
                    agreementDialogListener.onAgreementFinish(agreedList);
                }
            }

            @Override
            public void onReceivedError(int errorCode, String description, String failingUrl) {
                String msg = "[AgreementDialog] webView Error : errorCode : " + errorCode + " decsription : " + description + " failingURL : " + failingUrl;
                if (agreementDialogListener != null) {
                    agreementDialogListener.onAgreementFinish(agreedList);
                }
            }
        };
        // The callback below drives paging, so it must be attached before show() loads any url.
        webViewDialog = createWebViewDialog(new AgreementWebViewCallback());
        webViewDialog.setCancelable(false);
    }

    @Override
    public void show() {
        // An entry that is null, hidden or has an empty url is skipped: closeAgreement() adds it
        // to agreedList and calls show() again for the next one.
        if (currentAgreement != null && currentAgreement.show && !TextUtils.isEmpty(currentAgreement.url)) {
            // Only REQUIRE entries may tear down the activity when the dialog is left with the
            // back key.
            destroyParentActivity = currentAgreement.VIEWMODE == Agreement.ViewMode.REQUIRE ? true : false;
            url = currentAgreement.url;
            super.show();
        } else {
            destroyParentActivity = false;
            closeAgreement();
        }
    }

    @Override
    boolean internalBackPressed() {
        // The first press after a page finishes with isDetailView true asks the page to close its
        // detail view instead of leaving.
        if (isDetailView) {
            isDetailView = false;
            webView.loadUrl("javascript:closeDetailView();");
        } else if (!backKeyFlag) {
            // Message show and backkey action block
            Toast.makeText(HiveActivity.getRecentActivity(), backKeyText, Toast.LENGTH_SHORT).show();
            backKeyFlag = true;
            if (backKeyHandler != null) {
                backKeyHandler.sendEmptyMessageDelayed(0, 2000);
            }
        } else {
            // Second press within two seconds; in REQUIRE mode this also finishes the activity
            // affinity.
            dismiss();
        }
        // Always consumes the back key.
        return true;
    }

    /**
     * Returns the entry at agreementCount and advances it, or null when the list is null or used
     * up. With two entries, calls return 0, then 1, then null, leaving agreementCount at 2.
     */
    private Agreement nextAgreement() {
        Logger.d(AuthV4.TAG, "[AuthV4AgreementDialog] nextAgreement: " + agreementCount);
        Agreement agreement = null;
        try {
            if (agreementList != null) {
                if (agreementList.size() > agreementCount) {
                    agreement = agreementList.get(agreementCount++);
                }
            }
        } catch (Exception e) {
            Logger.w(AuthV4.TAG, "nextAgreement exception: " + e.toString());
        }
        Logger.d(AuthV4.TAG, "\n" + agreement);
        return agreement;
    }

    private void closeAgreement() {
        // The caller sets destroyParentActivity to false before every normal advance, so this
        // branch only runs when a REQUIRE entry is closed with that flag still set.
        if (destroyParentActivity) {
            dismiss();
        } else {
            if (currentAgreement != null) {
                agreedList.add(currentAgreement);
            }
            // Entries are taken strictly in list order; show() is reused so hidden or url-less
            // entries keep being skipped.
            currentAgreement = nextAgreement();
            if (currentAgreement != null) {
                destroyParentActivity = currentAgreement.VIEWMODE == Agreement.ViewMode.REQUIRE ? true : false;
                url = currentAgreement.url;
                show();
            } else {
                // List exhausted: the dialog closes without finishing the activity.
                dismiss();
            }
        }
    }

    private void dismiss() {
        if (destroyParentActivity) {
            webViewDialog.dismiss();
            ActivityCompat.finishAffinity(HiveActivity.getRecentActivity());
        } else {
            webViewDialog.dismiss();
        }
    }

    /**
     * Web view client that turns page events into paging: success links advance, failures fall
     * back to advancing after a delay.
     */
    class AgreementWebViewCallback extends WebViewClient {
        LocalDataRunnable localDataRunnable = new LocalDataRunnable();

        @Override
        public void onPageStarted(WebView view, String _url, Bitmap favicon) {
            Logger.d(Auth.TAG, "[AuthV4AgreementDialog] \nonPageStarted url : " + _url);
            // Reuses a progress dialog that is already showing, so redirects do not stack
            // spinners.
            if (webProgressDialog == null || !webProgressDialog.isShowing()) {
                webProgressDialog = new ProgressDialog(context);
                webProgressDialog.setMessage(loadingText);
                webProgressDialog.setCancelable(true);
                webProgressDialog.show();
            }

            webViewTimeoutFlag = true;
            webViewErrorFlag = false;
            if (mainHandler != null) {
                // Restarts the ten-second watchdog for this load; a stale post from an earlier
                // page is removed first.
                mainHandler.removeCallbacks(localDataRunnable);
                mainHandler.postDelayed(localDataRunnable, 10000);
            }
            super.onPageStarted(view, _url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String _url) {
            boolean override = false;
            Logger.d(Auth.TAG, "[AuthV4AgreementDialog] \nshouldOverrideUrlLoading url : " + _url);
            if (_url != null) {
                try {
                    Uri uri = Uri.parse(_url);
                    if (TextUtils.equals(scheme, uri.getScheme()) && TextUtils.equals(host, uri.getHost())) {
                        destroyParentActivity = false;
                        // The full accepting url is kept on the entry before it is moved into
                        // agreedList.
                        currentAgreement.scheme = _url;
                        closeAgreement();
                        override = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return override;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer platforms route here; the string overload holds the single acceptance rule.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public void onPageFinished(WebView view, String _url) {
            Logger.d(Auth.TAG, "[AuthV4AgreementDialog] \nonPageFinished url : " + _url);

            // Every finished load flips the flag, so the first page leaves it false and a second
            // page, such as a detail view, sets it true.
            isDetailView = !isDetailView;
            // Clearing this makes the pending ten-second watchdog do nothing unless an error flag
            // was also set.
            webViewTimeoutFlag = false;
            if (webProgressDialog != null && webProgressDialog.isShowing()) {
                webProgressDialog.dismiss();
            }
            super.onPageFinished(view, _url);
            // A blank page is treated as a failed load, and the entry is skipped right away.
            if (TextUtils.equals(_url, "about:blank")) {
                Logger.d(AuthV4.TAG, "[AuthV4AgreementDialog] url is blank. try local view.\n");
                webViewErrorFlag = true;
                if (mainHandler != null) {
                    mainHandler.postDelayed(localDataRunnable, 0);
                }
            }
        }

        @Deprecated
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logger.w(AuthV4.TAG, "[AuthV4AgreementDialog] (Deprecated) onReceivedError url : " + failingUrl);
            Logger.w(AuthV4.TAG, "[AuthV4AgreementDialog] (Deprecated) onReceivedError errorCode : " + errorCode);
            Logger.w(AuthV4.TAG, "[AuthV4AgreementDialog] (Deprecated) onReceivedError description : " + description);
            // Load failures wait two seconds before advancing, so the progress dialog is visible
            // briefly.
            webViewErrorFlag = true;
            if (mainHandler != null) {
                mainHandler.postDelayed(localDataRunnable, 2000);
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Logger.d(Auth.TAG, "[AuthV4AgreementDialog] \nonReceivedError url : " + request.getUrl());
            // Only main-frame failures skip the entry; a failed subresource is passed to the
            // default handling.
            if (request.isForMainFrame()) {
                Logger.w(AuthV4.TAG, "[AuthV4AgreementDialog] onReceivedError MainFrame ErrorCode : " + error.getErrorCode());
                Logger.w(AuthV4.TAG, "[AuthV4AgreementDialog] onReceivedError MainFrame Description : " + error.getDescription());
                webViewErrorFlag = true;
                if (mainHandler != null) {
                    mainHandler.postDelayed(localDataRunnable, 2000);
                }
            } else {
                super.onReceivedError(view, request, error);
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // HTTP error statuses are only logged; they do not set webViewErrorFlag, so such a
            // page still counts as loaded.
            if (request.isForMainFrame()) {
                Logger.d(AuthV4.TAG, "[AuthV4AgreementDialog] onReceivedHttpError url : " + request.getUrl());
                Logger.d(AuthV4.TAG, "[AuthV4AgreementDialog] onReceivedHttpError errorResponse : " + errorResponse.getStatusCode());
            }
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Logger.w(AuthV4.TAG, "[AuthV4AgreementDialog] onReceivedSslError ErrorCode : " + error.getPrimaryError());
            Logger.w(AuthV4.TAG, "[AuthV4AgreementDialog] onReceivedSslError Description : " + error.toString());

            // For SSL_INVALID the Chrome major version is parsed from the user agent token after
            // "Chrome/", up to the first dot, and logged when it is 53 or 54.
            if (error.getPrimaryError() == SslError.SSL_INVALID) {
                int WebViewVersion = 0;
                String userAgent = view.getSettings().getUserAgentString();
                String[] str_array = userAgent.split(" ");
                for (String temp : str_array) {
                    if (temp.contains("Chrome")) {
                        String[] _temp = temp.split("/");
                        if (!TextUtils.isEmpty(_temp[1])) {
                            String[] vernum = _temp[1].split("\\.");
                            WebViewVersion = Integer.parseInt(vernum[0]);
                        }
                        break;
                    }
                }

                if (WebViewVersion == 54 || WebViewVersion == 53) {
                    Logger.w(AuthV4.TAG, "[AuthV4AgreementDialog] onReceivedSslError WebView version : " + WebViewVersion);
                }
            }
            // After the default handling, the entry is skipped two seconds later like any other
            // load error.
            super.onReceivedSslError(view, handler, error);
            webViewErrorFlag = true;
            if (mainHandler != null) {
                mainHandler.postDelayed(localDataRunnable, 2000);
            }
        }

        /**
         * Shared fallback run by the watchdog and by the error paths; it advances to the next
         * agreement.
         */
        class LocalDataRunnable implements Runnable {
            @Override
            public void run() {
                // When the page finished in time without an error, both flags are false and this
                // run does nothing.
                if (webViewTimeoutFlag || webViewErrorFlag) {
                    if (webProgressDialog != null && webProgressDialog.isShowing()) {
                        webProgressDialog.dismiss();
                    }

                    // Cleared so closeAgreement() records the entry and moves on instead of
                    // dismissing; a REQUIRE entry that fails to load is therefore passed over
                    // rather than finishing the activity.
                    destroyParentActivity = false;
                    closeAgreement();
                }
            }
        }
    }
}
