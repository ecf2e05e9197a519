/*
 * Shows promotion web content in a full-size layout with a bottom bar of back, forward, refresh
 * and close buttons. onCreateView picks a portrait or landscape layout, inflates it into this
 * view, starts the web view with a request body built from the payload when there is one, and then
 * wires the buttons. onCreateWebView gives PromotionView the layout's WebView and progress bars,
 * and all button actions go through that WebView. A history listener stored in
 * mWebviewHistoryListener recomputes which buttons are usable from the WebView's back/forward
 * list, while the size methods read and resize the root frame to fit the screen.
 */
package com.galvivo.impl.promotion;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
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

public class PromotionCustomViewFullscreen extends PromotionView {
    /**
     * Assigned in onCreateWebView; the click handlers and history listener dereference it, so it
     * must be set before any button is tapped or history is checked.
     */
    private WebView myWebview;
    /**
     * Looked up, tinted and given click handlers in initButtons.
     */
    ImageView btnPrev;
    ImageView btnNext;
    ImageView btnRefresh;
    ImageView btnClose;

	/**
	 * Only passes its arguments to PromotionView; views are found later in onCreateView.
	 */
	public PromotionCustomViewFullscreen(Context context, String linkUrl, PromotionViewRequirementListener requirementListener){
        super(context, linkUrl, requirementListener);
    }

    public PromotionCustomViewFullscreen(Context context, PromotionNetwork.ResponseInit.WebviewInfo webviewInfo, String pageVisibilityName , PromotionViewRequirementListener requirementListener) {
        super(context, webviewInfo, pageVisibilityName, requirementListener);
    }

    @Override
    protected void onCreateView(String restfulId, JSONObject payload) {
        // Orientation is read once here, so the chosen layout stays the same until the view is
        // created again. inflate with this as root returns this view, making mRoot this instance.
        if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            mRoot = (PromotionView) inflate(mContext, Resource.getLayoutId(mContext, "promotion_customview_v2_full_portrait"), this);
        } else {
            mRoot = (PromotionView) inflate(mContext, Resource.getLayoutId(mContext, "promotion_customview_v2_full_landscape"), this);
        }

        // req is left null when there is no payload; otherwise PromotionNetwork builds a request
        // object from it and its JSON text is sent.
        String req = null;
        if(payload != null){
            req = PromotionNetwork.getInstance().generateRequestObject(payload).toString();
        }

