/*
 * Builds a fixed-proportion promotion banner on top of a web view and scales it to fit the device
 * display. onCreateView works out whether the screen is landscape and sizes a CustomSizeView from
 * the matching design box. It then inflates the matching layout, loads the page through
 * showWebView and draws the outline images and their touch handlers with drawOutline. Finally it
 * calls resizeRootView. The ratio held in customSizeView is shared by the root size and every
 * outline bitmap, so the frame and its images grow or shrink together.
 */
package com.galvivo.impl.promotion;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.galvivo.Configuration;
import com.galvivo.Promotion;
import com.galvivo.base.Android;
import com.galvivo.base.Logger;
import com.galvivo.base.Resource;
import com.galvivo.base.TextFitTextView;

import org.json.JSONObject;

public class PromotionViewBanner extends PromotionView
{
    /**
     * Fits a fixed design box into the real display size and keeps the resulting scale factor for
     * the outline bitmaps.
     */
    public class CustomSizeView
    {
        public Point rootSize;

        /**
         * Design sizes of the banner box: 492x900 for portrait and 842x550 for landscape, in the
         * units the outline images are drawn for.
         */
        private final int rootWidthOriginal_Portrait = 492;
        private final int rootHeightOriginal_Portrait = 900;
        private final int rootWidthOriginal_Landscape = 842;
        private final int rootHeightOriginal_Landscape = 550;
        /**
         * Stays 0 until initialize runs; drawOutline multiplies every bitmap side by it.
         */
        public  float ratio = 0.f;

        /**
         * Picks the design box for the orientation and takes the smaller of the two
         * display-to-design ratios. For example, a 1080x2340 portrait display gives 1080/492 ≈
         * 2.195 and 2340/900 = 2.6, so ratio is about 2.195 and rootSize is about 1080x1975 after
         * truncation.
         */
        public void initialize(boolean isLandscape)
        {
            Point displaySize = Android.getRealDisplaySize(Configuration.getContext());
            float ratioWidth = (float)displaySize.x / (float)(isLandscape ? rootWidthOriginal_Landscape : rootWidthOriginal_Portrait);
            float ratioHeight = (float)displaySize.y / (float)(isLandscape ? rootHeightOriginal_Landscape : rootHeightOriginal_Portrait);
            // The smaller ratio keeps both sides inside the display, so the box fits and keeps its
            // aspect ratio.
            if (ratioWidth > ratioHeight)
                ratio = ratioHeight;
            else
                ratio = ratioWidth;

            rootSize = new Point ( (int)((float)(isLandscape ? rootWidthOriginal_Landscape : rootWidthOriginal_Portrait) * ratio)
                                 , (int)((float)(isLandscape ? rootHeightOriginal_Landscape : rootHeightOriginal_Portrait) * ratio) );
        }
    }

    /**
     * Null until onCreateView builds it, and drawOutline reads its rootSize and ratio, so it must
     * be set first.
     */
    private CustomSizeView customSizeView = null;

    public PromotionViewBanner(Context context, PromotionNetwork.ResponseInit.WebviewInfo webviewInfo, String param, PromotionViewRequirementListener requirementListener)
    {
        super(context, webviewInfo, param, requirementListener);
    }

