/*
 * Shows promotion web content inside a banner layout with back, forward, refresh and close buttons
 * in a bottom bar. onCreateView inflates a portrait or landscape layout into this view, starts the
 * web view with an optional request body built from the payload, then wires the buttons.
 * onCreateWebView hands the layout's WebView and progress bars to PromotionView, and every button
 * handler acts on the WebView stored there. The history listener kept in mWebviewHistoryListener
 * reads the WebView's back/forward list to enable or grey out the buttons. The three size methods
 * let PromotionView read the root frame's size, compute a target size from the screen, and resize
 * the frame.
 */
package com.galvivo.impl.promotion;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.galvivo.Configuration;
import com.galvivo.Promotion;
import com.galvivo.base.Android;
import com.galvivo.base.Logger;
import com.galvivo.base.Resource;

import org.json.JSONObject;

public class PromotionCustomViewBanner extends PromotionView {
	/**
	 * Set by onCreateWebView from the inflated layout; the click handlers and the history listener
	 * all act on it, so a tap before it is set would throw NullPointerException.
	 */
	private WebView myWebview;
    /**
     * The four buttons are looked up and styled in initButtons and reassigned each time it runs.
     */
    ImageView btnPrev;
    ImageView btnNext;
    ImageView btnRefresh;
    ImageView btnClose;

	/**
	 * Delegates entirely to PromotionView; the layout, WebView and buttons are set up later in
	 * onCreateView.
	 */
	public PromotionCustomViewBanner(Context context, String linkUrl, PromotionViewRequirementListener requirementListener){
	    super(context, linkUrl, requirementListener);
    }

    public PromotionCustomViewBanner(Context context, PromotionNetwork.ResponseInit.WebviewInfo webviewInfo, String pageVisibilityName , PromotionViewRequirementListener requirementListener) {
        super(context, webviewInfo, pageVisibilityName, requirementListener);
    }
    @Override
    protected void onCreateView(String restfulId, JSONObject payload) {
        // The layout is picked once from the orientation at creation time. Passing this as root
        // attaches the layout's children to this view, and inflate then returns this view, so
        // mRoot is this instance.
        if (getResources().getConfiguration().orientation==android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            mRoot = (PromotionView) inflate(mContext, Resource.getLayoutId(mContext, "promotion_customview_v2_banner_portrait"), this);
        } else {
            mRoot = (PromotionView) inflate(mContext, Resource.getLayoutId(mContext, "promotion_customview_v2_banner_landscape"), this);
        }

        // With no payload req stays null and showWebView gets no request body; otherwise the
        // payload is wrapped by PromotionNetwork and passed on as JSON text.
        String req = null;
        if(payload != null){
            req = PromotionNetwork.getInstance().generateRequestObject(payload).toString();
        }

        showWebView(FillType.FULLSCREEN, restfulId, req);
        // initButtons must come after the inflate because it finds its views in the inflated
        // layout; a missing id would make its later calls throw NullPointerException.
        initButtons(mRequirementListener);
    }

    @Override
    void applyNewRootViewSize(Point size) {
        // Writes the size as pixel width and height on the root frame's layout params;
        // setLayoutParams requests a new layout so the change takes effect. The cast throws
        // ClassCastException unless the frame's params are FrameLayout.LayoutParams.
        FrameLayout layoutRoot;
        layoutRoot = (FrameLayout) findViewById(Resource.getViewId(Configuration.getContext(), "promotion_customview_v2_root"));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutRoot.getLayoutParams();
        params.width = size.x;
        params.height = size.y;
        layoutRoot.setLayoutParams(params);
    }

    @Override
    Point getRootViewSize() {
        // Returns the layout-param values, not the measured size, so a dimension can be
        // MATCH_PARENT (-1) or WRAP_CONTENT (-2) when the layout declares it that way.
        FrameLayout layoutRoot;
        layoutRoot = (FrameLayout) findViewById(Resource.getViewId(Configuration.getContext(), "promotion_customview_v2_root"));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutRoot.getLayoutParams();
        Point currentDialogSize = new Point(params.width, params.height);
        return currentDialogSize;
    }

