/*
 * Shows a web page of terms in a full-screen dialog, with a title bar holding a logo and a close
 * button above a WebView. The URL must be set through setUrl before the dialog is first shown,
 * because onCreate builds the WebView and loads that URL at once. On devices whose model name
 * starts with one prefix, the WebView fills the dialog; on all others the dialog is sized to the
 * screen minus a density-scaled margin. A WebViewClient logs each load event and error and shows a
 * progress spinner while pages load. The destroyed flag, shared with that client, keeps the
 * spinner from reappearing once the dialog has been closed.
 */
package com.galvivo.auth;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galvivo.Auth;
import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.base.Android;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.ui.Resource;

import java.io.IOException;
import java.util.Locale;

/**
 * The WebView enables JavaScript, so the lint warning for setJavaScriptEnabled is suppressed.
 */
@SuppressLint("SetJavaScriptEnabled") 
public class TermsDialog extends Dialog
{
	/**
	 * Margins in dp, width then height, subtracted from the screen size in onCreate; both
	 * orientations currently use the same values.
	 */
	static final float [] DIMENSIONS_DIFF_LANDSCAPE = {50, 50};
	static final float [] DIMENSIONS_DIFF_PORTRAIT = {50, 50};
	
	private String url;
	private LinearLayout mainLayout;
	private WebView webView; 
    private ProgressDialog mSpinner;
    private float scale;
    /**
     * Set once the dialog is closed and read by the WebViewClient before it shows the spinner;
     * volatile makes the write visible to any thread that reads it.
     */
    private volatile boolean destroyed = false;
    
	public TermsDialog(Context context) 
	{
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Fullscreen hides the status bar, so the size measured below can be used as the dialog's
		// content size.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		
		scale = this.getContext().getResources().getDisplayMetrics().density;
		
		final float[] dimensions = (this.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                ? DIMENSIONS_DIFF_LANDSCAPE : DIMENSIONS_DIFF_PORTRAIT;

        mSpinner = new ProgressDialog(getContext());
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage("Loading...");
        // Returns true for every key, so the spinner consumes all keys; a released back key closes
        // the whole dialog, not just the spinner.
        mSpinner.setOnKeyListener(new OnKeyListener()
        {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
			{
				if((event.getAction()==KeyEvent.ACTION_UP) && (keyCode==KeyEvent.KEYCODE_BACK))
				{
					destroy();
				}
				
				return true;
			}
        });
        
        mSpinner.setCanceledOnTouchOutside(false);
        
		mainLayout = new LinearLayout(this.getContext());
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setBackgroundColor(Color.WHITE);
		
		// Title Bar	
		createTitle();
		
		this.setCanceledOnTouchOutside(false);
		
		String modelName = Build.MODEL.trim();
		
		boolean isKindle = false;
		
		// Body
		if(modelName.startsWith("Kindle Fire"))
		{
			isKindle = true;
		}
		
		if(isKindle == true)
        {
            createWebViewForKindle();
            
            this.setContentView(mainLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        else
        {
            createWebView();
            
            Point screenSize = new Point();

            try
            {
            	display.getSize(screenSize);
            }
            catch(NoSuchMethodError exception)
            {
            	// Fallback for platform versions whose Display has no getSize method; the
            	// deprecated getters return the same dimensions.
            	screenSize.x = display.getWidth();
            	screenSize.y = display.getHeight();
            }

            // Each margin is converted from dp to pixels with rounding, e.g. density 2.0 gives 50
            // × 2.0 + 0.5 = 100.5, truncated to 100, so a 1080 × 1920 screen yields a 980 × 1820
            // dialog.
            this.setContentView(mainLayout , new LinearLayout.LayoutParams(screenSize.x - (int)(dimensions[0] * scale + 0.5f) , screenSize.y - (int)(dimensions[1] * scale + 0.5f)));
        }
	} //onCreate

	public void setUrl(String url)
	{
		this.url = url;
	}
    
	/**
	 * Can run more than once, for example from onBackPressed after the base class has already
	 * dismissed the dialog; the spinner is hidden first so it does not stay on screen over the
	 * closed dialog.
	 */
	void destroy()
	{
		destroyed = true;

		if (mSpinner != null && mSpinner.isShowing()) {
			mSpinner.hide();
		}
		this.dismiss();
	}
	
	private Bitmap loadBitmap(String filePath)
	{
		Bitmap bitmap = null;
		
		try 
		{
			bitmap = BitmapFactory.decodeStream(getContext().getAssets().open(filePath));
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			bitmap = null;
		}
		
		return bitmap;
	}
	
	@SuppressWarnings("deprecation")
	private void createTitle()
	{
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		RelativeLayout titlebar = new RelativeLayout(this.getContext());
		
		ImageView imgView = new ImageView(this.getContext());
		// The logo drawable is chosen at runtime by appending the configured company name,
		// lower-cased with Locale.US so the result does not depend on the device locale.
		imgView.setImageResource(Resource.INSTANCE.getDrawableId(this.getContext(), "hive_auth_terms_logo_" + ConfigurationImpl.INSTANCE.getCompany().toLowerCase(Locale.US)));
		imgView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		ImageView imgButton = new ImageView(this.getContext());
		imgButton.setImageResource(Resource.INSTANCE.getDrawableId(this.getContext(), "hive_auth_terms_close_button"));
		imgButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		imgButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				TermsDialog.this.destroy();
			}
		});
		
		// Image 추가
		RelativeLayout.LayoutParams logo_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		logo_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		logo_params.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		RelativeLayout.LayoutParams close_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		close_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		close_params.addRule(RelativeLayout.CENTER_VERTICAL);
		
		titlebar.addView(imgView, logo_params);
		titlebar.addView(imgButton, close_params);
		titlebar.setBackgroundColor(Color.rgb(167, 169, 171));
		
		// Adds the title bar as the first child of mainLayout, so it sits above the web view added
		// afterwards.
		mainLayout.addView(titlebar);
	}
	
