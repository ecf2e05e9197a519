/*
 * Shows a full-screen orange panel with one or two swipeable pages about permissions, a page
 * indicator, a skip text and an arrow image, and reports to a listener when the user leaves it.
 * The constructor turns display metrics into pixel scale factors, builds four slide animations,
 * then calls createLayouts to create every child view once and onOrientationChanged to attach them
 * in portrait or landscape order. The case value passed in decides which pages exist and whether
 * anything is built at all. The back key, skip, arrow and swipe paths share the finishCalled flag,
 * and each can end in finish, which notifies the listener.
 */
package com.galvivo.impl.auth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galvivo.base.Resource;

public class CheckPermissionLayout extends LinearLayout {

	private Activity activity				= null;
	/**
	 * Selects the pages: 0 finishes inside the constructor without building views, 3 and 4 show
	 * only the phone page, 5 and 6 only the storage page, and any other value shows both.
	 */
	private int checkPermissionCase			= 1;
	private OnFinishedListener finishedListener = null;
	private int orientation					= Configuration.ORIENTATION_PORTRAIT;

	private String[] flipperText			= null;

	private int color_background			= Color.rgb(246, 124, 1);
	private int color_flipperText			= Color.rgb(255, 255, 255);
	private int color_buttonText			= Color.rgb(158, 87, 15);
	/**
	 * Milliseconds per slide; incoming slides also wait this long before starting, so a page
	 * change takes 600 ms from start to end.
	 */
	private long ani_duration				= 300;

	/**
	 * X pixel position of the last ACTION_DOWN on the flipper, compared with the position at
	 * ACTION_UP to detect a swipe.
	 */
	private int preTouchPosX				= 0;

	private LinearLayout layout_flipperPhone;
	private LinearLayout layout_flipperStorage;
	private RelativeLayout layout_buttonBlock;
	private LinearLayout layout_pagePointBlock;
	private LinearLayout layout_pagePointWrap;
	private ViewFlipper layout_flipperBlock;
	private ImageView iv_flipperPhoneImage;
	private TextFitTextView tv_flipperPhoneText;
	private ImageView iv_flipperStorageImage;
	private TextFitTextView tv_flipperStorageText;
	private ImageView iv_pagePoint1;
	private ImageView iv_pagePoint2;
	private ImageView iv_arrowButton;
	private TextFitTextView tv_skipButton;

	private TranslateAnimation ani_appearFromLeft;
	private TranslateAnimation ani_appearFromRight;
	private TranslateAnimation ani_disappearToLeft;
	private TranslateAnimation ani_disappearToRight;

	/**
	 * Set by the back key, the skip text and moveNextView on the last of two pages; once true,
	 * back and skip no longer call finish and the arrow stops advancing.
	 */
	private boolean finishCalled		= false;

	private int displayWidth;
	private int displayHeight;
	/**
	 * Screen density from DisplayMetrics; read only as the starting point for fontDP.
	 */
	private float DP;
	/**
	 * Pixels per dp along each axis (dpi / 160), then reduced by a factor chosen from the screen
	 * diagonal; xDP() and yDP() multiply layout sizes by these.
	 */
	private float xDP;
	private float yDP;
	/**
	 * Density clamped to 1.7 on small screens or at most 1.5 otherwise, then scaled by the
	 * diagonal; fontSize divides by it.
	 */
	private float fontDP;

	/**
	 * Called from finish each time it runs while a listener is set.
	 */
	public interface OnFinishedListener {
		void onFinished();
	}

	public CheckPermissionLayout(Activity activity) {
		this(activity, 1, null);
	}

