package com.galvivo.auth;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.galvivo.Auth;
import com.galvivo.HiveActivity;
import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.permission.CheckPermission;
import com.galvivo.permission.CheckPermissionLayoutV2;
import com.galvivo.ui.Resource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The Auth v1 agreement screen (a web page with a local fallback) and, started with
 * CheckPermission.CHECK_PERMISSION_ACTION, the permission rationale screen before the permission
 * request. Closing the agreement screen without leaving the game goes on with Auth initialize.
 */
public class UserAgreeDialog extends Activity {

	/**
	 * Null selects agreement mode and CHECK_PERMISSION_ACTION selects permission mode; onStart,
	 * onKeyDown, createWebView, onDestroy and onConfigurationChanged all branch on it.
	 */
	private String			ACTION_STATE			= null;

	/**
	 * Taken from the intent, -1 when absent; this value is written to auth.agreement_version only
	 * when the page reports agreement through the c2s link.
	 */
	private int				agreement_version		= -1;
	/**
	 * Main agreement page; when empty, agreement_ex_url is loaded in its place, and when both are
	 * empty the bundled raw file or the stored version decides the outcome.
	 */
	private String			url						= null;
	/**
	 * Second page, loaded after the main page reports agreement; when empty, agreement alone
	 * closes the screen.
	 */
	private String			agreement_ex_url		= null;