	/**
	 * 아마존 킨들 지원하기 위한 웹뷰 UI 구성 코드로 전용으로 하는 것 제외하고는 기존 방식과 동일
	 */
	private void createWebViewForKindle()
	{
		// Differs from createWebView only in sizing: the wrapper and WebView wrap their content
		// height, and the dialog itself is sized MATCH_PARENT in onCreate.
		LinearLayout webviewWrapper = new LinearLayout(this.getContext());
		LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		webviewWrapper.setLayoutParams(linearLayoutParams);
		
		webView = new WebView(this.getContext());
		webView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		webView.setWebViewClient(new UserAgreeWebViewClient());
		
		WebSettings mWebSettings = webView.getSettings();
		mWebSettings.setJavaScriptEnabled(true);

		// Loads whatever url held when onCreate ran; a null url here means setUrl was not called
		// before the dialog was shown.
		webView.loadUrl(url);
        
		webviewWrapper.addView(webView);
		mainLayout.addView(webviewWrapper, linearLayoutParams);
	}
	
	/**
	 * 기존의 웹뷰 UI 구성 코드
	 */
	private void createWebView()
	{
		LinearLayout webviewWrapper = new LinearLayout(this.getContext());
		// Both wrapper and WebView fill the parent, and the parent's size is fixed by the explicit
		// width and height given to setContentView in onCreate.
		LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		webviewWrapper.setLayoutParams(linearLayoutParams);
		
		webView = new WebView(this.getContext());
		webView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		webView.setWebViewClient(new UserAgreeWebViewClient());

		WebSettings mWebSettings = webView.getSettings();
		mWebSettings.setJavaScriptEnabled(true);
		
		webView.loadUrl(url);
        
		webviewWrapper.addView(webView);
		mainLayout.addView(webviewWrapper);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// The base class already cancels the dialog; destroy then sets the flag and hides the
		// spinner.
		this.destroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Returning true reports every key as handled whatever the base class did with it; onKeyUp
		// does the same.
		super.onKeyDown(keyCode, event);
		
		return true;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		super.onKeyUp(keyCode, event);
		
		return true;
	}
	