        showWebView(FillType.FULLSCREEN, restfulId, req);
        // initButtons runs after the inflate since every view it looks up lives in the inflated
        // layout.
        initButtons(mRequirementListener);
    }

    @Override
    void applyNewRootViewSize(Point size) {
        // Stores the pixel size on the root frame's layout params and reapplies them so a new
        // layout pass uses them; the cast needs the params to be FrameLayout.LayoutParams.
        FrameLayout layoutRoot;
        layoutRoot = (FrameLayout) findViewById(Resource.getViewId(Configuration.getContext(), "promotion_customview_v2_root"));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutRoot.getLayoutParams();
        params.width = size.x;
        params.height = size.y;
        layoutRoot.setLayoutParams(params);
    }

    @Override
    Point getRootViewSize() {
        // Reports the declared layout-param width and height rather than a measured size, so
        // MATCH_PARENT (-1) or WRAP_CONTENT (-2) can come back.
        FrameLayout layoutRoot;
        layoutRoot = (FrameLayout) findViewById(Resource.getViewId(Configuration.getContext(), "promotion_customview_v2_root"));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutRoot.getLayoutParams();
        Point currentDialogSize = new Point(params.width, params.height);
        return currentDialogSize;
    }

    @Override
    public Point getNewRootViewSize(Point currentSize) {
        // A non-Activity context leaves activity null, so no status-bar height is subtracted and
        // multi-window mode is never detected.
        Activity activity = null;
        Context context = Configuration.getContext();
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        int systemUiVisibility = getSystemUiVisibility();
        Point pt;

        // When content is not laid out under the status bar its height is subtracted: a 1440x2560
        // display with an 84-pixel status bar yields 1440x2476.
        if ((systemUiVisibility & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) == 0) {
            pt = Android.getDisplaySize(Configuration.getContext());
            pt.y -= activity != null ? Android.getStatusBarHeight(activity) : 0;
        } else if (Build.VERSION.SDK_INT >= 24 && activity != null && activity.isInMultiWindowMode()) {
            // A multi-window activity on API 24 or later takes the getDisplaySize result as is.
            pt = Android.getDisplaySize(Configuration.getContext());
        } else {
            // Remaining case: full-screen layout outside multi-window, sized to the real display.
            pt = Android.getRealDisplaySize(Configuration.getContext());
        }

        Logger.i(Promotion.TAG, "Android.getDisplaySize (" + pt.x + ", " + pt.y + ")");
        return pt;
    }

	@Override
	protected WebView onCreateWebView(WebView view) {
        // The WebView found by id is returned instead of the argument, and the spinner and loading
        // bar are stored in PromotionView's fields.
        myWebview = (WebView) findViewById(Resource.getViewId(Configuration.getContext(), "promotion_customview_v2_webview"));
        promotion_view_spinner = (ProgressBar) findViewById(Resource.getViewId(Configuration.getContext(), "promotion_view_spinner"));
        promotion_customview_loading_progress = (ProgressBar) findViewById(Resource.getViewId(Configuration.getContext(), "promotion_customview_v2_loadingbar"));
		return myWebview;
	}

    private void initButtons(final PromotionViewRequirementListener listener) {
        LinearLayout bottomLayout = (LinearLayout) findViewById(Resource.getViewId(Configuration.getContext(), "promotion_customview_v2_bottom"));
        btnPrev = (ImageView) findViewById(Resource.getViewId(Configuration.getContext(), "promotion_customview_v2_btn_prev"));
        btnNext = (ImageView) findViewById(Resource.getViewId(Configuration.getContext(), "promotion_customview_v2_btn_next"));
        btnRefresh = (ImageView) findViewById(Resource.getViewId(Configuration.getContext(), "promotion_customview_v2_btn_refresh"));
        btnClose = (ImageView) findViewById(Resource.getViewId(Configuration.getContext(), "promotion_customview_v2_btn_close"));
        // Without appearance data the bottom bar and icons keep the layout's own colours; a colour
        // string Color.parseColor cannot read throws IllegalArgumentException.
        if (mWebviewInfo != null && mWebviewInfo.appearance != null) {
            bottomLayout.setBackgroundColor(Color.parseColor(mWebviewInfo.appearance.navbar_color));
            btnPrev.setColorFilter(Color.parseColor(mWebviewInfo.appearance.frame_color));
            btnNext.setColorFilter(Color.parseColor(mWebviewInfo.appearance.frame_color));
            btnRefresh.setColorFilter(Color.parseColor(mWebviewInfo.appearance.frame_color));
            btnClose.setColorFilter(Color.parseColor(mWebviewInfo.appearance.frame_color));
        }
        // These icons are set in every case; a colour filter applied above carries over to the new
        // image.
        btnPrev.setImageResource(Resource.getDrawableId(Configuration.getContext(),"promotion_customview_btn_prev_vector"));
        btnNext.setImageResource(Resource.getDrawableId(Configuration.getContext(),"promotion_customview_btn_next_vector"));
        btnRefresh.setImageResource(Resource.getDrawableId(Configuration.getContext(),"promotion_customview_btn_refresh_vector"));
        btnClose.setImageResource(Resource.getDrawableId(Configuration.getContext(),"promotion_customview_btn_close_vector"));

        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                // goBackOrForward treats the offset as a relative number of steps, so a zero
                // offset is skipped as it would not change the page.
                if (getBackUrlIndex() != 0) {
                    myWebview.goBackOrForward(getBackUrlIndex());
                }
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                // Same check for the forward offset.
                if (getForwardUrlIndex() != 0) {
                    myWebview.goBackOrForward(getForwardUrlIndex());
                }
            }
        });

        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                // Reload is available even with no history; only the error page disables it
                // through the listener.
                myWebview.reload();
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                // Dropping the history listener first means history checks made through that field
                // no longer update the buttons once closing starts; then mRequirementListener,
                // passed in as listener, is asked to close mRoot.
                if(mWebviewHistoryListener != null){
                    mWebviewHistoryListener = null;
                }
                listener.shouldViewClosed(mRoot);
            }
        });

        // Each call copies the back/forward list and sets prev, next and refresh from it; close is
        // left enabled throughout.
        mWebviewHistoryListener = new PromotionWebviewHistoryListener() {
            @Override
            public void checkHistoryAndUpdateButtons() {
                boolean isCurrentUrlErrorHtml = false;
                WebBackForwardList historyList = myWebview.copyBackForwardList();

                // An empty or missing history disables both arrows but keeps refresh.
                if (historyList == null || (historyList != null && historyList.getSize() == 0)) {
                    updateButtons(btnPrev, false);
                    updateButtons(btnNext, false);
                    updateButtons(btnRefresh, true);
                } else {
                    WebHistoryItem currentHistoryItem = historyList.getItemAtIndex(historyList.getCurrentIndex());
                    // Any URL containing the error page's file name counts, since the test is a
                    // substring match.
                    if (currentHistoryItem != null && currentHistoryItem.getUrl().contains("hive_error_embed.html")) {
                        isCurrentUrlErrorHtml = true;
                    }

                    if (isCurrentUrlErrorHtml) {
                        //disable all button if current page is error html
                        updateButtons(btnPrev, false);
                        updateButtons(btnNext, false);
                        updateButtons(btnRefresh, false);
                    } else {
                        // Arrows are enabled exactly when their offset is nonzero, the same
                        // condition the click handlers check.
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
     * Colours from mWebviewInfo.appearance are applied only when appearance data is present;
     * otherwise only the enabled state changes.
     */
    private void updateButtons(ImageView button, boolean isEnabled) {
        // Enabled buttons are tinted with frame_color, matching initButtons, and disabled ones
        // with navbar_button_inactive_color.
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