    /**
     * Order matters here: the size must be known before drawOutline applies it, and the layout
     * must be inflated before any findViewById lookup in showWebView or drawOutline.
     */
    @Override
    protected void onCreateView(String url, JSONObject param)
    {
        // Android Device의 화면 사이즈를 얻어온다.
        Point displayRes = Android.getDisplaySize(mContext);

        // Rotation alone does not give the orientation, because a device whose natural shape is
        // wide reports ROTATION_0 while it is landscape.
        WindowManager windowService = (WindowManager)Configuration.getContext().getSystemService(Context.WINDOW_SERVICE);
        int orientation = windowService.getDefaultDisplay().getRotation();
        // True when the rotation and the display shape agree with a tall natural shape; then 90
        // and 270 mean landscape. Otherwise the mapping flips. For example, a 1920x1200 display at
        // ROTATION_0 fails both tests, so the else branch sets isLandscape to true. A square
        // display also lands in the else branch.
        if (((orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) && displayRes.y > displayRes.x) ||
            ((orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) && displayRes.x > displayRes.y))
        {
            if (orientation == Surface.ROTATION_0)
                isLandscape = false;
            else if (Surface.ROTATION_180 == orientation)
                isLandscape = false;
            else if (Surface.ROTATION_90 == orientation)
                isLandscape = true;
            else if (Surface.ROTATION_270 == orientation)
                isLandscape = true;
        }
        else
        {
            if (orientation == Surface.ROTATION_0)
                isLandscape = true;
            else if (Surface.ROTATION_180 == orientation)
                isLandscape = true;
            else if (Surface.ROTATION_90 == orientation)
                isLandscape = false;
            else if (Surface.ROTATION_270 == orientation)
                isLandscape = false;
        }

        // Built before inflation and drawOutline, which both depend on isLandscape and the
        // computed size.
        customSizeView = new CustomSizeView();
        customSizeView.initialize(isLandscape);

        // Layout Inflation.
        if (isLandscape)
            mRoot = (PromotionView)inflate(mContext, Resource.getLayoutId(mContext, "promotion_view_custom_landscape"), this);
        else
            mRoot = (PromotionView)inflate(mContext, Resource.getLayoutId(mContext, "promotion_view_custom_portrait"), this);

        // 네트워크 요청 command 넘길 JSON string을 만든다.
        String commandStr = PromotionNetwork.getInstance().generateRequestObject(param).toString();

        // WebView에 url을 로드. 그려준다.
        showWebView(FillType.BANNER, url, commandStr);

        // 버튼들을 그려준다.
        drawOutline(mWebviewInfo, mRequirementListener);

        // resize function를 호출
        resizeRootView();
    }

    /**
     * Writes the new size into the layout params of the custom root layout; setLayoutParams makes
     * the change take effect on the next layout pass.
     */
    @Override
    void applyNewRootViewSize(Point size)
    {
        RelativeLayout root = (RelativeLayout)findViewById(Resource.getViewId(Configuration.getContext(), "promotion_view_custom_root"));
        RelativeLayout.LayoutParams rootParams = (RelativeLayout.LayoutParams)root.getLayoutParams();

        rootParams.width = size.x;
        rootParams.height = size.y;

        root.setLayoutParams(rootParams);
    }

    /**
     * Returns the size stored in the layout params, not the measured size, so it reflects whatever
     * applyNewRootViewSize last wrote.
     */
    @Override
    Point getRootViewSize()
    {
        RelativeLayout root = (RelativeLayout)findViewById(Resource.getViewId(Configuration.getContext(), "promotion_view_custom_root"));
        RelativeLayout.LayoutParams rootParams = (RelativeLayout.LayoutParams)root.getLayoutParams();
        Point currentDialogSize = new Point(rootParams.width, rootParams.height);

        return currentDialogSize;
    }

    /**
     * Scales currentSize uniformly so that it fits the usable display area. currentSize needs
     * nonzero sides for the ratios to be finite.
     */
    @Override
    public Point getNewRootViewSize(Point currentSize)
    {
        Activity activity = null;
        Context context = Configuration.getContext();
        if (context instanceof Activity)
            activity = (Activity)context;

        Point newRootSize;
        Point displayRes;
        // When getSystemUI is nonzero, the app display size is used, minus the status bar height
        // if the context is an Activity. Otherwise, the real size is used, except in multi-window
        // mode on API 24 and above, where the window-sized display is used.
        if (Configuration.getSystemUI() != 0)
        {
            displayRes = Android.getDisplaySize(Configuration.getContext());
            displayRes.y -= (activity != null) ? Android.getStatusBarHeight(activity) : 0;
        }
        else
        {
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    && activity != null
                    && activity.isInMultiWindowMode() )
                displayRes = Android.getDisplaySize(Configuration.getContext());
            else
                displayRes = Android.getRealDisplaySize(Configuration.getContext());
        }