	private class UserAgreeWebViewClient extends WebViewClient
	{
		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			LoggerImpl.INSTANCE.d(Auth.TAG, "[UserAgreeDialog][UserAgreeWebViewClient][(Deprecated)shouldOverrideUrlLoading]" + url);
			// Returning false lets the WebView load the link itself inside this dialog instead of
			// handing it to another app.
			return false;
		}
		
		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			// The request-based overload delegates to the string overload, so logging and the
			// decision stay in one place on all API levels.
			return ((this.shouldOverrideUrlLoading(view, request.getUrl().toString())));
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			LoggerImpl.INSTANCE.d(Auth.TAG, "[UserAgreeDialog][UserAgreeWebViewClient][(Deprecated)ReceivedError] url : " + failingUrl);
			LoggerImpl.INSTANCE.d(Auth.TAG, "[UserAgreeDialog][UserAgreeWebViewClient][(Deprecated)ReceivedError] errorCode : " + errorCode);
			LoggerImpl.INSTANCE.d(Auth.TAG, "[UserAgreeDialog][UserAgreeWebViewClient][(Deprecated)ReceivedError] description : " + description);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		
		@TargetApi(23)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			LoggerImpl.INSTANCE.d(Auth.TAG, "[UserAgreeDialog][UserAgreeWebViewClient][ReceivedError] url : " + request.getUrl());
			LoggerImpl.INSTANCE.d(Auth.TAG, "[UserAgreeDialog][UserAgreeWebViewClient][ReceivedError] errorCode : " + error.getErrorCode());
			LoggerImpl.INSTANCE.d(Auth.TAG, "[UserAgreeDialog][UserAgreeWebViewClient][ReceivedError] description : " + error.getDescription());
			super.onReceivedError(view, request, error);
		}

		@TargetApi(23)
		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
		{
			LoggerImpl.INSTANCE.d(Auth.TAG, "[UserAgreeDialog][UserAgreeWebViewClient][onReceivedHttpError] url : " + request.getUrl());
			LoggerImpl.INSTANCE.d(Auth.TAG, "[UserAgreeDialog][UserAgreeWebViewClient][onReceivedHttpError] statusCode : " + errorResponse.getStatusCode());
			super.onReceivedHttpError(view, request, errorResponse);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
		{
			LoggerImpl.INSTANCE.d(Auth.TAG, "[UserAgreeDialog][UserAgreeWebViewClient][onReceivedSslError] url : " + error.getUrl());
			LoggerImpl.INSTANCE.d(Auth.TAG, "[UserAgreeDialog][UserAgreeWebViewClient][onReceivedSslError] statusCode : " + error.getPrimaryError());

			// SSL_INVALID 이면서 Chrome WebView 53, 54 버전인 경우에도 진행하지 않음
			if(error.getPrimaryError() == SslError.SSL_INVALID) {

				int chromeWebviewVersion = 0;
				String userAgentString = view.getSettings().getUserAgentString();
				// Takes the first space-separated user-agent field containing the Chrome token and
				// reads its major version, e.g. "Chrome/54.0.2840.85" splits to "54.0.2840.85" and
				// then to 54; if no field matches, the version stays 0.
				for (String field : userAgentString.split(" ")) {
					if (!field.contains("Chrome"))
						continue;
					String[] version = field.split("/");
					if (!TextUtils.isEmpty(version[1])) {
						String[] number = version[1].split("\\.");
						chromeWebviewVersion = Integer.parseInt(number[0]);
					}
					break;
				}

				//이슈조건에 해당해도 로딩 금지
				if (chromeWebviewVersion == 54 || chromeWebviewVersion == 53) {
					// Cancelling refuses the load and returns early, so the default handling below
					// is never reached for these versions.
					handler.cancel();
					return;
				}
			}

			// Any case not cancelled above goes to the default WebViewClient handling.
			super.onReceivedSslError(view, handler, error);
		}
		
		@Override  
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			LoggerImpl.INSTANCE.d(Auth.TAG, "[UserAgreeDialog][UserAgreeWebViewClient][onPageStarted]" + url);
			super.onPageStarted(view, url, favicon);

			// The destroyed check stops a page that starts after the dialog closed from showing
			// the spinner again; a spinner that is already showing is left alone.
			if(mSpinner.isShowing() == false && destroyed == false)
			{
				// Showing is posted through the Android helper's runOnMainThread, so the call runs
				// on the main thread whatever thread this callback arrives on.
				Android.runOnMainThread(new Runnable()
				{
					@Override
					public void run()
					{
						mSpinner.show();
					}
				});
			}
		}
		
		@Override  
		public void onPageFinished(WebView view, String url) 
		{
			super.onPageFinished(view, url);
			LoggerImpl.INSTANCE.d(Auth.TAG, "[UserAgreeDialog][UserAgreeWebViewClient][onPageFinished]" + url);

			if (mSpinner != null && mSpinner.isShowing()) {
				mSpinner.dismiss();
			}

			// Clears the WebView cache, including files on disk, after every finished page.
			view.clearCache(true);
		}
	
		@Override
		public void onLoadResource(WebView view, String url)
		{
			LoggerImpl.INSTANCE.d(Auth.TAG, "[UserAgreeDialog][onLoadResource]" + url);
			super.onLoadResource(view, url);
		}
	}
	
	enum WebViewType {
		Kindle, Other;
	}
}