	/**
	 * With case 0 the listener fires before the constructor returns and all view fields stay null,
	 * so onOrientationChanged must not be called on such an instance and a listener set later is
	 * never reached.
	 */
	public CheckPermissionLayout(Activity activity, int checkPermissionCase, OnFinishedListener listener) {
		super(activity);
		this.activity = activity;
		this.checkPermissionCase = checkPermissionCase;
		this.finishedListener = listener;
		this.orientation = this.activity.getResources().getConfiguration().orientation;
		if(checkPermissionCase == 0) {
			this.finish();
		} else {
			// Indexes 0, 1 and 2 are read in createLayouts for the phone page, the storage page
			// and the skip text, so the array needs at least three entries.
			this.flipperText = CheckPermission.getInstance().getFlipperText(activity);

			DisplayMetrics metrics = new DisplayMetrics();
			this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			this.displayWidth = metrics.widthPixels;
			this.displayHeight = metrics.heightPixels;
			this.DP = metrics.density;
			float xdpi = metrics.xdpi;
			float ydpi = metrics.ydpi;
			// For example an xdpi of 420 gives 420 / 160 = 2.625 pixels per dp before the diagonal
			// factor below.
			this.xDP = xdpi / 160.0f;
			this.yDP = ydpi / 160.0f;
			// Width and height in inches; their hypotenuse is the diagonal. A 1080x1920 screen at
			// 420 dpi gives 2.57 and 4.57 inches, a diagonal of about 5.24.
			float xPow = displayWidth / xdpi;
			float yPow = displayHeight / ydpi;
			double display = Math.sqrt(xPow * xPow + yPow * yPow);
			this.fontDP = DP;
			// Only a screen under 500 pixels in both directions gets 1.7; every other screen keeps
			// its density unless it exceeds 1.5.
			if(displayHeight < 500 && displayWidth < 500) {
				this.fontDP = 1.7f;
			} else if(this.fontDP > 1.5f) {
				this.fontDP = 1.5f;
			}

			// Bigger diagonals keep more of the dp factor while smaller ones get a larger font
			// factor. The 5.24-inch example falls in the above-5.0 branch: xDP becomes 2.625 * 0.7
			// = 1.8375 and fontDP stays 1.5.
			if(display > 10.0d) {
				this.xDP *= 0.85f;
				this.yDP *= 0.85f;
				this.fontDP *= 0.9f;
			} else if(display > 7.0d) {
				this.xDP *= 0.8f;
				this.yDP *= 0.8f;
				this.fontDP *= 0.92f;
			} else if(display > 6.0d) {
				this.xDP *= 0.75f;
				this.yDP *= 0.75f;
				this.fontDP *= 0.95f;
			} else if(display > 5.0d) {
				this.xDP *= 0.7f;
				this.yDP *= 0.7f;
				this.fontDP *= 1.0f;
			} else if(display > 4.75d) {
				this.xDP *= 0.65f;
				this.yDP *= 0.65f;
				this.fontDP *= 1.15f;
			} else if(display > 4.5d) {
				this.xDP *= 0.6f;
				this.yDP *= 0.6f;
				this.fontDP *= 1.2f;
			} else if(display > 4.0d) {
				this.xDP *= 0.55f;
				this.yDP *= 0.55f;
				this.fontDP *= 1.4f;
			} else {
				this.xDP *= 0.5f;
				this.yDP *= 0.5f;
				this.fontDP *= 1.7f;
			}

			// RELATIVE_TO_SELF values are fractions of the view's own width, so -1 to 0 slides in
			// from one full width to the left; only the two incoming animations have a start
			// offset.
			this.ani_appearFromLeft = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			this.ani_appearFromLeft.setDuration(ani_duration);
			this.ani_appearFromLeft.setStartOffset(ani_duration);
			this.ani_appearFromLeft.setInterpolator(new AccelerateDecelerateInterpolator());
			this.ani_appearFromRight = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			this.ani_appearFromRight.setDuration(ani_duration);
			this.ani_appearFromRight.setStartOffset(ani_duration);
			this.ani_appearFromRight.setInterpolator(new AccelerateDecelerateInterpolator());
			this.ani_disappearToLeft = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			this.ani_disappearToLeft.setDuration(ani_duration);
			this.ani_disappearToLeft.setInterpolator(new AccelerateDecelerateInterpolator());
			this.ani_disappearToRight = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			this.ani_disappearToRight.setDuration(ani_duration);
			this.ani_disappearToRight.setInterpolator(new AccelerateDecelerateInterpolator());

			// Must run before onOrientationChanged, which only re-parents the views created here.
			createLayouts();
			onOrientationChanged(this.orientation);
		}
	}

	/**
	 * 퍼미션 종료시 호출될 이벤트 리스너를 설정한다.
	 * @param listener 이벤트 리스너 객체
	 */
	public void setOnFinishedListener(OnFinishedListener listener) {
		this.finishedListener = listener;
	}