        // Every branch below computes the same thing, currentSize times min(displayW/currentW,
        // displayH/currentH). For a 2340x1080 display and an 842x550 box, the ratios are 2.779 and
        // 1.964, so the result is about 1653x1080.
        newRootSize = new Point();
        if (displayRes.x > displayRes.y)
        {
            if (currentSize.x > currentSize.y)
            {
                float widthRatio = (float) displayRes.x / (float) currentSize.x;
                float heightRatio = (float) displayRes.y / (float) currentSize.y;

                if (widthRatio > heightRatio)
                    widthRatio = heightRatio;

                newRootSize.x = (int) ((float) currentSize.x * widthRatio);
                newRootSize.y = (int) ((float) currentSize.y * widthRatio);
            }
            else
            {
                float widthRatio = (float) displayRes.x / (float) currentSize.x;
                float heightRatio = (float) displayRes.y / (float) currentSize.y;

                if (widthRatio > heightRatio)
                    widthRatio = heightRatio;

                newRootSize.x = (int) ((float) currentSize.x * widthRatio);
                newRootSize.y = (int) ((float) currentSize.y * widthRatio);
            }
        }
        else
        {
            if (currentSize.x > currentSize.y)
            {
                float widthRatio = (float) displayRes.x / (float) currentSize.x;
                float heightRatio = (float) displayRes.y / (float) currentSize.y;

                if (widthRatio > heightRatio)
                    widthRatio = heightRatio;

                newRootSize.x = (int) ((float) currentSize.x * widthRatio);
                newRootSize.y = (int) ((float) currentSize.y * widthRatio);
            }
            else
            {
                float widthRatio = (float) displayRes.x / (float) currentSize.x;
                float heightRatio = (float) displayRes.y / (float) currentSize.y;

                if (widthRatio > heightRatio)
                    widthRatio = heightRatio;

                newRootSize.x = (int) ((float) currentSize.x * widthRatio);
                newRootSize.y = (int) ((float) currentSize.y * widthRatio);
            }
        }