    @Override
    public Point getNewRootViewSize(Point currentSize) {
        // activity stays null when the configured context is not an Activity, which skips both the
        // status-bar subtraction and the multi-window check.
        Activity activity = null;
        Context context = Configuration.getContext();
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        int systemUiVisibility = getSystemUiVisibility();
        Point pt;

        // Without LAYOUT_FULLSCREEN the content sits below the status bar, so its height is
        // removed: a 1080x1920 display with a 63-pixel status bar gives 1080x1857.
        if ((systemUiVisibility & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) == 0) {
            pt = Android.getDisplaySize(Configuration.getContext());
            pt.y -= activity != null ? Android.getStatusBarHeight(activity) : 0;
        } else if (Build.VERSION.SDK_INT >= 24 && activity != null && activity.isInMultiWindowMode()) {
            // In multi-window mode (API 24 and above) the getDisplaySize result is used unchanged,
            // with no status-bar subtraction.
            pt = Android.getDisplaySize(Configuration.getContext());
        } else {
            // Full-screen layout in a single window uses the real display size.
            pt = Android.getRealDisplaySize(Configuration.getContext());
        }

        Logger.i(Promotion.TAG, "Android.getDisplaySize (" + pt.x + ", " + pt.y + ")");

        return pt;
    }

	@Override
	protected WebView onCreateWebView(WebView view) {
		// The found WebView is returned in place of the one passed in; the two progress bars go
		// into PromotionView's fields.
		myWebview = (WebView) findViewById(Resource.getViewId(Configuration.getContext(),"promotion_customview_v2_webview"));
		promotion_view_spinner = (ProgressBar) findViewById(Resource.getViewId(Configuration.getContext(), "promotion_view_spinner"));
        promotion_customview_loading_progress = (ProgressBar) findViewById(Resource.getViewId(Configuration.getContext(), "promotion_customview_v2_loadingbar"));
		return myWebview;
	}