	/**
	 * 화면의 Orientation이 변경시 호출하여 레이아웃을 재설정한다.
	 * @param orientation 새로 설정된 Orientation 값
	 */
	public void onOrientationChanged(int orientation) {
		// Both branches attach the page indicator block, flipper and button block in that order
		// with weights 20, 10 and 22, splitting spare vertical space in that ratio. Any
		// orientation other than landscape gets the portrait arrangement.
		switch(orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			// Every view is detached first because addView throws IllegalStateException for a view
			// that already has a parent, and the indicator wrapper may sit in either the page
			// indicator block or the button block from the previous call.
			removeAllViews();
			layout_pagePointBlock.removeAllViews();
			layout_buttonBlock.removeAllViews();

			// 사진과 카피가 좌우로 배치된다.
			layout_flipperPhone.setOrientation(LinearLayout.HORIZONTAL);
			layout_flipperPhone.setGravity(Gravity.FILL_VERTICAL);
			// Scaled top padding; with yDP 1.8375 this is (int)(73 * 1.8375) = 134 pixels.
			tv_flipperPhoneText.setPadding(0, yDP(73), 0, 0);

			layout_flipperStorage.setOrientation(LinearLayout.HORIZONTAL);
			layout_flipperStorage.setGravity(Gravity.FILL_VERTICAL);
			tv_flipperStorageText.setPadding(0, yDP(73), 0, 0);

			// 하단버튼과 화살표 버튼, 페이지 인디케이터가 좌우로 배치된다.
			RelativeLayout.LayoutParams landscapeSkipButtonPrams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			landscapeSkipButtonPrams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			landscapeSkipButtonPrams.addRule(RelativeLayout.CENTER_VERTICAL);
			layout_buttonBlock.addView(tv_skipButton, landscapeSkipButtonPrams);

			RelativeLayout.LayoutParams landscapeArrowButtonPrams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			landscapeArrowButtonPrams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			landscapeArrowButtonPrams.addRule(RelativeLayout.CENTER_VERTICAL);
			layout_buttonBlock.addView(iv_arrowButton, landscapeArrowButtonPrams);

			RelativeLayout.LayoutParams pagePointWrapPrams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			pagePointWrapPrams.addRule(RelativeLayout.CENTER_IN_PARENT);
			// In landscape the dots sit centered between skip and arrow, leaving the page
			// indicator block empty but still taking its weighted share of height.
			layout_buttonBlock.addView(layout_pagePointWrap, pagePointWrapPrams);

			this.addView(layout_pagePointBlock, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 20.0f));
			this.addView(layout_flipperBlock, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 10.0f));
			this.addView(layout_buttonBlock, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 22.0f));
			break;
		case Configuration.ORIENTATION_PORTRAIT:
		case Configuration.ORIENTATION_SQUARE:
		case Configuration.ORIENTATION_UNDEFINED:
		default:
			removeAllViews();
			layout_pagePointBlock.removeAllViews();
			layout_buttonBlock.removeAllViews();
			// In portrait the dots go back into the top block, above the flipper.
			layout_pagePointBlock.addView(layout_pagePointWrap);

			// 사진과 카피가 상하로 배치된다.
			layout_flipperPhone.setOrientation(LinearLayout.VERTICAL);
			layout_flipperPhone.setGravity(Gravity.CENTER_HORIZONTAL);
			tv_flipperPhoneText.setPadding(0, yDP(90), 0, 0);

			layout_flipperStorage.setOrientation(LinearLayout.VERTICAL);
			layout_flipperStorage.setGravity(Gravity.CENTER_HORIZONTAL);
			tv_flipperStorageText.setPadding(0, yDP(90), 0, 0);

			// 하단버튼과 화살표 버튼이 좌우로 배치된다.
			RelativeLayout.LayoutParams portraitSkipButtonPrams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			portraitSkipButtonPrams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			portraitSkipButtonPrams.addRule(RelativeLayout.CENTER_VERTICAL);
			layout_buttonBlock.addView(tv_skipButton, portraitSkipButtonPrams);

			RelativeLayout.LayoutParams portraitArrowButtonPrams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			portraitArrowButtonPrams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			portraitArrowButtonPrams.addRule(RelativeLayout.CENTER_VERTICAL);
			layout_buttonBlock.addView(iv_arrowButton, portraitArrowButtonPrams);

			this.addView(layout_pagePointBlock, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 20.0f));
			this.addView(layout_flipperBlock, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 10.0f));
			this.addView(layout_buttonBlock, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 22.0f));
			break;
		}
	}

	/**
	 * 뒤로가기 버튼이 눌렸을때 호출, 화면을 닫는다.
	 */
	public void onBackKeyDown() {
		// Only the first of back key or skip reaches finish through these guarded paths.
		if(!finishCalled) {
			finishCalled = true;
			finish();
		}
	}

	/**
	 * 레이아웃이 종료될때 호출된다.
	 */
	public void finish() {
		// Has no guard of its own: each call notifies the listener again if one is set.
		if(finishedListener != null)
			finishedListener.onFinished();
	}

	/**
	 * 아무 동작도 하지 않는다.
	 */
	@Deprecated
	public void release() {

	}

	@SuppressLint({ "RtlHardcoded", "ClickableViewAccessibility" })
	private void createLayouts() {
		this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		this.setBackgroundColor(color_background);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.TOP);
		// Horizontal padding of 40 scaled units; for example xDP 1.8375 gives 73 pixels on each
		// side.
		this.setPadding(xDP(40), 0, xDP(40), 0);

		// FlipperBlock 페이지 인디케이터
		iv_pagePoint1 = new ImageView(activity);
		iv_pagePoint1.setImageResource(Resource.getDrawableId(activity, "hive_auth_checkpermission_01_page_point_on"));
		iv_pagePoint1.setPadding(xDP(10), yDP(10), xDP(10), yDP(10));

		iv_pagePoint2 = new ImageView(activity);
		iv_pagePoint2.setImageResource(Resource.getDrawableId(activity, "hive_auth_checkpermission_01_page_point_off"));
		iv_pagePoint2.setPadding(xDP(10), yDP(10), xDP(10), yDP(10));

		// 페이지 인디케이터가 감싸진 레이아웃
		layout_pagePointBlock = new LinearLayout(activity);
		layout_pagePointBlock.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		layout_pagePointBlock.setBackgroundColor(Color.TRANSPARENT);
		layout_pagePointBlock.setGravity(Gravity.CENTER);

		// 페이지 인디케이터의 각 페이지 포인트가 감싸진 레이아웃
		layout_pagePointWrap = new LinearLayout(activity);
		layout_pagePointWrap.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		layout_pagePointWrap.setBackgroundColor(Color.TRANSPARENT);
		layout_pagePointWrap.setOrientation(LinearLayout.HORIZONTAL);
		layout_pagePointWrap.setGravity(Gravity.CENTER);

		// FlipperBlock 제1페이지 안드로이드핸드폰 이미지
		iv_flipperPhoneImage = new ImageView(activity);
		iv_flipperPhoneImage.setImageResource(Resource.getDrawableId(activity, "hive_auth_checkpermission_03_img_phone"));
		iv_flipperPhoneImage.setPadding(xDP(122), yDP(54), xDP(42), 0);

		// FlipperBlock 제1페이지 안드로이드 핸드폰 카피
		LinearLayout.LayoutParams flopperTextParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tv_flipperPhoneText = new TextFitTextView(activity);
		tv_flipperPhoneText.setLayoutParams(flopperTextParam);
		tv_flipperPhoneText.setTextColor(color_flipperText);
		tv_flipperPhoneText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tv_flipperPhoneText.setLineSpacing(1.1f, 1.1f);
		// Gravity.START exists from API level 14; older platforms fall back to LEFT.
		if(Build.VERSION.SDK_INT < 14)
			tv_flipperPhoneText.setGravity(Gravity.LEFT);
		else
			tv_flipperPhoneText.setGravity(android.view.Gravity.START);
		tv_flipperPhoneText.setText(flipperText[0]);

		// FlipperBlock 제2페이지 안드로이드 SD카드 이미지
		iv_flipperStorageImage = new ImageView(activity);
		iv_flipperStorageImage.setImageResource(Resource.getDrawableId(activity, "hive_auth_checkpermission_02_img_sdcard"));
		iv_flipperStorageImage.setPadding(0, 0, xDP(114), 0);

		// FlipperBlock 제2페이지 안드로이드 SD카드 카피
		tv_flipperStorageText = new TextFitTextView(activity);
		tv_flipperStorageText.setLayoutParams(flopperTextParam);
		tv_flipperStorageText.setTextColor(color_flipperText);
		tv_flipperStorageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tv_flipperStorageText.setLineSpacing(1.1f, 1.1f);
		if(Build.VERSION.SDK_INT < 14)
			tv_flipperStorageText.setGravity(Gravity.LEFT);
		else
			tv_flipperStorageText.setGravity(android.view.Gravity.START);
		tv_flipperStorageText.setText(flipperText[1]);

		// FlipperBlock Touch이벤트와 FlippingBlock 포함한 FlipperBlock 감싸는 레이아웃
		layout_flipperBlock = new ViewFlipper(activity);
		// A horizontal move of more than 50 raw pixels between down and up counts as a swipe: down
		// at 400 and up at 300 gives -100 and goes forward, while a move of +80 goes back.
		// Returning true keeps the flipper receiving the rest of the gesture so ACTION_UP arrives.
		layout_flipperBlock.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)
					preTouchPosX = (int)event.getX();
				if(event.getAction() == MotionEvent.ACTION_UP) {
					int touchPosX = (int)event.getX();
					int distance = touchPosX - preTouchPosX;
					if(distance < -50)
						moveNextView();
					else if(distance > 50)
						movePreviousView();
					preTouchPosX = touchPosX;
				}
				return true;
			}
		});

		// FlipperBlock 제1페이지 레이아웃
		layout_flipperPhone = new LinearLayout(activity);
		layout_flipperPhone.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		layout_flipperPhone.setBackgroundColor(Color.TRANSPARENT);

		// FlipperBlock 제2페이지 레이아웃
		layout_flipperStorage = new LinearLayout(activity);
		layout_flipperStorage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		layout_flipperStorage.setBackgroundColor(Color.TRANSPARENT);

		// 하단 버튼 Layout
		RelativeLayout.LayoutParams skipButtonParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		skipButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		skipButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
		tv_skipButton = new TextFitTextView(activity);
		tv_skipButton.setLayoutParams(skipButtonParams);
		tv_skipButton.setTextColor(color_buttonText);
		tv_skipButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		// 굵은 글씨 Flag를 추가함
		tv_skipButton.setPaintFlags(tv_skipButton.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		tv_skipButton.setPadding(0, yDP(20), xDP(40), yDP(20));
		tv_skipButton.setText(flipperText[2]);
		// Acts on the touch events it receives, not on a completed click; returning false leaves
		// the event unconsumed.
		tv_skipButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(!finishCalled) {
					finishCalled = true;
					finish();
				}
				return false;
			}
		});

		RelativeLayout.LayoutParams arrowButtonParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		arrowButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		arrowButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
		iv_arrowButton = new ImageView(activity);
		iv_arrowButton.setLayoutParams(arrowButtonParams);
		iv_arrowButton.setImageResource(Resource.getDrawableId(activity, "hive_auth_checkpermission_00_arrow"));
		iv_arrowButton.setPadding(xDP(60), yDP(20), 0, yDP(20));
		// Advances through moveNextView as long as finishCalled is false; the event is left
		// unconsumed.
		iv_arrowButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(!finishCalled) {
					moveNextView();
				}
				return false;
			}
		});

		layout_buttonBlock = new RelativeLayout(activity);
		layout_buttonBlock.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		layout_flipperPhone.addView(iv_flipperPhoneImage);
		layout_flipperPhone.addView(tv_flipperPhoneText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		layout_flipperStorage.addView(iv_flipperStorageImage);
		layout_flipperStorage.addView(tv_flipperStorageText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// 단일 페이지 케이스는 해당 페이지만, 나머지는 두 페이지 모두 표시한다.
		switch(checkPermissionCase) {
		case 3:
		case 4:
			layout_pagePointWrap.addView(iv_pagePoint1);
			layout_flipperBlock.addView(layout_flipperPhone);
			break;
		case 5:
		case 6:
			layout_pagePointWrap.addView(iv_pagePoint1);
			layout_flipperBlock.addView(layout_flipperStorage);
			break;
		default:
			layout_pagePointWrap.addView(iv_pagePoint1);
			layout_pagePointWrap.addView(iv_pagePoint2);
			layout_flipperBlock.addView(layout_flipperPhone);
			layout_flipperBlock.addView(layout_flipperStorage);
			break;
		}
		// Set before any in or out animation is assigned, so the first page appears without
		// sliding.
		layout_flipperBlock.setDisplayedChild(0);
	}

	/**
	 * Single-page cases finish at once without checking or setting finishCalled. With two pages,
	 * child 1 is the storage page and the last one, so advancing from it marks finishCalled and
	 * finishes; otherwise the next page slides in from the right and the dots are updated.
	 */
	private void moveNextView() {
		switch(this.checkPermissionCase) {
		case 3:
		case 4:
		case 5:
		case 6:
			finish();
			break;
		default:
			if(layout_flipperBlock.getDisplayedChild() == 1) {
				finishCalled = true;
				finish();
			} else {
				layout_flipperBlock.setInAnimation(ani_appearFromRight);
				layout_flipperBlock.setOutAnimation(ani_disappearToLeft);
				layout_flipperBlock.showNext();
				pagePointChanged(layout_flipperBlock.getDisplayedChild());
			}
			break;
		}
	}

	/**
	 * ViewFlipper wraps around, so going back from child 0 shows the last child; with two pages a
	 * right swipe on the first page shows the second, and with one page the same child stays.
	 */
	private void movePreviousView() {
		layout_flipperBlock.setInAnimation(ani_appearFromLeft);
		layout_flipperBlock.setOutAnimation(ani_disappearToRight);
		layout_flipperBlock.showPrevious();
		pagePointChanged(layout_flipperBlock.getDisplayedChild());
	}

	/**
	 * Turns both dots off, then lights the dot for the given page; any value other than 1 lights
	 * the first dot.
	 */
	private void pagePointChanged(int page) {
		iv_pagePoint1.setImageResource(Resource.getDrawableId(activity, "hive_auth_checkpermission_01_page_point_off"));
		iv_pagePoint2.setImageResource(Resource.getDrawableId(activity, "hive_auth_checkpermission_01_page_point_off"));
		switch(page) {
		case 1:
			iv_pagePoint2.setImageResource(Resource.getDrawableId(activity, "hive_auth_checkpermission_01_page_point_on"));
			break;
		case 0:
		default:
			iv_pagePoint1.setImageResource(Resource.getDrawableId(activity, "hive_auth_checkpermission_01_page_point_on"));
			break;
		}
	}

	private float fontSize(float size) {
		// For example a size of 24 with fontDP 1.5 gives 16.
		return size / fontDP;
	}

	private int xDP(int num) {
		// The cast truncates toward zero: 10 * 1.8375 = 18.375 becomes 18 pixels.
		return (int) ((float) num * xDP);
	}

	private int yDP(int num) {
		return (int) ((float) num * yDP);
	}

	/**
	 * A TextView that, when fit is on, shrinks its text after each draw until its first line's
	 * baseline is within maxHeight.
	 */
	class TextFitTextView extends TextView {
		boolean fit = false;
		int maxHeight = -1;

		public TextFitTextView(Context context) {
			super(context);

		}

		public TextFitTextView(Context context, AttributeSet attrs) {
			super(context, attrs);

		}

		public TextFitTextView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);

		}

		public void setFitTextToBox(Boolean fit) {
			// Passes -1 as the limit, and _shrinkToFit acts only when maxHeight is positive, so
			// this overload alone never shrinks the text.
			setFitTextToBox(fit, -1);
		}

		public void setFitTextToBox(Boolean fit, int maxHeight) {
			this.fit = fit;
			this.maxHeight = maxHeight;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// Runs after drawing so the layout and line bounds reflect the current text.
			if (fit) _shrinkToFit();
		}

		protected void _shrinkToFit(){
			Rect r = new Rect();
			int topOfLastLine = getLineBounds(0, r); 

			float size = getTextSize();
			// Each pass lowers the size by 1 and checks again, stopping once the baseline is no
			// longer past maxHeight.
			if (maxHeight > 0){
				if (topOfLastLine > maxHeight){
					setTextSize(size -= 1.0f);
					_shrinkToFit();
				}
			}
		}
	}
}