        return newRootSize;
    }

    /**
     * Ignores the passed view and returns the web view from the inflated layout. It also hides its
     * scroll bars and looks up the shared spinner.
     */
    @Override
    protected WebView onCreateWebView(WebView webView)
    {
        WebView webviewPromotion = (WebView) findViewById(Resource.getViewId(Configuration.getContext(), "promotion_view_custom_webview"));
        webviewPromotion.setVerticalScrollBarEnabled(false);
        webviewPromotion.setHorizontalScrollBarEnabled(false);
        // 스크롤(ACTION_MOVE) 이벤트는 소비해서 막는다.
        webviewPromotion.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Consuming only ACTION_MOVE stops the page from scrolling inside the fixed box,
                // while down and up still reach the WebView so taps keep working.
                if (event.getAction() == MotionEvent.ACTION_MOVE)
                    return true;

                return false;
            }
        });

        // Spinner
        promotion_view_spinner = (ProgressBar)findViewById(Resource.getViewId(Configuration.getContext(), "promotion_view_spinner"));

        return webviewPromotion;
    }

    /**
     * Sizes the root, fills the check-box label and loads the four outline images scaled by the
     * shared ratio. It then wires the check box and close box, both of which ask
     * requirementListener to close the view.
     */
    private void drawOutline(PromotionNetwork.ResponseInit.WebviewInfo webviewInfo, PromotionViewRequirementListener requirementListener)
    {
        // The root gets the computed design size first, so the outline images placed inside it
        // line up with the scaled bitmaps.
        applyNewRootViewSize(customSizeView.rootSize);

        ImageView bgOutlineUpper = (ImageView)findViewById(Resource.getViewId(Configuration.getContext(), "iv_promotion_view_custom_upper_outline"));
        ImageView bgOutlineLowerLeft = (ImageView)findViewById(Resource.getViewId(Configuration.getContext(), "iv_promotion_view_custom_lower_left_outline"));
        ImageView bgOutlineLowerLeft_ = (ImageView)findViewById(Resource.getViewId(Configuration.getContext(), "iv_promotion_view_custom_lower_left_outline_"));
        ImageView bgOutlineLowerRight = (ImageView)findViewById(Resource.getViewId(Configuration.getContext(), "iv_promotion_view_custom_lower_right_outline"));

        // The label fits its text to its box, since the box size changes with the ratio.
        TextFitTextView textview = (TextFitTextView)findViewById(Resource.getViewId(Configuration.getContext(), "tv_promotion_view_custom_lower_left_once_at_a_day"));
        textview.setFitTextToBox(true);
        textview.setText(PromotionWords.getTextForCustomSizeView(mContext));

        try {
            Bitmap upper = BitmapFactory.decodeResource(Configuration.getContext().getResources(), Resource.getDrawableId(Configuration.getContext(), isLandscape ? "hive_promotion_0_wide_outline" : "hive_promotion_0_length_outline"));
            Bitmap lowerLeft = BitmapFactory.decodeResource(Configuration.getContext().getResources(), Resource.getDrawableId(Configuration.getContext(), isLandscape ? "hive_promotion_1_wide_box_check_d" : "hive_promotion_1_length_box_check_d"));
            Bitmap lowerLeft_ = BitmapFactory.decodeResource(Configuration.getContext().getResources(), Resource.getDrawableId(Configuration.getContext(), isLandscape ? "hive_promotion_1_wide_box_check_s" : "hive_promotion_1_length_box_check_s"));
            Bitmap lowerRight = BitmapFactory.decodeResource(Configuration.getContext().getResources(), Resource.getDrawableId(Configuration.getContext(), isLandscape ? "hive_promotion_2_wide_box_close" : "hive_promotion_2_length_box_close"));

            // 작은 쪽 (가로, 세로)를 기준으로 ratio를 곱해 준다.
            upper = Bitmap.createScaledBitmap(upper, (int) ((float) upper.getWidth() * customSizeView.ratio), (int) ((float) upper.getHeight() * customSizeView.ratio), true);
            // Each image is scaled by the same ratio as the root. For example, a 400x60 image with
            // ratio 2.195 becomes 878x131 after truncation.
            lowerLeft = Bitmap.createScaledBitmap(lowerLeft, (int) ((float) lowerLeft.getWidth() * customSizeView.ratio), (int) ((float) lowerLeft.getHeight() * customSizeView.ratio), true);
            lowerLeft_ = Bitmap.createScaledBitmap(lowerLeft_, (int) ((float) lowerLeft_.getWidth() * customSizeView.ratio), (int) ((float) lowerLeft_.getHeight() * customSizeView.ratio), true);
            lowerRight = Bitmap.createScaledBitmap(lowerRight, (int) ((float) lowerRight.getWidth() * customSizeView.ratio), (int) ((float) lowerRight.getHeight() * customSizeView.ratio), true);

            bgOutlineUpper.setImageBitmap(upper);
            bgOutlineLowerLeft.setImageBitmap(lowerLeft);
            bgOutlineLowerLeft_.setImageBitmap(lowerLeft_);
            bgOutlineLowerRight.setImageBitmap(lowerRight);

            // The checked overlay starts hidden, so the box begins unchecked.
            bgOutlineLowerLeft_.setVisibility(View.INVISIBLE);

            // Shared by the unchecked box and its checked overlay, so a touch on either one drives
            // the same overlay state.
            View.OnTouchListener touchListener = new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    Logger.i(Promotion.TAG, "CustomSizeViewOutline::onTouch:: " + event.toString() + " called.");
                    switch (event.getAction())
                    {
                        // A press flips the overlay between hidden and shown. isShown also
                        // requires every ancestor to be visible.
                        case MotionEvent.ACTION_DOWN:
                            if (v instanceof ImageView)
                            {
                                if (bgOutlineLowerLeft_.isShown())
                                    bgOutlineLowerLeft_.setVisibility(View.INVISIBLE);
                                else
                                    bgOutlineLowerLeft_.setVisibility(View.VISIBLE);
                            }
                            break;
                        // On release, a shown overlay records the view type and pid through
                        // memorizeOffAutoParams before closing, and any release closes. From the
                        // unchecked start, the press shows the overlay, so the release both
                        // memorizes and closes.
                        case MotionEvent.ACTION_UP:
                        {
                            if (v instanceof ImageView)
                            {
                                if (bgOutlineLowerLeft_.isShown())
                                {
                                    Logger.i(Promotion.TAG, "::will call PromotionDialog.memorizeOffAutoParams( " + webviewInfo.type_webview + ", " + webviewInfo.pid + " )");
                                    PromotionDialog.memorizeOffAutoParams(webviewInfo.type_webview, webviewInfo.pid);
                                }

                                // Close Dialog
                                requirementListener.shouldViewClosed(mRoot);
                            }

                            v.performClick();
                            break;
                        }
                    }

                    // Returning true for every action keeps the gesture on this view, which is
                    // what lets ACTION_UP arrive after ACTION_DOWN.
                    return true;
                }
            };

            bgOutlineLowerLeft.setOnTouchListener(touchListener);
            bgOutlineLowerLeft_.setOnTouchListener(touchListener);
            // The close box ignores everything but the release, which closes without memorizing
            // anything.
            bgOutlineLowerRight.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    switch ( event.getAction() )
                    {
                        case MotionEvent.ACTION_UP: {
                            // Close Dialog
                            requirementListener.shouldViewClosed(mRoot);
                            v.performClick();
                            break;
                        }
                    }

                    return true;
                }
            });

        } catch (Exception e) {
            // Any failure, such as a bitmap that cannot be decoded, skips the remaining steps,
            // including attaching the touch listeners.
            e.printStackTrace();
        }
    }
}