	private void initButtons(final PromotionViewRequirementListener listener) {
        LinearLayout bottomLayout = (LinearLayout) findViewById(Resource.getViewId(Configuration.getContext(), "promotion_customview_v2_bottom"));
        LinearLayout bgLayout = (LinearLayout) findViewById(Resource.getViewId(Configuration.getContext(), "promotion_customview_v2_bg"));
        btnPrev = (ImageView) findViewById(Resource.getViewId(Configuration.getContext(), "promotion_customview_v2_btn_prev"));
        btnNext = (ImageView) findViewById(Resource.getViewId(Configuration.getContext(), "promotion_customview_v2_btn_next"));
        btnRefresh = (ImageView) findViewById(Resource.getViewId(Configuration.getContext(), "promotion_customview_v2_btn_refresh"));
        btnClose = (ImageView) findViewById(Resource.getViewId(Configuration.getContext(), "promotion_customview_v2_btn_close"));

        // Colours apply only when the webview info carries appearance data; Color.parseColor
        // throws IllegalArgumentException on a value it cannot parse.
        if (mWebviewInfo != null && mWebviewInfo.appearance != null) {
            // getCurrent() gives the drawable the background currently shows, which must be a
            // GradientDrawable or the cast throws ClassCastException; frame_color fills it and
            // also tints all four icons.
            GradientDrawable drawable = (GradientDrawable) bgLayout.getBackground().getCurrent();
            drawable.setColor(Color.parseColor(mWebviewInfo.appearance.frame_color));
            bottomLayout.setBackgroundColor(Color.parseColor(mWebviewInfo.appearance.navbar_color));
            btnPrev.setColorFilter(Color.parseColor(mWebviewInfo.appearance.frame_color));
            btnNext.setColorFilter(Color.parseColor(mWebviewInfo.appearance.frame_color));
            btnRefresh.setColorFilter(Color.parseColor(mWebviewInfo.appearance.frame_color));
            btnClose.setColorFilter(Color.parseColor(mWebviewInfo.appearance.frame_color));
        }

        // Icons are set whether or not appearance data exists; a colour filter already set on an
        // ImageView stays applied to the new image.
        btnPrev.setImageResource(Resource.getDrawableId(Configuration.getContext(),"promotion_customview_btn_prev_vector"));
        btnNext.setImageResource(Resource.getDrawableId(Configuration.getContext(),"promotion_customview_btn_next_vector"));
        btnRefresh.setImageResource(Resource.getDrawableId(Configuration.getContext(),"promotion_customview_btn_refresh_vector"));
        btnClose.setImageResource(Resource.getDrawableId(Configuration.getContext(),"promotion_customview_btn_close_vector"));

        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                // The offset is passed to goBackOrForward as a relative step count; zero would
                // leave the page where it is, so it is skipped.
                if (getBackUrlIndex() != 0) {
                    myWebview.goBackOrForward(getBackUrlIndex());
                }
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                // Same rule for the forward offset.
                if (getForwardUrlIndex() != 0) {
                    myWebview.goBackOrForward(getForwardUrlIndex());
                }
            }
        });

        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                // Refresh stays tappable with an empty history and is greyed out only on the error
                // page by the listener below.
                myWebview.reload();
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                // The history listener is cleared before closing is requested, so history checks
                // made through that field no longer touch the buttons; the listener given to
                // initButtons, mRequirementListener, is then asked to close the root.
                if(mWebviewHistoryListener != null){
                    mWebviewHistoryListener = null;
                }
                listener.shouldViewClosed(mRoot);
            }
        });

        // Each call copies the WebView's back/forward list and recomputes the prev, next and
        // refresh states from it; the close button is never changed here.
        mWebviewHistoryListener = new PromotionWebviewHistoryListener() {
            @Override
            public void checkHistoryAndUpdateButtons() {
                boolean isCurrentUrlErrorHtml = false;
                WebBackForwardList historyList = myWebview.copyBackForwardList();

                // Empty or missing history: nothing to go back or forward to, but a reload is
                // still offered.
                if (historyList == null || (historyList != null && historyList.getSize() == 0)) {
                    updateButtons(btnPrev, false);
                    updateButtons(btnNext, false);
                    updateButtons(btnRefresh, true);
                } else {
                    WebHistoryItem currentHistoryItem = historyList.getItemAtIndex(historyList.getCurrentIndex());
                    // The match is by substring, so any URL containing that file name, including
                    // one with a query string, counts as the embedded error page.
                    if (currentHistoryItem != null && currentHistoryItem.getUrl().contains("hive_error_embed.html")) {
                        isCurrentUrlErrorHtml = true;
                    }

                    if (isCurrentUrlErrorHtml) {
                        //disable all button if current page is error html
                        updateButtons(btnPrev, false);
                        updateButtons(btnNext, false);
                        updateButtons(btnRefresh, false);
                    } else {
                        // Each direction is enabled only when its offset is nonzero, the same test
                        // the click handlers use, so an enabled arrow always moves the page.
                        if (getBackUrlIndex() == 0) {
                            updateButtons(btnPrev, false);
                        } else {
                            updateButtons(btnPrev, true);
                        }

                        if (getForwardUrlIndex() == 0) {
                            updateButtons(btnNext, false);
                        } else {
                            updateButtons(btnNext, true);
                        }
                        updateButtons(btnRefresh, true);
                    }
                }
            }
        };
	}

    /**
     * Like initButtons, this applies colours from mWebviewInfo.appearance only when appearance
     * data exists.
     */
    private void updateButtons(ImageView button, boolean isEnabled) {
        // Enabled buttons get frame_color, the tint initButtons gives, so re-enabling restores
        // their first look; disabled ones get navbar_button_inactive_color.
        button.setEnabled(isEnabled);
        if (mWebviewInfo == null || mWebviewInfo.appearance == null) {
            return;
        }
        if (isEnabled) {
            button.setColorFilter(Color.parseColor(mWebviewInfo.appearance.frame_color));
        } else {
            button.setColorFilter(Color.parseColor(mWebviewInfo.appearance.navbar_button_inactive_color));
        }
    }
}