	/**
	 * A single LayoutParams instance handed to both scroll views and the WebView.
	 */
	private final LinearLayout.LayoutParams	FILL_PARAMS		= new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT );
	private int				bodyBackgroundColor 	= Color.rgb( 232, 232, 232 );
	private int				innerTextboxBackgroundColor = Color.rgb( 216, 216, 216 );
	/**
	 * Read by onDestroy: true finishes the task of the recent HiveActivity, false lets the game
	 * continue. It starts true, so any close path that does not clear it leaves the game.
	 */
	boolean					destroyParentActivity	= true;

	private float			DP;
	/**
	 * Horizontal scale built from the true physical dpi (xdpi/160) and then reduced by the
	 * diagonal bucket in onCreate; the xDP(int) helper applies it.
	 */
	private float			xDP;
	private float			yDP;
	/**
	 * Text scale: the density capped at 1.5, or a fixed 1.7 on screens under 500 px in both
	 * directions, then multiplied by a factor that depends on the diagonal.
	 */
	private float			fontDP;

	/**
	 * Pixel size of the default display, used for the diagonal and handed to the animation.
	 */
	private int				displayWidth;
	private int				displayHeight;

	private ScrollView		verticalScrollView		= null;
	private HorizontalScrollView horizontalScrollView = null;
	
	private ViewGroup		mainLayout;
	private ViewGroup		bodyLayout;

	private UserAgreeAnimation userAgreeAnimation 	= null;
	/**
	 * Created only in agreement mode; every post from the WebView callbacks and the retry dialog
	 * checks it for null first, so nothing is posted in permission mode.
	 */
	private Handler			mHandler				= null;
	/**
	 * Clears backKeyFlag when its message 0 arrives, two seconds after the first back press.
	 */
	private Handler			mBackKeyHandler			= null;
	/**
	 * True during the two-second window in which a second back press closes the screen.
	 */
	private boolean			backKeyFlag				= false;

	// WebView의 로딩이 timeout(10초) 되었을 때를 체크하는 flag
	private boolean			webViewTimeoutFlag		= true;
	// WebView의 로딩시 에러가 발생했을 때를 체크하는 flag
	private boolean			webViewErrorFlag		= false;
	// WebViewRetryDialog (timeout or error 발생시 보여줄 dialog)
	private AlertDialog 	webViewRetryDialog 		= null;

	/**
	 * English fallbacks. setAgreementText replaces them with localized resources in agreement mode
	 * only, so permission mode keeps these texts, including the back-key toast.
	 */
	private String errorTitleText	= "Privacy Policy";
	private String errorMsgText		= "Network connection is unstable."
						+ "Please try again after checking your network status.";
	private String retryText		= "Retry";
	private String quitText			= "Quit";
	private String backKeyText		= "Back press again to exit.";
	private String loadingText		= "Loading...";
	
	/**
	 * Built by requestPermission only when some permission still needs asking; receives the back
	 * key in permission mode.
	 */
	private CheckPermissionLayoutV2 newPermissionUILayout = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set up before the mode check so the double-press back handling works in both modes.
		mBackKeyHandler = new Handler(){
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case 0:
					backKeyFlag = false;
					break;
				}
				super.handleMessage(msg);
			}
		};

		// The intent action alone picks the mode; any other or missing action shows the agreement.
		if(TextUtils.equals(getIntent().getAction(), CheckPermission.CHECK_PERMISSION_ACTION)) {
			ACTION_STATE = getIntent().getAction();
			LoggerImpl.INSTANCE.v(Auth.TAG, "[AuthUIActivity] AuthUIActivity onCreate - Action: " + ACTION_STATE);
			requestPermission();
		} else {
			// Loads the localized texts before any dialog, toast or progress message can use them.
			setAgreementText(this);
			
			// Must exist before createUI, because createWebView posts the first page load through
			// it.
			mHandler = new Handler();

			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

			displayWidth = displayMetrics.widthPixels;
			displayHeight = displayMetrics.heightPixels;

			DP = displayMetrics.density;				///< x1 for 160dpi, x2 for 320dpi ...
			float xdpi = displayMetrics.xdpi;				///< the exact physical pixels per inch on the screen in the X dimension
			float ydpi = displayMetrics.ydpi;				///< the exact physical pixels per inch on the screen in the Y dimension
			// Physical scale independent of the density bucket: 320 dpi gives 2.0.
			xDP = xdpi/160;
			yDP = ydpi/160;

			// Diagonal in inches from pixel size and true dpi; for 1080x1920 at 420 dpi in both
			// directions this is sqrt(2.571² + 4.571²) ≈ 5.25.
			float x_inch = displayWidth/xdpi;
			float y_inch = displayHeight/ydpi;
			double display = Math.sqrt( (x_inch*x_inch)+(y_inch*y_inch) );

			fontDP = DP;


			// Small screens get a fixed larger text scale; otherwise the density is capped, so a
			// density of 2.625 becomes 1.5.
			if(displayHeight<500 && displayWidth<500) {
				fontDP = 1.7f;
			} else if(fontDP > 1.5f) {
				fontDP = 1.5f;
			}

			// Larger diagonals shrink sizes less and text more. Continuing the 5.25-inch example
			// gives xDP = 420/160 × 0.70 ≈ 1.84 and fontDP = 1.5 × 1.00, so xDP(10) returns 18 px.
			if(display > 10) {
				xDP *= 0.85f;
				yDP *= 0.85f;
				fontDP *= 0.85f;
			} else if(display > 7) {
				xDP *= 0.80f;
				yDP *= 0.80f;
				fontDP *= 0.90f;
			} else if(display > 6) {
				xDP *= 0.75f;
				yDP *= 0.75f;
				fontDP *= 0.95f;
			} else if(display > 5) {
				xDP *= 0.70f;
				yDP *= 0.70f;
				fontDP *= 1.00f;
			} else if(display > 4.75) {
				xDP *= 0.65f;
				yDP *= 0.65f;
				fontDP *= 1.15f;
			} else if(display > 4.5) {
				xDP *= 0.6f;
				yDP *= 0.6f;
				fontDP *= 1.2f;
			} else if(display > 4) {
				xDP *= 0.55f;
				yDP *= 0.55f;
				fontDP *= 1.3f;
			} else {
				xDP *= 0.5f;
				yDP *= 0.5f;
				fontDP *= 1.35f;
			}

			// The agreement reads a single URL pair and a version, with ACTION_STATE null.
			ACTION_STATE = null;
			// -1 when the caller passes no version; this intent value, not anything read from the
			// page, is what gets stored on agreement.
			agreement_version = getIntent().getIntExtra("agreement_version", -1);
			url = getIntent().getStringExtra("url");
			agreement_ex_url = getIntent().getStringExtra("agreement_ex_url");

			// Color Setting
			bodyBackgroundColor = Color.rgb(232, 232, 232);
			innerTextboxBackgroundColor = Color.rgb( 216, 216, 216 );
			
			// Builds the whole tree now; the animation created later in onStart relies on
			// mainLayout already being set.
			mainLayout = createUI();
			setContentView(mainLayout);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Permission mode has no agreement tree to animate.
		if(ACTION_STATE == null) {
			// The animation is built once and reused, while openAgreementUI runs on every start,
			// including each return from the background.
			if(userAgreeAnimation == null) {
				// 이용약관 팝업창의 상단 타이틀에 대한 이미지 리소스
				int titleHeight = 70;
				// The height of the top board image is passed to the animation; if the drawable
				// lookup throws, 70 is used.
				try {
					Drawable d;
					// The overload that takes a theme is used from API 22 upwards.
					if(Build.VERSION.SDK_INT > 21) {
						d = getResources().getDrawable(Resource.INSTANCE.getDrawableId(this, "hive_auth_useragreement_00_board_top_m"), null);
					} else {
						d = getResources().getDrawable(Resource.INSTANCE.getDrawableId(this, "hive_auth_useragreement_00_board_top_m"));
					}
					titleHeight = d.getIntrinsicHeight();
				} catch(Exception e) {
					//Ignore
				}

				userAgreeAnimation = new UserAgreeAnimation( this, mainLayout,
						xDP, yDP, displayWidth, displayHeight, titleHeight );
			}
			userAgreeAnimation.openAgreementUI();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press only shows a toast and opens a two-second window, and a second
		// press inside it closes the screen. Presses at 0 s and 1.5 s close it; presses at 0 s and
		// 2.5 s just show the toast twice.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(backKeyFlag) {
				if(ACTION_STATE == null) {
					// Before onStart has built the animation there is nothing to animate out, so
					// finish is called directly.
					if(userAgreeAnimation != null) {
						// Closing from the back key keeps destroyParentActivity as it is.
						closeAgreementUI(null, destroyParentActivity ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
					} else {
						finish();
					}
				} else {
					if(TextUtils.equals(ACTION_STATE, CheckPermission.CHECK_PERMISSION_ACTION)) {
						// In permission mode the explanation layout decides what the back key
						// does.
						if(newPermissionUILayout != null) { newPermissionUILayout.onBackKeyDown(); }
					}
				}
			} else {
				Toast.makeText(this, backKeyText, Toast.LENGTH_SHORT).show();
				backKeyFlag = true;
				if(mBackKeyHandler != null) {
					mBackKeyHandler.sendEmptyMessageDelayed(0, 2000);
				}
			}
			// Returns without calling super for the back key, so the default onKeyDown handling is
			// skipped in both modes.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Converts a design size to pixels with the reduced scale, truncating toward zero; yDP does
	 * the same vertically.
	 */
	private int xDP( int num ) {
		return (int)(num*xDP);
	}

	private int yDP( int num ) {
		return (int)(num*yDP);
	}

	/**
	 * 이용약관 팝업창 구성
	 * @return
	 */
	private ViewGroup createUI() {
		// The body is added before the boards so that the boards, drawn later, cover its negative
		// top and bottom margins.
		RelativeLayout mainLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		containerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mainLayout.setLayoutParams( containerLayoutParams );
		mainLayout.setPadding( xDP(10), yDP(10), xDP(10), yDP(10) );

		verticalScrollView = new ScrollView(this);
		verticalScrollView.setLayoutParams(FILL_PARAMS);
		verticalScrollView.setSmoothScrollingEnabled(true);
		horizontalScrollView = new HorizontalScrollView(this);
		horizontalScrollView.setLayoutParams(FILL_PARAMS);
		horizontalScrollView.setSmoothScrollingEnabled(true);

		// 약관동의 팝업창 상단
		ViewGroup boardTop = createBoardTop();
		// 약관동의 팝업창 하단
		ViewGroup boardDown = createBoardDown();

		// 약관동의 팝업창의 중앙부분 (WebView, 높이 조절 가능)
		bodyLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams bodyContainerParams
				= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// Negative vertical margins tuck the body 5 scaled units under each board.
		bodyContainerParams.setMargins(xDP(10), -yDP(5), xDP(10), -yDP(5));
		// These rules resolve only because the boards were given ids in createBoardTop and
		// createBoardDown.
		bodyContainerParams.addRule(RelativeLayout.BELOW, boardTop.getId());
		bodyContainerParams.addRule(RelativeLayout.ABOVE, boardDown.getId());
		// Fixed ids: the 1000 range for the top board, the 1100 range for the bottom board and
		// 1200 for the body; they must not clash within this tree.
		bodyLayout.setId(1200);
		bodyLayout.setLayoutParams( bodyContainerParams );
		bodyLayout.setBackgroundColor( bodyBackgroundColor );

		// 약관동의 WebView
		WebView webView = createWebView();
		bodyLayout.addView(webView);
		
		mainLayout.addView(bodyLayout);
		mainLayout.addView(boardTop);
		mainLayout.addView(boardDown);

		return mainLayout;
	}

	/**
	 * Builds the top frame from three slices, fixed left and right caps with a middle stretched by
	 * FIT_XY between them, plus a centered logo whose drawable name ends with the configured
	 * company in lower case.
	 */
	private ViewGroup createBoardTop() {
		RelativeLayout layout = new RelativeLayout(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layout.setLayoutParams(layoutParams);
		layout.setId(1000);

		RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		ImageView leftView = new ImageView(this);
		leftView.setLayoutParams(leftParams);
		leftView.setImageResource(Resource.INSTANCE.getDrawableId(this, "hive_auth_useragreement_00_board_top_l"));
		leftView.setId(1001);
		layout.addView(leftView);

		RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		ImageView rightView = new ImageView(this);
		rightView.setLayoutParams(rightParams);
		rightView.setImageResource(Resource.INSTANCE.getDrawableId(this, "hive_auth_useragreement_00_board_top_r"));
		rightView.setId(1002);
		layout.addView(rightView);

		RelativeLayout.LayoutParams middleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		middleParams.addRule(RelativeLayout.RIGHT_OF, leftView.getId());
		middleParams.addRule(RelativeLayout.LEFT_OF, rightView.getId());
		ImageView middleView = new ImageView(this);
		middleView.setLayoutParams(middleParams);
		middleView.setImageResource(Resource.INSTANCE.getDrawableId(this, "hive_auth_useragreement_00_board_top_m"));
		middleView.setScaleType(ImageView.ScaleType.FIT_XY);
		layout.addView(middleView, middleParams);

		RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		logoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		ImageView topLogoView = new ImageView(this);
		// Locale.US keeps the lowercasing independent of the device locale, so the drawable name
		// does not change between languages.
		topLogoView.setImageResource(Resource.INSTANCE.getDrawableId(this, "hive_auth_useragreement_00_board_top_logo_"
				+ ConfigurationImpl.INSTANCE.getCompany().toLowerCase(Locale.US)));
		topLogoView.setLayoutParams(logoParams);
		layout.addView(topLogoView);

		return layout;
	}

	/**
	 * Mirrors createBoardTop with the bottom slices, ids in the 1100 range and the bottom logo,
	 * aligned to the bottom of the parent.
	 */
	private ViewGroup createBoardDown() {
		RelativeLayout layout = new RelativeLayout(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layout.setLayoutParams(layoutParams);
		layout.setId(1100);

		RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		ImageView leftView = new ImageView(this);
		leftView.setLayoutParams(leftParams);
		leftView.setImageResource(Resource.INSTANCE.getDrawableId(this, "hive_auth_useragreement_00_board_down_l"));
		leftView.setId(1101);
		layout.addView(leftView);

		RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		ImageView rightView = new ImageView(this);
		rightView.setLayoutParams(rightParams);
		rightView.setImageResource(Resource.INSTANCE.getDrawableId(this, "hive_auth_useragreement_00_board_down_r"));
		rightView.setId(1102);
		layout.addView(rightView);

		RelativeLayout.LayoutParams middleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		middleParams.addRule(RelativeLayout.RIGHT_OF, leftView.getId());
		middleParams.addRule(RelativeLayout.LEFT_OF, rightView.getId());
		ImageView middleView = new ImageView(this);
		middleView.setLayoutParams(middleParams);
		middleView.setImageResource(Resource.INSTANCE.getDrawableId(this, "hive_auth_useragreement_00_board_down_m"));
		middleView.setScaleType(ImageView.ScaleType.FIT_XY);
		layout.addView(middleView, middleParams);

		RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		logoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		ImageView topLogoView = new ImageView(this);
		topLogoView.setImageResource(Resource.INSTANCE.getDrawableId(this, "hive_auth_useragreement_00_board_down_logo_"
				+ ConfigurationImpl.INSTANCE.getCompany().toLowerCase(Locale.US)));
		topLogoView.setLayoutParams(logoParams);
		layout.addView(topLogoView);

		return layout;
	}

	/**
	 * Creates the agreement WebView and picks its first content: a remote URL, the bundled raw
	 * file, or an immediate close when neither exists. JavaScript is on and caching is off, so
	 * each load fetches the page again.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private WebView createWebView() {
		final WebView web = new WebView(this);
		web.setLayoutParams( FILL_PARAMS );
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient( new WebViewCallBack() );
		web.getSettings().setDefaultTextEncodingName("UTF-8");
		web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		web.setBackgroundColor( innerTextboxBackgroundColor );

		// 로컬 데이터를 읽어들일 경우
		if(TextUtils.isEmpty(url) && TextUtils.isEmpty(agreement_ex_url)
				&& ACTION_STATE == null) {
			LoggerImpl.INSTANCE.d(Auth.TAG, "[AuthUIActivity] url is empty, loading Local Data");
			if(!TextUtils.isEmpty(Property.getInstance().getValue("auth.agreement_local_file"))) {
				final Runnable webViewRun = new Runnable(){
					@Override
					public void run() {
						web.loadUrl("file:///android_res/raw/"
								+ Property.getInstance().getValue("auth.agreement_local_file"));
					}
				};
				if(mHandler != null) {
					// Posted rather than loaded inline, so the load runs on a later turn of the
					// main looper, after onCreate returns.
					mHandler.postDelayed(webViewRun, 0);
				}
			} else {
				// 로컬 약관파일이 지정되어 있지 않은 경우, 저장된 약관 버전에 따라 처리합니다.
				LoggerImpl.INSTANCE.d(Auth.TAG, "[AuthUIActivity] loading Local Data failed, Local Data is empty.");
				// Only a stored value of exactly "0" leaves the game; a missing version or any
				// other value clears destroyParentActivity and lets Auth continue.
				if(TextUtils.equals("0", Property.getInstance().getValue("auth.agreement_version"))) {
					LoggerImpl.INSTANCE.d(Auth.TAG, "[AuthUIActivity] AGREEMENT_VERSION_PROPERTY - ZERO, close Agreement UI");
					// createUI runs inside onCreate, before onStart builds the animation, so here
					// userAgreeAnimation is null and finish runs; finishing during onCreate skips
					// onStart, so the animation is never created.
					if(userAgreeAnimation != null) {
						closeAgreementUI(web, Activity.RESULT_OK);
					} else {
						finish();
					}
				} else {
					LoggerImpl.INSTANCE.d(Auth.TAG, "[AuthUIActivity] AGREEMENT_VERSION_PROPERTY - Exist, pass Agreement UI");
					destroyParentActivity = false;
					if(userAgreeAnimation != null) {
						closeAgreementUI(web, Activity.RESULT_CANCELED);
					} else {
						finish();
					}
				}
			}
		} else {
			final Runnable webViewRun = new Runnable(){
				@Override
				public void run() {
					// url wins when both are set; the agreement_ex page is then reached only after
					// the main page reports agreement.
					if(!TextUtils.isEmpty(url)) {
						web.loadUrl(url);
					} else if(!TextUtils.isEmpty(agreement_ex_url)) {
						web.loadUrl(agreement_ex_url);
					} else {
						web.loadUrl(url);
					}
				}
			};
			if(mHandler != null) {
				mHandler.postDelayed(webViewRun, 0);
			}
		}
		return web;
	}

	/**
	 * 로딩 실패시 다시 시도할 것인지에 대한 문의 팝업창
	 * @param context
	 * @param webView
	 * @param progressDialog
	 * @return
	 */
	private AlertDialog getRetryAgreementVersionDialog(Context context,
			final WebView webView, final ProgressDialog progressDialog) {
		// Builds a dialog that cannot be cancelled and offers to reload the page or give up; each
		// Retry schedules the next check.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setTitle(errorTitleText);
		builder.setMessage(errorMsgText);
		builder.setPositiveButton(retryText,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,	int which) {
						LoggerImpl.INSTANCE.d(Auth.TAG, "[AuthUIActivity] getRetryAgreementVersionDialog : retry");
						Runnable run = new Runnable() {
							@Override
							public void run() {
								// Ten seconds after Retry, a timeout flag that is still set brings
								// up a fresh dialog, so retries repeat until a page finishes or
								// Quit is chosen.
								if(webViewTimeoutFlag) {
									webViewRetryDialog = getRetryAgreementVersionDialog(UserAgreeDialog.this,
											webView, progressDialog);
									webViewRetryDialog.show();
								}
							}
						};
						if(mHandler != null) {
							mHandler.postDelayed(run,10000);
						}
						// The reload starts right after the check is posted, so the ten seconds
						// count from the retry.
						webView.reload();
					}
				});
		builder.setNegativeButton(quitText,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,	int which) {
						LoggerImpl.INSTANCE.d(Auth.TAG, "[AuthUIActivity] getRetryAgreementVersionDialog : quit");
						if(progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						// RESULT_OK leaves destroyParentActivity as it is, which is true unless a
						// pass path cleared it, so onDestroy may finish the game task.
						closeAgreementUI(webView, Activity.RESULT_OK);
					}
				});
		return builder.create();
	}

	/**
	 * Reads a raw resource line by line and joins the lines with no separator, so line breaks are
	 * lost; on an IOException it returns whatever was read so far, and it logs the whole content.
	 */
	private String readLocalFileData(String fileName) {
		StringBuilder buf = new StringBuilder();
		InputStream pageIS;
		try {
			pageIS = Resource.INSTANCE.openRawResource(this, fileName, "raw");
			BufferedReader bufInput = new BufferedReader(new InputStreamReader(pageIS));
			String str;
			while((str = bufInput.readLine()) != null) {
				buf.append(str);
			}
			bufInput.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String data = buf.toString();
		LoggerImpl.INSTANCE.d(Auth.TAG, "[AuthUIActivity] Local Agreement File Data : " + data);
		return data;
	}

	/**
	 * Animates out and finishes with msg as the result. RESULT_OK leaves the game (with
	 * destroyParentActivity), RESULT_CANCELED goes on.
	 */
	private void closeAgreementUI(WebView webView, int msg) {
		// Needs userAgreeAnimation to have been built; createWebView and onKeyDown check it for
		// null and call finish instead.
		userAgreeAnimation.closeAgreementUI(msg);
	}

	@Override
	public void onDestroy() {
		LoggerImpl.INSTANCE.d(Auth.TAG, "[AuthUIActivity] onDestroy");
		// Handlers are nulled only in the agreement mode, so any posts that fire later see mHandler
		// null and skip rescheduling.
		if(ACTION_STATE == null) {
			mHandler = null;
			mBackKeyHandler = null;
		}
		// When set, this also finishes every activity in the task of the most recent HiveActivity.
		// Every path that should leave the game running clears the flag before finishing; an
		// agreement closed that way goes on with Auth initialize.
		if(destroyParentActivity) {
			ActivityCompat.finishAffinity( HiveActivity.INSTANCE.getRecentActivity() );
		} else if(ACTION_STATE == null) {
			AuthImpl.INSTANCE.onAgreementUIFinish();
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(android.content.res.Configuration paramConfiguration) {
		super.onConfigurationChanged(paramConfiguration);
		// Only agreement mode passes portrait and landscape changes to the animation; an undefined
		// orientation is ignored.
		if(ACTION_STATE == null) {
			if(paramConfiguration.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
				userAgreeAnimation.configurationChanged();
			} else if(paramConfiguration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
				userAgreeAnimation.configurationChanged();
			}
		}
	}

	/**
	 * Replaces the English defaults with localized strings looked up by name through Resource.
	 */
	public void setAgreementText(Context context) {
		errorTitleText = Resource.INSTANCE.getString(context, "hive_useragree_dialog_title");
		errorMsgText = Resource.INSTANCE.getString(context, "hive_useragree_dialog_msg");
		retryText = Resource.INSTANCE.getString(context, "hive_useragree_dialog_retry");
		quitText = Resource.INSTANCE.getString(context, "hive_useragree_dialog_quit");
		backKeyText = Resource.INSTANCE.getString(context, "hive_useragree_dialog_backkey");
		loadingText = Resource.INSTANCE.getString(context, "hive_useragree_dialog_loading");
	}

	/**
	 * Explains the permissions that need it, then requests them with those HIVE asks for; with none
	 * left to request the listener is told at once.
	 */
	@TargetApi(Build.VERSION_CODES.M )
	private void requestPermission() {
		// Merges the rationale permissions first, then the permissions still to request, skipping
		// repeats: rationale [A] and request [A, B] give [A, B].
		final ArrayList<String> permissions = new ArrayList<>(CheckPermission.INSTANCE.getShouldShowRationalePermissions());
		for (String permission : CheckPermission.INSTANCE.getShouldRequestPermissions()) {
			if (!permissions.contains(permission)) { permissions.add(permission); }
		}
		// Captured as a final array, so the listener below requests exactly this snapshot.
		final String[] deniedPerm = permissions.toArray(new String[0]);
		if(deniedPerm.length > 0) {
			// The system request is made only once the explanation layout reports that it has
			// finished.
			newPermissionUILayout = new CheckPermissionLayoutV2(this, new CheckPermissionLayoutV2.OnFinishedListener(){
				@Override
				public void onFinished() {
					requestPermissions(deniedPerm, CheckPermission.CHECK_PERMISSION_REQUEST_CODE);
				}
			});
			// Records that the explanation page was shown and writes it to storage right away.
			Property.getInstance().setValue(AuthKeys.PERMISSION_VIEW_PAGE_SHOWN, "true", Property.PropertySaveOption.SaveEmptyString);
			Property.getInstance().writeProperties();
		} else {
			// Nothing to ask: the flag is cleared first so onDestroy does not finish the game
			// task, then the listener is told at once.
			destroyParentActivity = false;
			CheckPermission.INSTANCE.getListener().onAuthCheckPermissionListener();
			finish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		LoggerImpl.INSTANCE.d(Auth.TAG, "[AuthUIActivity] onRequestPermissionsResult - " + requestCode);
		// The grant results are not inspected here; granted or denied, the listener is told and
		// the screen finishes without finishing the game task.
		if(requestCode == CheckPermission.CHECK_PERMISSION_REQUEST_CODE) {
			LoggerImpl.INSTANCE.d(Auth.TAG, "[AuthUIActivity] onRequestPermissionsResult");
			destroyParentActivity = false;
			CheckPermission.INSTANCE.getListener().onAuthCheckPermissionListener();
			finish();
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		LoggerImpl.INSTANCE.d(Auth.TAG, "[AuthUIActivity] onActivityResult - " + requestCode); 
		// On return from the settings screen, requestPermission runs again and rebuilds the list
		// from CheckPermission.
		if(requestCode == CheckPermission.SETTING_ACTION_REQUEST_CODE) {
			requestPermission();
		} else {
			super.onActivityResult(requestCode,resultCode,data);
		}
	}

	class WebViewCallBack extends WebViewClient {

		/**
		 * Shared by the progress post and the fallback, which dismisses it before closing.
		 */
		ProgressDialog webProgressDialog = null;
		/**
		 * Blocks handling of a second c2s link while one is in progress; it is reset only when the
		 * second page is loaded.
		 */
		boolean isProgressingScheme = false;
		/**
		 * One instance serves every fallback post, so all pending posts act on the WebView most
		 * recently set on it.
		 */
		LocalDataRunnable localDataRunnable = new LocalDataRunnable();

		@Override
		public void onPageStarted(final WebView view, String url, Bitmap favicon) {
			LoggerImpl.INSTANCE.d(Auth.TAG, "[AuthUIActivity] onPageStarted url : " + url);
			// A new page starts without an error, so errors from the previous page no longer
			// count.
			webViewErrorFlag = false;
			Runnable progressDialogRun = new Runnable() {
				@Override
				public void run() {
					// Shows the dialog only while no page has finished and no dialog is already
					// showing, so once any page has finished, later loads show none.
					if(webViewTimeoutFlag) {
						if(webProgressDialog == null || !webProgressDialog.isShowing()) {
							webProgressDialog = new ProgressDialog(UserAgreeDialog.this,
									android.R.style.Theme_DeviceDefault_Dialog);
							webProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							webProgressDialog.setMessage(loadingText);
							webProgressDialog.setCancelable(true);
							webProgressDialog.show();
						}
					}
				}
			};
			if(mHandler != null) {
				mHandler.postDelayed(progressDialogRun, 1300);
			}
			localDataRunnable.setWebView(view);
			if(mHandler != null) {
				// Timeout fallback: if no page has finished within ten seconds, LocalDataRunnable
				// takes over.
				mHandler.postDelayed(localDataRunnable, 10000);
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			LoggerImpl.INSTANCE.d(Auth.TAG, "[AuthUIActivity] onLoadResource url : " + url);
			super.onLoadResource(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			LoggerImpl.INSTANCE.d(Auth.TAG, "[AuthUIActivity] onPageFinished url : " + url);

			// Any finished page counts as loaded. An error recorded for it stays set until the next
			// page starts, so its posted fallback still runs.
			webViewTimeoutFlag = false;
			// A finished page also ends any retry or progress dialog still on screen.
			if(webViewRetryDialog != null && webViewRetryDialog.isShowing()) {
				webViewRetryDialog.dismiss();
				webViewRetryDialog = null;
			}
			if(webProgressDialog != null && webProgressDialog.isShowing()) {
				webProgressDialog.dismiss();
			}

			super.onPageFinished(view, url);
			// A blank page counts as a failure and runs the fallback at once.
			if(TextUtils.equals(url, "about:blank")) {
				LoggerImpl.INSTANCE.d(Auth.TAG, "[AuthUIActivity] url is blank. try local view.\n");
				webViewErrorFlag = true;
				localDataRunnable.setWebView(view);
				if(mHandler != null) {
					mHandler.postDelayed(localDataRunnable, 0);
				}
			}
		}

		/**
		 * Older-API error path: any error reported here, main frame or not, arms the fallback
		 * after two seconds.
		 */
		@Override
		@Deprecated
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			LoggerImpl.INSTANCE.w(Auth.TAG, "[AuthUIActivity] (Deprecated) onReceivedError url : " + failingUrl);
			LoggerImpl.INSTANCE.w(Auth.TAG, "[AuthUIActivity] (Deprecated) onReceivedError errorCode : " + errorCode);
			LoggerImpl.INSTANCE.w(Auth.TAG, "[AuthUIActivity] (Deprecated) onReceivedError description : " + description);
			webViewErrorFlag = true;
			localDataRunnable.setWebView(view);
			if(mHandler != null) {
				mHandler.postDelayed(localDataRunnable, 2000);
			}
		}

		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			LoggerImpl.INSTANCE.d(Auth.TAG, "[AuthUIActivity] onReceivedError url : " + request.getUrl());
			// Errors of sub-resources such as an image get the default handling; only a main-frame
			// failure arms the fallback.
			if(request.isForMainFrame()) {
				LoggerImpl.INSTANCE.w(Auth.TAG, "[AuthUIActivity] onReceivedError MainFrame ErrorCode : " + error.getErrorCode());
				LoggerImpl.INSTANCE.w(Auth.TAG, "[AuthUIActivity] onReceivedError MainFrame Description : " + error.getDescription());
				webViewErrorFlag = true;
				localDataRunnable.setWebView(view);
				if(mHandler != null) {
					mHandler.postDelayed(localDataRunnable, 2000);
				}
			} else {
				super.onReceivedError(view, request, error);
			}
		}

		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public void onReceivedHttpError(WebView view,
				WebResourceRequest request, WebResourceResponse errorResponse) {
			// HTTP error statuses are only logged; they do not set the error flag, so a 404 page
			// that finishes counts as loaded.
			if(request.isForMainFrame()) {
				LoggerImpl.INSTANCE.d(Auth.TAG, "[AuthUIActivity] onReceivedHttpError url : " + request.getUrl());
				LoggerImpl.INSTANCE.d(Auth.TAG, "[AuthUIActivity] onReceivedHttpError errorResponse : " + errorResponse.getStatusCode());
			}
			super.onReceivedHttpError(view, request, errorResponse);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			LoggerImpl.INSTANCE.w(Auth.TAG, "[AuthUIActivity] onReceivedSslError ErrorCode : " + error.getPrimaryError());
			LoggerImpl.INSTANCE.w(Auth.TAG, "[AuthUIActivity] onReceivedSslError Description : " + error.toString());
			// The default WebViewClient handling cancels the load, and the page then goes to the
			// two-second fallback like any other error.
			super.onReceivedSslError(view, handler, error);
			webViewErrorFlag = true;
			localDataRunnable.setWebView(view);
			if(mHandler != null) {
				mHandler.postDelayed(localDataRunnable, 2000);
			}
		}

		@Override
		@Deprecated
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			LoggerImpl.INSTANCE.d(Auth.TAG, "[AuthUIActivity] shouldOverrideUrlLoading url : " + url);
			if(url != null) {
				try {
					Uri uri = Uri.parse(url);
					if(TextUtils.equals("c2s", uri.getScheme()) &&
							TextUtils.equals("activeuser", uri.getHost())) {
						if(!isProgressingScheme) {
							isProgressingScheme = true;
							// scheme URL 발생하였을 경우
							String queryParameterName = null;
							try{
								// agreement is checked before agreement_ex, so a link that carries
								// both is handled as agreement.
								if(!TextUtils.isEmpty(uri.getQueryParameter("agreement"))) {
									queryParameterName = "agreement";
								} else if(!TextUtils.isEmpty(uri.getQueryParameter("agreement_ex"))) {
									queryParameterName = "agreement_ex";
								}
							} catch(Exception e) {
								e.printStackTrace();
							}
							LoggerImpl.INSTANCE.d(Auth.TAG, "[AuthUIActivity] queryParameterName : " + queryParameterName);
							if(TextUtils.equals("agreement", queryParameterName)) {
								// Stores the intent's version, the full link and the agree state,
								// and writes them before deciding whether a second page follows.
								Property.getInstance().setValue("auth.agreement_version", String.valueOf(agreement_version), Property.PropertySaveOption.SaveEmptyString);
								Property.getInstance().setValue("auth.agreement_data", url, Property.PropertySaveOption.SaveEmptyString);
								Property.getInstance().setValue("auth.agreement_privacy_state", "agree", Property.PropertySaveOption.SaveEmptyString);
								Property.getInstance().writeProperties();
								// With no second page the agreement is complete, and the flag is
								// cleared so the game continues.
								if(TextUtils.isEmpty(agreement_ex_url)) {
									destroyParentActivity = false;
									closeAgreementUI(view, Activity.RESULT_CANCELED);
									return true;
								} else {
									/*
									 * 수신동의 페이지를 한번 더 웹뷰로 로딩
									 * */
									isProgressingScheme = false;
									// The guard was reset just before this, so the second page can
									// send its own c2s link.
									view.loadUrl(agreement_ex_url);
									return true;
								}
							} else if(TextUtils.equals("agreement_ex", queryParameterName)) {
								try {
									String agreement_ex_param_string = uri.getQueryParameter(queryParameterName);
									JSONObject agreement_ex_param_json = null;
									try{
										// The value is URL-decoded, then Base64-decoded, then
										// parsed as JSON; any failure leaves the JSON null.
										String agreement_ex_param_decodedData = new String(Base64.decode(URLDecoder.decode(agreement_ex_param_string, "UTF-8"), Base64.CRLF));

										agreement_ex_param_json = new JSONObject(agreement_ex_param_decodedData);
									} catch( Exception e ) {
										e.printStackTrace();
									}

									if(agreement_ex_param_json != null) {
										int isAgreeSMS = agreement_ex_param_json.optInt("sms");
										// optInt yields 0 for a missing or non-numeric sms, so
										// {"sms":1} stores "1", {} stores "0" and {"sms":2} stores
										// "null".
										Property.getInstance().setValue("auth.agreement_ex_state", isAgreeSMS==1? "1": isAgreeSMS==0? "0" : "null", Property.PropertySaveOption.SaveEmptyString);
										Property.getInstance().setValue("auth.agreement_ex_data", url, Property.PropertySaveOption.SaveEmptyString);
										Property.getInstance().writeProperties();
									} else {
										// Data that cannot be decoded stores the state "null" and
										// keeps no link.
										Property.getInstance().setValue("auth.agreement_ex_state", "null", Property.PropertySaveOption.SaveEmptyString);
										Property.getInstance().writeProperties();
									}
								} catch(Exception e) {
									e.printStackTrace();
									Property.getInstance().setValue("auth.agreement_ex_state", "null", Property.PropertySaveOption.SaveEmptyString);
									Property.getInstance().writeProperties();
								}
								// Whatever the sms value, agreement_ex ends the screen with the
								// game continuing.
								destroyParentActivity = false;
								closeAgreementUI(view, Activity.RESULT_CANCELED);
								return true;
							}
						}
					}
				} catch( Exception e ) {
					e.printStackTrace();
				}
			}
			return false;
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// The newer API entry delegates to the string version, so both share the same
			// handling.
			return shouldOverrideUrlLoading(view, request.getUrl().toString());
		};

		/**
		 * Fallback run after a timeout or an error; it loads the bundled page or closes the screen
		 * depending on the stored versions.
		 */
		class LocalDataRunnable implements Runnable {

			WebView webView = null;

			public void setWebView(WebView webView) {
				this.webView = webView;
			}

			@Override
			public void run() {
				// Runs on every timeout, every load error and every "about:blank" finish. It does
				// nothing once onPageFinished has cleared the timeout flag of a page with no error,
				// so a stale post after a good load is harmless.
				if(webViewTimeoutFlag || webViewErrorFlag) {
					LoggerImpl.INSTANCE.d(Auth.TAG, "[AuthUIActivity] webViewTimeoutFlag : " + webViewTimeoutFlag);
					LoggerImpl.INSTANCE.d(Auth.TAG, "[AuthUIActivity] webViewErrorFlag : " + webViewErrorFlag);
					// A missing or non-numeric auth.agreement_local_ver counts as 0, which still
					// allows the local file.
					int localVersion = 0;
					try {
						localVersion = Integer.valueOf(Property.getInstance().getValue("auth.agreement_local_ver"));
					} catch(Exception e) {}

					String storedAgreementVersion = Property.getInstance().getValue("auth.agreement_version");
					// A missing or unparseable stored version also counts as 0 here, whereas
					// createWebView needs the exact string "0".
					int storedAgreementVersionInt = 0;
					try {
						storedAgreementVersionInt = Integer.parseInt(storedAgreementVersion);
					} catch(Exception e) {}

					LoggerImpl.INSTANCE.d(Auth.TAG, "[AuthUIActivity] webViewTimeout runnable agreement_version : " + agreement_version);
					LoggerImpl.INSTANCE.d(Auth.TAG, "[AuthUIActivity] webViewTimeout runnable localVersion : " + localVersion);
					LoggerImpl.INSTANCE.d(Auth.TAG, "[AuthUIActivity] webViewTimeout runnable storedAgreementVersion : " + storedAgreementVersionInt);

					// 로컬 약관 버전이 0 이상이면 로컬 약관을 로드하고, 그렇지 않으면 약관 UI를 통과
					if(localVersion >= 0) {
						if(!TextUtils.isEmpty(Property.getInstance().getValue("auth.agreement_local_file"))) {
							LoggerImpl.INSTANCE.d(Auth.TAG, "[AuthUIActivity] loading Local Data.");
							// Loading the local file starts a new page, which clears the error
							// flag and arms a fresh ten-second fallback.
							webView.loadUrl("file:///android_res/raw/"
									+ Property.getInstance().getValue("auth.agreement_local_file"));
						} else {
							LoggerImpl.INSTANCE.d(Auth.TAG, "[AuthUIActivity] Local Data is Empty.");
							if(webProgressDialog != null && webProgressDialog.isShowing()) {
								webProgressDialog.dismiss();
							}
							// With no stored agreement the screen closes with RESULT_OK and the
							// flag left as it is; a stored version such as 3 passes instead.
							if(storedAgreementVersionInt == 0) {
								LoggerImpl.INSTANCE.d(Auth.TAG, "[AuthUIActivity] AGREEMENT_VERSION_PROPERTY - ZERO, close Agreement UI");
								closeAgreementUI(webView, Activity.RESULT_OK);
							} else {
								LoggerImpl.INSTANCE.d(Auth.TAG, "[AuthUIActivity] AGREEMENT_VERSION_PROPERTY - Exist, pass Agreement UI");
								destroyParentActivity = false;
								closeAgreementUI(webView, Activity.RESULT_CANCELED);
							}
						}
					} else {
						// A negative local version such as -1 skips the local file and passes,
						// whatever the stored version.
						LoggerImpl.INSTANCE.d(Auth.TAG, "[AuthUIActivity] Stored agreement version is higher than local version. pass Agreement UI");
						if(webProgressDialog != null && webProgressDialog.isShowing()) {
							webProgressDialog.dismiss();
						}
						destroyParentActivity = false;
						closeAgreementUI(webView, Activity.RESULT_CANCELED);
					}
				}
			}
		}
	}

	enum WebViewState {
		AGREEMENT,
		AGREEMENT_EX
	}

	/**
	 * TextView that, when fitting is on, shrinks its text after each draw while the baseline of
	 * the first line exceeds maxHeight.
	 */
	protected class TextFitTextView extends TextView {
		boolean fit=false;
		int maxHeight=-1;

		public TextFitTextView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public TextFitTextView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public TextFitTextView(Context context) {
			super(context);
		}

		/**
		 * Without a height limit the shrink step never runs, since it needs maxHeight above zero.
		 */
		public void setFitTextToBox(Boolean fit){
			setFitTextToBox(fit,-1);
		}

		public void setFitTextToBox(Boolean fit, int maxHeight){
			this.fit=fit;
			this.maxHeight=maxHeight;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (this.fit){
				_shrinkToFit();
			}
		}
		protected void _shrinkToFit(){
			Rect r=new Rect();
			// getLineBounds returns the baseline of the first line, measured from the top of the
			// view.
			int l= getLineBounds(0,r);
			float size=getTextSize();
			if (this.maxHeight>0 && l>this.maxHeight){
				// Shrinks the text by 2 px, then checks again.
				this.setTextSize(TypedValue.COMPLEX_UNIT_PX, size -2);
				_shrinkToFit();
			}

		}

	}
}
