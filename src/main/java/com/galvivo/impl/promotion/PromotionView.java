/*
 * Hosts a promotion page in a WebView inside a FrameLayout and turns special links the page opens
 * into actions on the surrounding promotion flow. Subclasses build their layout in onCreateView,
 * called from the constructor, supply the WebView through onCreateWebView and size the root view.
 * showWebView wires the clients and a JavaScript bridge and stores the URL, and show then performs
 * one load per request cycle. The WebViewClient routes interwork and hivepromotion links to the
 * PromotionViewRequirementListener, PromotionImpl or an activity, drives the progress bars and the
 * timeout, and replaces failed loads with a bundled error page. The timeout runnable, the JS retry
 * bridge and the page callbacks share isRequest, startTime, finishTime and targetTimeout, and
 * their work is posted through myHandler.
 */
package com.galvivo.impl.promotion;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.galvivo.Configuration;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.PromotionImpl;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class PromotionView extends FrameLayout {
	Context mContext = null;
	boolean isLandscape = false;
	/**
	 * Passed to every listener callback as the view to act on, and its concrete type selects the
	 * reload strategy; it stays null here, so callbacks receive null until a subclass assigns it.
	 */
	PromotionView mRoot = null;
	PromotionNetwork.ResponseInit.WebviewInfo mWebviewInfo = null;
	private WebView mWebView = null;
	PromotionViewRequirementListener mRequirementListener = null;

	String mUrl = null;
	String mPostdata = null;
	/**
	 * Guards show so that only one load is issued per cycle; show and reload's back navigation set
	 * it, and reload clears it before a fresh load.
	 */
	boolean isRequest = false;
	boolean isLoading = false;

	/**
	 * startTime and finishTime are System.nanoTime stamps taken in onPageStarted and
	 * onPageFinished; a finishTime of 0 means no page has finished since the last reset, which
	 * updateTimeout checks before arming the timeout.
	 */
	long startTime = 0;
	long finishTime = 0;
	long lastUpdateTime = 0;
	/**
	 * Used as the postDelayed delay in milliseconds; zero or a negative value disables the
	 * timeout.
	 */
	long targetTimeout = 0;

	protected  ProgressBar promotion_view_spinner = null;
	protected  ProgressBar promotion_view_full_loadingbar = null;
	protected  ProgressBar promotion_customview_loading_progress = null;
	protected PromotionWebviewHistoryListener mWebviewHistoryListener = null;
	/**
	 * Bound to the looper of the constructing thread; bridge calls from page script run on another
	 * thread, so retry posts reload here instead of touching the WebView directly.
	 */
	Handler myHandler = new Handler(Looper.myLooper());
	public enum FillType {
		FULLSCREEN("fullscreen"),
		BANNER ("banner");

		String mValue = null;

		FillType(String value) {
			mValue = value;
		}

		public String getValue() {
			return mValue;
		}
	}

	public interface PromotionWebviewHistoryListener {
		void checkHistoryAndUpdateButtons();
	}

	/**
	 * Callbacks through which the view asks its owner to close it or all views, load the next view
	 * or open a new fullscreen, and through which it reports video playback.
	 */
	public interface PromotionViewRequirementListener {
		void shouldViewClosed(PromotionView view);
		void shouldAllViewClosed();
		void shouldViewLoadNext(PromotionView view);
		void needToShowNewFullScreen(PromotionView view, String promotion_extend);
		void onPlaybackStart(ResultAPI resultAPI);
		void onPlaybackFinish(ResultAPI resultAPI);
	}

	/**
	 * showAlways is dereferenced, so it must not be null. Subclass field initializers have not yet
	 * run when onCreateView is called from here.
	 */
	public PromotionView(Context context, PromotionNetwork.ResponseInit.WebviewInfo info, String showAlways, PromotionViewRequirementListener listener) {
		super(context);
		mContext = context;
		mWebviewInfo = info;
		mRequirementListener = listener;

		JSONObject promotion = new JSONObject();

		try {
			promotion.put("content_key", info.content_key);
			promotion.put("pid", info.pid);
			promotion.put("type_webview", info.type_webview);
			// Any value other than "on" or "off" is normalised, so "yes" becomes "off".
			promotion.put("forced",(showAlways.equals("on")||showAlways.equals("off")) ? showAlways : "off");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		onCreateView(info.url, promotion);
	}

	/**
	 * Test constructor: mWebviewInfo stays null and onCreateView receives a null promotion object.
	 */
	public PromotionView(Context context, String test_url, PromotionViewRequirementListener listener) {
		super(context);
		mContext = context;
		mRequirementListener = listener;

		onCreateView(test_url, null);
	}

	abstract void onCreateView(String url, JSONObject promotion);

	abstract Point getRootViewSize();
	abstract Point getNewRootViewSize(Point rootSize);
	abstract void applyNewRootViewSize(Point newSize);

	public WebView getWebView() {
		return (null == mWebView) ? null : mWebView;
	}

	/**
	 * Runs the subclass hooks in order: measure the current size, derive a new size from it, apply
	 * the result.
	 */
	public void resizeRootView() {
		Point rootSize = getRootViewSize();
		Point newRootSize = getNewRootViewSize(rootSize);

		applyNewRootViewSize(newRootSize);
	}

	/**
	 * Must run before show, reload or showErrorPage, because they dereference mWebView.
	 * onCreateWebView gets the current WebView (null on the first call), and the clients,
	 * JavaScript and the "Android" bridge are installed on whatever it returns.
	 */
	protected void showWebView(FillType fill_type, String url, String post_data) {
		mWebView = onCreateWebView(mWebView);
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.setWebChromeClient(mWebChromeClient);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDefaultTextEncodingName("UTF-8");

		// Exposes Android.retry() and Android.retry(json) to page script; the json argument is
		// only logged, and both overloads run reload on myHandler.
		mWebView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void retry() {
				Log.d("JS", "retry no params");

				myHandler.post(new Runnable() {
					@Override
					public void run() {
						reload();
					}
				});
			}

			@JavascriptInterface
			public void retry(final String json) {
				Log.d("JS", "retry with params: " + json);
				myHandler.post(new Runnable() {
					@Override
					public void run() {
						reload();
					}
				});
			}

		},"Android");

		// mPostdata is assigned only when post_data is non-null, so a null here leaves any earlier
		// value in place for show.
		if (null == post_data) {
			mUrl = url;
		} else {
			mUrl = url;
			mPostdata = post_data;
		}
	}

	/**
	 * Receives the existing WebView or null; the result is configured immediately, so it must not
	 * be null.
	 */
	abstract WebView onCreateWebView(WebView webview);

	/**
	 * For the three listed root types, a retry steps back one history entry when possible, marks
	 * the request active and re-arms the timeout; otherwise it issues a fresh show. Other root
	 * types always clear isRequest and finishTime and load again through show.
	 */
	@MainThread
	private void reload() {
		if (mRoot  instanceof PromotionCustomViewBanner ||
				mRoot  instanceof PromotionCustomViewFullscreen ||
				mRoot  instanceof PromotionViewFullscreen ) {

			if (mWebView.canGoBack()) {
				mWebView.goBackOrForward(-1);
				isRequest = true;
				finishTime = 0;
				// finishTime was zeroed just above, so updateTimeout posts timeoutEvent whenever
				// targetTimeout is positive.
				updateTimeout(targetTimeout);
			} else {
				isRequest = false;
				show(targetTimeout);
			}

		} else {
			isRequest = false;
			finishTime = 0;
			show(targetTimeout);
		}
	}

	@MainThread
	public void show(long defaultTimeout) {
		if(isRequest == false ) {
			if (mPostdata == null) {
				mWebView.loadUrl(mUrl);
			} else {
				mWebView.postUrl(mUrl, mPostdata.getBytes());
			}
			isRequest = true;
		}
	}

	protected void showWebView(FillType fill_type, String url) {
		showWebView(fill_type, url, null);
	}

	WebViewClient mWebViewClient = new WebViewClient(){
		
		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.w(Promotion.TAG, "[shouldOverrideUrlLoading] url : " + url);

			Uri uri = Uri.parse(url);
			String schema = uri.getScheme();
			String host = uri.getHost();
			String path = uri.getPath();
			String query = uri.getQuery();

			Logger.w(Promotion.TAG, "[shouldOverrideUrlLoading] query : " + query);
			Logger.w(Promotion.TAG, "[shouldOverrideUrlLoading] path : " + path);

			// Interwork links first close this view (PROMOTION) or all views (IAP), then pass the
			// full URL to PromotionImpl after a 500 ms delay on myHandler.
			if (schema.equals("interwork") || schema.equals("httpsrwork") || schema.equals("intent")) {
				PromotionImpl.InterworkApi api = PromotionImpl.InterworkApi.getInterworkApi(path);

				if (api != null) {
					switch (api.getInterworkTarget()) {
						case PROMOTION:
							mRequirementListener.shouldViewClosed(mRoot);
							break;
						case IAP:
							mRequirementListener.shouldAllViewClosed();
							break;
					}
				}

				myHandler.postDelayed( new Runnable() {
					@Override
					public void run() {
						PromotionImpl.getInstance().processURI(url); // interwork scheme은 url을 전달한다.
					}
				},500);

				return true;
			}
			else if (schema.equals("hivepromotion")) {
				String[] queries = null;

				if (query != null) {
					queries = query.split("\\|"); // The divider is "|".
				}

				switch (host) {
					case "close":
						mRequirementListener.shouldViewClosed(mRoot);
						return true;

					case "showOfferwall":
						mRequirementListener.shouldViewClosed(mRoot);
						PromotionImpl.getInstance().showOfferwall(new Promotion.PromotionViewListener() {
							@Override
							public void onPromotionView(ResultAPI result, Promotion.PromotionViewResultType type) {
							}
						});
						return true;

					case "offauto":
						// The second argument must parse as an int pid; if parsing throws, false
						// is returned and the WebView loads the URL. With fewer arguments the
						// whole query is treated as a fullscreen extension.
						if (queries != null && queries.length >= 2) {
							Logger.i(Promotion.TAG, "shouldOverrideUrlLoading : host is [offauto]. query is " + queries[0] + " & " + queries[1]);
							try {
								int pid = Integer.valueOf(queries[1]);
								PromotionDialog.memorizeOffAutoParams(queries[0], pid);
								mRequirementListener.shouldViewClosed(mRoot);
							} catch (Exception e) {
								e.printStackTrace();
								return false;
							}
						}
						else {
							mRequirementListener.needToShowNewFullScreen(mRoot, query);
						}					

						return true;
					case "fullscreen":
						mRequirementListener.needToShowNewFullScreen(mRoot, query);
						return true;
					case "gobrowser":
						// With fewer than two arguments nothing opens, but the navigation is still
						// consumed.
						if(queries != null && queries.length >= 2) {
							// queries[0] : 1 if you want to close PromotionView after transition to the web-browser, 0 not close promotionView
							// queries[1] : url to be opened at the browser
							Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(queries[1]));
							mContext.startActivity(browse);
							if(queries[0].equals("1")) {
								mRequirementListener.shouldViewClosed(mRoot);
							}
						}
						return true;
					case "videoplay":
						// queries: pid | showAfter | hideAfter | video url
						if(queries !=null && queries.length>=4) {
							String pid = queries[0];
							String showAfter = queries[1];
							String hideAfter = queries[2];
							String url_ = queries[3];
							String videoId = null;
							Uri o_url = Uri.parse(url_);
							String schemeURL = o_url.getScheme();
							String host_url = o_url.getHost();
							String path_url = o_url.getPath();
							String keyVal = null;
							String developerId = new String(Base64.decode("QUl6YVN5Q1BxVjBvdGlkYXoyNHEwNEcwMlpyZmh6ZHNDTzFWZW00\n".getBytes(), Base64.DEFAULT));

							if ("https".equals(schemeURL)) {
								if ("youtube.com".equals(host_url) || "www.youtube.com".equals(host_url)) {
									if ("/watch".equals(path_url)) {
										Set<String> qp = o_url.getQueryParameterNames();
										Iterator<String> it = qp.iterator();

										while (it.hasNext()) {
											String i = it.next();
											if ("v".equals(i)) {
												keyVal=i;
												videoId = o_url.getQueryParameter(keyVal);
												break;
											}
										}
									}
								} else if ("youtu.be".equals(host_url)) {
									if (path_url.startsWith("/")) {
										videoId = path_url.substring(1);
									} else {
										videoId = path_url;
									}
								}
							}

							// Launched from Configuration.getContext rather than mContext;
							// playback start is reported only when that context is an Activity,
							// whose result comes back under YOUTUBE_VIDEO_PLAY_REQUEST.
							Context context = Configuration.getContext();
							Intent intent = new Intent(context, PromotionVideoActivity.class);
							intent.putExtra("videoId", videoId);
							intent.putExtra("showAfter", showAfter);
							intent.putExtra("hideAfter", hideAfter);
							intent.putExtra("developerId", developerId);
							intent.putExtra("pid", pid);

							int uiFlags = getSystemUiVisibility();
							intent.putExtra("uiFlags", uiFlags);

							if (context instanceof Activity) {
								((Activity) context).startActivityForResult(intent, PromotionImpl.YOUTUBE_VIDEO_PLAY_REQUEST);
								mRequirementListener.onPlaybackStart(new ResultAPI(ResultAPI.Code.PromotionStartPlayback, null));
							}

							// Loads the properties if they are not loaded yet, then stores the pid
							// and the start time in epoch milliseconds and writes them back.
							if (!Property.getInstance().isLoaded()) {
								Property.getInstance().loadProperties(Configuration.getContext());
							}

							Property.getInstance().setValue("promotion.video_promotion_pid", pid);
							Property.getInstance().setValue("promotion.video_promotion_start_at", String.valueOf(System.currentTimeMillis()));
							Property.getInstance().writeProperties(Configuration.getContext());

							return true;
						}
				}
			}

			// Unknown schemes, unknown hivepromotion hosts and videoplay links with fewer than
			// four arguments all end here, so the WebView loads the URL itself.
			return false;
		}

		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
			Map<String, String> headers = request.getRequestHeaders();
			if (headers != null) {
				Logger.d(Promotion.TAG, "request.getRequestHeaders() : " + headers.toString());
			}

			Logger.d(Promotion.TAG, "request.getUrl() : " + request.getUrl().toString());
			Logger.d(Promotion.TAG, "request.getMethod() : " + request.getMethod());
			Logger.d(Promotion.TAG, "request : " + request.toString());


			return shouldOverrideUrlLoading(view, request.getUrl().toString());
		}

		// Brings the loading bars above the WebView and stamps startTime, which timeoutEvent
		// measures from.
		@Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Logger.i(Promotion.TAG, "onPageStarted : loading url is " + url);

			if(promotion_view_spinner != null) {
				promotion_view_spinner.bringToFront();
				promotion_view_spinner.setVisibility(View.VISIBLE);
			}

			if(promotion_view_full_loadingbar != null) {
				promotion_view_full_loadingbar.bringToFront();
				promotion_view_full_loadingbar.setVisibility(View.VISIBLE);
			}

			startTime = System.nanoTime();
		}

		// Also runs for the error page loaded by showErrorPage, so the timeout is cancelled, the
		// history buttons are refreshed and shouldViewLoadNext fires after errors too.
		@Override public void onPageFinished(WebView webview, String url) {
			finishTime = System.nanoTime();
			long elapsedTime = finishTime - startTime;

			Logger.i(Promotion.TAG, "onPageFinished : loaded url is " + url + " recordTime : " + elapsedTime);
			removeTimeout();

			if (promotion_view_spinner != null) {
				promotion_view_spinner.setVisibility(View.GONE);
			}

			if (promotion_view_full_loadingbar != null) {
				promotion_view_full_loadingbar.setVisibility(View.GONE);
			}

			if (mWebviewHistoryListener != null) {
				mWebviewHistoryListener.checkHistoryAndUpdateButtons();
			}

			mRequirementListener.shouldViewLoadNext(mRoot);
		}

		@Override public void onLoadResource(WebView webview, String url) {
			Logger.d(Promotion.TAG, "onLoadResource : loaded url is " + url);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
			Logger.w(Promotion.TAG, "onReceivedError : code(" + errorCode + "):" + description + "\n fail url is " + failingUrl);
			removeTimeout();
			showErrorPage();
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error){
			Logger.w(Promotion.TAG, "onReceivedSslError : " + error);

			// The default implementation cancels the load, so certificate errors are logged and
			// not bypassed.
			super.onReceivedSslError(view, handler, error);
		}
	};
	
	WebChromeClient mWebChromeClient = new WebChromeClient(){
		@Override
		public void onProgressChanged(WebView webview, int progresscnt) {
			Logger.d("LoadingProgress = " + progresscnt);

			// isLoading is true for progress 1 to 99 and false at 100; a report of 0 leaves it
			// unchanged.
			if(progresscnt == 100) {
				isLoading = false;
			} else if(progresscnt > 0) {
				isLoading = true;
			}
			
			if(promotion_view_spinner != null) {
				promotion_view_spinner.setProgress(progresscnt);
			}
			
			if(promotion_view_full_loadingbar != null) {
				promotion_view_full_loadingbar.setProgress(progresscnt);
			}

			if (promotion_customview_loading_progress!=null) {
				promotion_customview_loading_progress.setProgress(progresscnt);
				// INVISIBLE hides the custom bar but keeps its layout space.
				if (progresscnt >= 100) {
					promotion_customview_loading_progress.setVisibility(View.INVISIBLE);
				} else {
					promotion_customview_loading_progress.setVisibility(View.VISIBLE);
				}
			}
			lastUpdateTime = System.nanoTime();
		}
	};

	/**
	 * Stores the new delay, cancels any queued timeoutEvent, and posts it again only if the delay
	 * is positive and no page has finished since finishTime was zeroed. For example, 5000 with
	 * finishTime 0 fires after 5 s unless onPageFinished or onReceivedError removes it first.
	 */
	private void updateTimeout(long timeout) {
		targetTimeout = timeout;

		// remove pending event
		myHandler.removeCallbacks(timeoutEvent);

		// add current event
		if (0 < targetTimeout && 0 == finishTime) {
			myHandler.postDelayed(timeoutEvent, targetTimeout);
		}
	}

	private void removeTimeout() {
		myHandler.removeCallbacks(timeoutEvent);
	}

	Runnable timeoutEvent = new Runnable() {
		@Override
		public void run() {
			// elapsedTime is in nanoseconds since the last onPageStarted and only decides whether
			// a debug line is logged; the error page is always shown.
			long currentTime = System.nanoTime();
			long elapsedTime = currentTime - startTime;

			if (elapsedTime < targetTimeout) {
				Logger.d(Promotion.TAG, "TimeoutEvent in = " + elapsedTime + "/ " + targetTimeout);
			}

			// display offline page.
			showErrorPage();
		}
	};

	@MainThread
	public void showErrorPage() {
		mWebView.stopLoading();

		String lang_str = ConfigurationImpl.getInstance().getHiveLanguage();
		mWebView.loadUrl("file:///android_res/raw/hive_error_embed.html?lang=" + lang_str);
	}

	@Override
	public int getSystemUiVisibility() {
		if (mContext instanceof Activity) {
			Window window = ((Activity) mContext).getWindow();
			View decorView = window.getDecorView();
			return decorView.getSystemUiVisibility();
		}
		return 0;
	}

	/**
	 * Returns the negative step for goBackOrForward that reaches the nearest earlier entry that is
	 * not the error page, or 0. Starting at -1, each error entry directly behind the current one
	 * adds a step; history [A, error, error, current] yields -3, which lands on A. If every
	 * earlier entry is an error page, the step overshoots, canGoBackOrForward fails and 0 is
	 * returned.
	 */
	protected int getBackUrlIndex(){

		int index = -1;
		WebBackForwardList historyList = mWebView.copyBackForwardList();

		if (historyList!=null) {
			for (int i=historyList.getCurrentIndex()-1; i>=0; i--) {
				WebHistoryItem item = historyList.getItemAtIndex(i);
				String back = item.getUrl();

				if (!back.contains("hive_error_embed.html")) {
					break;
				} else {
					index--;
				}
			}

			if (!mWebView.canGoBackOrForward(index)) {
				return 0;
			} else {
				return index;
			}
		}
		return 0;
	}

	/**
	 * Mirror of getBackUrlIndex going forward: history [current, error, B] yields 2, and 0 is
	 * returned when no non-error entry follows.
	 */
	protected int getForwardUrlIndex(){
		int index = 1;
		WebBackForwardList historyList = mWebView.copyBackForwardList();

		if (historyList!=null) {
			for (int i=historyList.getCurrentIndex()+1; i<historyList.getSize(); i++) {
				WebHistoryItem item = historyList.getItemAtIndex(i);
				String back = item.getUrl();

				if (!back.contains("hive_error_embed.html")) {
					break;
				} else {
					index++;
				}
			}

			if (!mWebView.canGoBackOrForward(index)) {
				return 0;
			} else {
				return index;
			}
		}
		return 0;
	}
}
