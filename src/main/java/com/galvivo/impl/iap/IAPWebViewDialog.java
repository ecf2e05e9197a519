/*
 * Shows a full-screen dialog holding a web view, used either for a payment page or for a store
 * page with back and close buttons. show() loads either a local HTML page, a POST request or a
 * plain URL, then shows the dialog on the UI thread. WebViewCallBack watches the loads. For
 * payments it swaps in the local HTML when a main-frame load fails or a page has not finished
 * within ten seconds. It also catches two custom URL schemes: one closes the dialog, the other
 * starts a WeChat purchase. Closing the dialog in any way reports the captured scheme URL, or
 * null, to the listener.
 */
package com.galvivo.impl.iap;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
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
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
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

import com.galvivo.HiveActivity;
import com.galvivo.base.Logger;
import com.galvivo.base.Resource;
import com.galvivo.base.UrlManager;
import com.galvivo.base.WebViewCI;
import com.galvivo.impl.iapv4.lebi.LebiOnWXPay;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPWebViewDialog {
	public static enum ACTION_TYPE {
		ACTION_PAYMENT,
		ACTION_LEBISTORE
	}
	/**
	 * Taken from HiveActivity when the dialog is built; every dialog, alert and UI-thread hop
	 * below uses it.
	 */
	Activity activity								= null;
	ACTION_TYPE	actionType							= null;
	String url 										= null;
	String postString								= null;
	IAPWebViewDialogListener listener 				= null;
	IAPDialog iapDialog 							= null;
	/**
	 * Bound to the main looper so the delayed local-page fallback always runs on the UI thread.
	 */
	Handler	mHandler								= null;
	String loadingText 								= "Loading...";
	private String scheme;
	/**
	 * Back at the root of the history closes the dialog only when this is true, which is the store
	 * mode.
	 */
	boolean isCancelable 							= true;

	WebViewCI mWebView 								= null;
	ImageView mBackButton 							= null;
	ImageView mCloseButton 							= null;

	/**
	 * The listener is kept and called once on every dismiss; mWebView and the dialog content are
	 * set up here, so show() must come after construction.
	 */
	public IAPWebViewDialog(ACTION_TYPE actionType, String url, String postString, IAPWebViewDialogListener listener) {
		activity = HiveActivity.getRecentActivity();
		this.actionType = actionType;
		this.url = url;
		this.postString = postString;
		this.listener = listener;

		iapDialog = new IAPDialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		mHandler = new Handler(activity.getMainLooper());
		loadingText = Resource.getString(activity, "hive_useragree_dialog_loading");

		switch (actionType) {
			case ACTION_PAYMENT :{
				// Payment mode uses the web view alone as content, with no navigation bar, and
				// cannot be closed with the back key.
				isCancelable = false;
				mWebView = createWebView();
				iapDialog.setContentView(mWebView);
				break;
			}
			case ACTION_LEBISTORE :{
				isCancelable = true;
				mWebView = createWebView();

				Bitmap backImg = BitmapFactory.decodeResource(activity.getResources(), android.R.drawable.ic_media_rew);
				Bitmap closeImg = BitmapFactory.decodeResource(activity.getResources(), android.R.drawable.ic_menu_close_clear_cancel);
				// The close icon is thresholded to black or white with raised opacity so it stays
				// visible on the navigation bar.
				closeImg = convertBlackNWhite(closeImg);

				iapDialog.setContentView(createBaseView(activity, mWebView, backImg, closeImg));
				break;
			}
			default :{
				iapDialog.dismiss();
			}
		}
	}

	public void show() {

		// With no URL, payment mode has nothing remote to load, so it shows the bundled local page
		// straight away.
		if (TextUtils.isEmpty(url) && actionType == ACTION_TYPE.ACTION_PAYMENT) {
			Logger.d("[HiveIAP] IAPWebViewDialog webview local loadData");

			String data = IAPWardCatalog.getShowPaymentLocalHTMLSource(activity);
			// Below API 16, % is replaced with its HTML entity so the older WebView does not read
			// it as the start of a percent escape; the MIME type then also leaves out the charset.
			if (Build.VERSION.SDK_INT < 16) {
				data = data.replaceAll("%", "&#37;");
			}
			mWebView.loadData(data, (Build.VERSION.SDK_INT < 16) ? "text/html" : "text/html;charset=UTF-8", "UTF-8");

		} else {
			// A non-empty postString turns the load into a POST of its UTF-8 bytes; otherwise the
			// URL is fetched with a plain load.
			if (!TextUtils.isEmpty(postString)) {
				byte[] postData;
				try {
					postData = postString.getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					postData = null;

					Logger.w("[HiveIAP] IAPWebViewDialog showWebView error: " + e.toString());
				}

				Logger.d("[HiveIAP] IAPWebViewDialog webview postUrl: " + url + ", postData: " + postString);
				mWebView.postUrlCI(url, postData);
			} else {
				Logger.d("[HiveIAP] IAPWebViewDialog webview loadUrl: " + url);
				mWebView.loadUrlCI(url);
			}
		}

		// Showing is posted to the UI thread so show() may be called from any thread.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				iapDialog.show();
			}
		});
	}

	class IAPDialog extends Dialog {

		public IAPDialog(Context context, int theme) {
			super(context, theme);
		}

		/**
		 * Back steps through the web history first; at the root the dialog closes only if it is
		 * cancelable, so in payment mode the key then does nothing.
		 */
		@Override
		public void onBackPressed() {
			if (mWebView != null && mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				if(isCancelable)	super.onBackPressed();
			}
		}
		
		/**
		 * Every close path comes through here: the close button, the c2s link and back at the
		 * root. The listener therefore gets the scheme on each close. When called on the UI
		 * thread, runOnUiThread runs the callback at once, before super.dismiss().
		 */
		@Override
		public void dismiss() {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onWebViewFinish(scheme);
					}
				}
			});
			
			super.dismiss();
		}
	}

	class WebViewCallBack extends WebViewClient {
		/**
		 * Created on the first resource load and reused after that; onPageFinished hides it.
		 */
		ProgressDialog webProgressDialog		= null;
		/**
		 * Set when a page starts and cleared when any page finishes; the delayed fallback acts
		 * only while it is still set.
		 */
		boolean webViewTimeoutFlag				= false;
		/**
		 * Only the newest fallback is kept, so a new page start cancels the timer from the
		 * previous one.
		 */
		Runnable pendingLocalFallback			= null;

		@Override
		public void onPageStarted(final WebView view, final String url, Bitmap favicon) {
			Logger.d("[HiveIAP] IAPWebViewDialog onPageStarted url : " + url);

			webViewTimeoutFlag = true;

			Runnable showPaymentLocalWebView = new Runnable() {
				public void run() {
					// Fires 10 seconds after a page starts. If no onPageFinished came in between
					// and this is a payment, the local HTML replaces the stalled page. Store mode
					// never falls back.
					if (webViewTimeoutFlag && actionType == ACTION_TYPE.ACTION_PAYMENT) {
						String data = IAPWardCatalog.getShowPaymentLocalHTMLSource(activity);
						if (Build.VERSION.SDK_INT < 16) {
							data = data.replaceAll("%", "&#37;");
						}
						mWebView.loadData(data, (Build.VERSION.SDK_INT < 16) ? "text/html" : "text/html;charset=UTF-8", "UTF-8");
					}
				}
			};

			// 전자결제 URL 로딩에 시간이 오래 걸릴때 로컬 HTML 로 대체
			if (pendingLocalFallback != null) {
				mHandler.removeCallbacks(pendingLocalFallback);
			}
			pendingLocalFallback = showPaymentLocalWebView;
			mHandler.postDelayed(showPaymentLocalWebView, 10000);

			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			// Only the first resource of the dialog's life creates and shows the progress dialog;
			// the user can cancel it.
			if (webProgressDialog == null) {
				webProgressDialog = new ProgressDialog(activity);
				webProgressDialog.setMessage(loadingText);
				webProgressDialog.setCancelable(true);

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webProgressDialog.show();
					}
				});
			}
			super.onLoadResource(view, url);
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Logger.w("[HiveIAP] IAPWebViewDialog (Deprecated) onReceivedError errorCode: " + errorCode + ", " + description + ", failingUrl: " + failingUrl);

			// Payment failures show the local page instead of the browser's error page; other
			// modes keep the default handling.
			if (actionType == ACTION_TYPE.ACTION_PAYMENT) {
				String data = IAPWardCatalog.getShowPaymentLocalHTMLSource(activity);
				if (Build.VERSION.SDK_INT < 16) {
					data = data.replaceAll("%", "&#37;");
				}
				view.loadData(data, (Build.VERSION.SDK_INT < 16) ? "text/html" : "text/html;charset=UTF-8", "UTF-8");
			} else {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		}

		@SuppressLint("NewApi")
		@Override
		@TargetApi(Build.VERSION_CODES.M)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// Only main-frame failures matter here; errors for images or scripts within a page
			// leave the page as it is.
			if (request.isForMainFrame()) {
				Logger.w("[HiveIAP] IAPWebViewDialog onReceivedError errorCode: " + error.getErrorCode() + ", " + error.getDescription() + ", failingUrl: " + request.getUrl());

				if (actionType == ACTION_TYPE.ACTION_PAYMENT) {
					String data = IAPWardCatalog.getShowPaymentLocalHTMLSource(activity);
					if (Build.VERSION.SDK_INT < 16) {
						data = data.replaceAll("%", "&#37;");
					}
					view.loadData(data, (Build.VERSION.SDK_INT < 16) ? "text/html" : "text/html;charset=UTF-8", "UTF-8");
				} else {
					super.onReceivedError(view, request, error);
				}
			} else {
				super.onReceivedError(view, request, error);
			}
		}

		@SuppressLint("NewApi")
		@Override
		@TargetApi(Build.VERSION_CODES.M)
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
			// HTTP error statuses are only logged; the page still shows whatever the server
			// returned.
			Logger.d("[HiveIAP] IAPWebViewDialog onReceivedHttpError statusCode: " + errorResponse.getStatusCode() + ", failingUrl: " + request.getUrl());
			super.onReceivedHttpError(view, request, errorResponse);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			Logger.d("[HiveIAP] IAPWebViewDialog onReceivedSslError error: " + error.getPrimaryError());

			// The base WebViewClient handling is kept as is, and the error is only logged.
			super.onReceivedSslError(view, handler, error);
		}

		@Override
		@SuppressWarnings("deprecation")
		public boolean shouldOverrideUrlLoading(final WebView view, String url) {
			Logger.d("[HiveIAP] IAPWebViewDialog shouldOverrideUrlLoading url : " + url);

			try {
				if (url != null) {
					Uri uri = Uri.parse(url);
					if (TextUtils.equals("c2s", uri.getScheme()) && TextUtils.equals("marketSelectResult", uri.getHost())) {
						scheme = url;
						iapDialog.dismiss();
						return true;
					} else if (TextUtils.equals("gcp", uri.getScheme()) && TextUtils.equals("purchaseRequest", uri.getHost())) {
						LebiOnWXPay.purchaseLebiOnWechat(activity, uri, new LebiOnWXPay.OnWXPayListener() {
							@Override
							public void onPurchaseSuccess(JSONObject requestObject) {
								sendResults(requestObject);
							}

							@Override
							public void onPurchaseFail(JSONObject requestObject) {
								sendResults(requestObject);
							}

							@Override
							public void onPurchaseCancel(JSONObject requestObject) {
								sendResults(requestObject);
							}

							void sendResults(JSONObject requestObject) {
								try {
									// Builds a form body such as
									// wid=A&orderid=B&isSvc=C&errCode=D. appId, orderId and isSvc
									// must be present or getString throws and nothing is posted; a
									// missing errCode becomes an empty string.
									String postData = "wid=" + requestObject.getString("appId");

									postData += "&orderid=" + requestObject.getString("orderId");
									postData += "&isSvc=" + requestObject.getString("isSvc");
									postData += "&errCode=" + requestObject.optString("errCode");

									Uri uri = Uri.parse(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAP_LEBI_WEB));
									String uriSchemeAndHost = uri.getScheme() + "://" + uri.getHost();
									String url = uriSchemeAndHost + "/cn/cash/wechatpay/callBack.jsp";

									try {
										view.postUrl(url, postData.getBytes("UTF-8"));
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
						return true;
					}
				}
			} catch (Exception e) {

				Logger.w("[HiveIAP] IAPWebViewDialog url scheme error: " + e.toString());
			}

			// Any other URL, or a parse failure, lets the WebView load the link itself.
			return false;
		};

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Newer API levels pass a request object; this unwraps its URL so both paths share one
			// set of rules.
			return shouldOverrideUrlLoading(view, request.getUrl().toString());
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			Logger.d("[HiveIAP] IAPWebViewDialog WebViewCallBack onPageFinished url: " + url);

			// Clearing the flag stops a pending fallback from replacing a page that did finish.
			webViewTimeoutFlag = false;

			if(webProgressDialog != null && webProgressDialog.isShowing()) {
				webProgressDialog.dismiss();
			}

			// The back button is greyed out and disabled when there is no history, and restored
			// once going back is possible. It exists only in store mode, hence the null checks.
			if(mWebView.canGoBack()) {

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

	@SuppressLint("SetJavaScriptEnabled")
	private WebViewCI createWebView() {
		WebViewCI webview = new WebViewCI(activity);

		ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		webview.setLayoutParams(params);
		// An initial scale of 0 leaves the zoom level to the WebView default.
		webview.setInitialScale(0);
		webview.setPadding(0, 0, 0, 0);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewCallBack());

		// The cache is bypassed only above JELLY_BEAN_MR2, so each payment or store page is
		// fetched fresh there.
		if (Build.VERSION_CODES.JELLY_BEAN_MR2 < Build.VERSION.SDK_INT) {
			webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		}

		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				new AlertDialog.Builder(activity).setTitle("AlertDialog").setMessage(message).setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				}).setCancelable(false).create().show();
				return true;
			};
		});

		return webview;
	}

	/**
	 * Stacks a navigation bar over the web view. Back and close share the bar's width equally
	 * through weight 1.0 each, and the web view fills the rest.
	 */
	private View createBaseView(Context context, final WebView webView, Bitmap backImg, Bitmap closeImg) {
		LinearLayout.LayoutParams layoutParams;
		LinearLayout baseLayout = new LinearLayout(context);
		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		baseLayout.setLayoutParams(layoutParams);
		baseLayout.setOrientation(LinearLayout.VERTICAL);
		baseLayout.setGravity(Gravity.TOP);

		LinearLayout naviBarLayout = new LinearLayout(context);
		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		naviBarLayout.setLayoutParams(layoutParams);
		naviBarLayout.setOrientation(LinearLayout.HORIZONTAL);        
		naviBarLayout.setGravity(Gravity.CENTER);

		mBackButton = new ImageView(context);
		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);       
		mBackButton.setLayoutParams(layoutParams);
		mBackButton.setImageBitmap(backImg);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking back with no history does nothing; onPageFinished also disables the
				// button in that case.
				if(webView.canGoBack()) {
					webView.goBack();
				}
			}
		});

		mCloseButton = new ImageView(context);
		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		mCloseButton.setLayoutParams(layoutParams);
		mCloseButton.setImageBitmap(closeImg);
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Goes through IAPDialog.dismiss, so the listener is told with the current scheme,
				// which is null unless a c2s link was followed.
				iapDialog.dismiss();
			}
		});

		naviBarLayout.addView(mBackButton);
		naviBarLayout.addView(mCloseButton);

		// 웹뷰를 베이스뷰에 올린다.
		baseLayout.addView(naviBarLayout);
		baseLayout.addView(webView);

		return baseLayout;
	}

	@SuppressWarnings("unused")
	private Bitmap adjustOpacity(Bitmap bitmap, int opacity) {
		Bitmap mutableBitmap = bitmap.isMutable()
				? bitmap
						: bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(mutableBitmap);
		int colour = (opacity & 0xFF) << 24;
		canvas.drawColor(colour, PorterDuff.Mode.DST_IN);
		return mutableBitmap;
	}

	/**
	 * Works on a mutable ARGB_8888 copy when the input is immutable, otherwise in place. Each
	 * pixel becomes pure white or black from a weighted sum of its channels. For example,
	 * (200,200,200) gives about 200, which is above 128, so white. Alpha gains 200 and is capped
	 * at 255, so 0 becomes 200 and 100 becomes 255.
	 */
	private Bitmap convertBlackNWhite(Bitmap bitmap) {
		Bitmap mutableBitmap = bitmap.isMutable()
				? bitmap
						: bitmap.copy(Bitmap.Config.ARGB_8888, true);
		int redAcc, greenAcc, blueAcc, alpha, pixelColor;

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		double redBucket = 0.2999;
		double greenBucket = 0.5870;
		double blueBucket = 0.1140;

		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				pixelColor = mutableBitmap.getPixel(x, y);

				alpha = Color.alpha(pixelColor);

				int red = Color.red(pixelColor);
				int green = Color.green(pixelColor);
				int blue = Color.blue(pixelColor);

				int startColor = (int) (red * redBucket + green * greenBucket + blue * blueBucket);

				if (startColor > 128) {
					redAcc = 255;
					greenAcc = 255;
					blueAcc = 255;
				} else {
					redAcc = 0;
					greenAcc = 0;
					blueAcc = 0;
				}

				alpha = alpha + 200;
				if (alpha > 255) alpha = 255;

				mutableBitmap.setPixel(x, y, Color.argb(alpha, redAcc, greenAcc, blueAcc));
			}
		}

		return mutableBitmap;
	}

	public interface IAPWebViewDialogListener {
		public void onWebViewFinish(String scheme);
	}
}
