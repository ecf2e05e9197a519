/*
 * Shows a promotion web page that fills the whole usable display and has a single close button.
 * onCreateView inflates the full layout and builds a request command only when param is given. It
 * then loads the page with showWebView and draws the close button, which asks requirementListener
 * to close the view. getNewRootViewSize returns the display area as is, so unlike the banner, no
 * aspect-ratio fit is applied.
 */
package com.galvivo.impl.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.galvivo.Configuration;
import com.galvivo.Promotion;
import com.galvivo.base.Android;
import com.galvivo.base.Logger;
import com.galvivo.base.Resource;

import org.json.JSONObject;

public class PromotionViewFullscreen extends PromotionView
{
    /**
     * Used for a plain URL with no webview info or param, which is why onCreateView checks both
     * for null.
     */
    public PromotionViewFullscreen(Context context, String url, PromotionViewRequirementListener requirementListener)
    {
        super(context, url, requirementListener);
    }

    public PromotionViewFullscreen(Context context, PromotionNetwork.ResponseInit.WebviewInfo webviewInfo, String param, PromotionViewRequirementListener requirementListener)
    {
        super(context, webviewInfo, param, requirementListener);
    }

    @Override
    protected void onCreateView(String url, JSONObject param)
    {
        // Layout Inflation.
        mRoot = (PromotionView)inflate(mContext, Resource.getLayoutId(mContext, "promotion_view_full"), this);

        // 네트워크 요청 command 넘길 JSON string을 만든다.
        String commandStr = param != null ? PromotionNetwork.getInstance().generateRequestObject(param).toString() : null;

        // WebView에 url을 로드. 그려준다.
        showWebView(FillType.FULLSCREEN, url, commandStr);

        // 버튼들을 그려준다. (mWebviewInfo는 null일 수 있다.)
        String type_webview = mWebviewInfo != null ? mWebviewInfo.type_webview : null;
        // A null type_webview is passed through when no webview info exists, and the close button
        // then gets no offerwall padding.
        drawCloseButton(type_webview, mRequirementListener);
    }

    /**
     * Writes the new size into the layout params of the full root layout.
     */
    @Override
    void applyNewRootViewSize(Point size)
    {
        FrameLayout root = (FrameLayout)findViewById(Resource.getViewId(Configuration.getContext(), "promotion_view_full_root"));
        FrameLayout.LayoutParams rootParams = (FrameLayout.LayoutParams)root.getLayoutParams();

        rootParams.width = size.x;
        rootParams.height = size.y;

        root.setLayoutParams(rootParams);
    }

    @Override
    Point getRootViewSize()
    {
        FrameLayout root = (FrameLayout)findViewById(Resource.getViewId(Configuration.getContext(), "promotion_view_full_root"));
        FrameLayout.LayoutParams rootParams = (FrameLayout.LayoutParams)root.getLayoutParams();
        Point currentDialogSize = new Point(rootParams.width, rootParams.height);

        return currentDialogSize;
    }

    /**
     * currentSize is not used; the root always takes the full usable display area. For example,
     * with getSystemUI nonzero, a 1080x2340 display and a 63-pixel status bar, the result is
     * 1080x2277.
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
            {
                displayRes = Android.getDisplaySize(Configuration.getContext());
            }
            else
                displayRes = Android.getRealDisplaySize(Configuration.getContext());
        }

        Logger.i(Promotion.TAG, "Android.getDisplaySize (" + displayRes.x + ", " + displayRes.y + ")");

        // Returns the same Point the display helper produced, with the status bar already
        // subtracted in the first branch.
        newRootSize = displayRes;

        return newRootSize;
    }

    /**
     * Returns the web view from the inflated layout instead of the passed one, and looks up the
     * spinner and the loading bar that callers elsewhere drive.
     */
    @Override
    protected WebView onCreateWebView(WebView webView)
    {
        WebView webviewPromotion = (WebView) findViewById(Resource.getViewId(Configuration.getContext(), "promotion_view_full_webview"));

        // Spinner
        promotion_view_spinner = (ProgressBar)findViewById(Resource.getViewId(Configuration.getContext(), "promotion_view_spinner"));

        promotion_view_full_loadingbar = (ProgressBar) findViewById(Resource.getViewId(Configuration.getContext(), "promotion_view_full_loadingbar"));

        // The loading bar colors are set only above API 21.
        if (Build.VERSION.SDK_INT > 21)
        {
            promotion_view_full_loadingbar.setProgressTintList(ColorStateList.valueOf(0xFF0085DF));
            promotion_view_full_loadingbar.setProgressBackgroundTintList(ColorStateList.valueOf(0xFFDCDCDC));
            if (Build.VERSION.SDK_INT == 21 || Build.VERSION.SDK_INT == 22)
                promotion_view_full_loadingbar.setScaleY(4.f);
        }

        return webviewPromotion;
    }

    private void drawCloseButton(String type_webview, PromotionViewRequirementListener requirementListener)
    {
        // x 버튼 그려준다.
        ImageView bgCloseButton = (ImageView)findViewById(Resource.getViewId(Configuration.getContext(), "iv_promotion_view_full_close_button"));
        // The bitmap's pixel size times 4/7 is treated as dp and then converted to pixels. For
        // example, a 70-pixel side gives 40 dp, which is 120 pixels at density 3.0. The integer
        // division truncates, so a 66-pixel side gives 37 dp.
        try {
            Bitmap bmCloseButton = BitmapFactory.decodeResource(Configuration.getContext().getResources(), Resource.getDrawableId(Configuration.getContext(), "hive_promotion_btn_native_x"));

            // 비트맵 크기의 4/7 값을 dp로 보고 pixel로 변환한다.
            int toDeviceIndependentWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bmCloseButton.getWidth() * 4 / 7, Configuration.getContext().getResources().getDisplayMetrics());
            int toDeviceIndependentHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bmCloseButton.getHeight() * 4 / 7, Configuration.getContext().getResources().getDisplayMetrics());

            // For the offerwall type only, top and right padding of one eighth of the converted
            // size is added, which is 15 pixels in the 120-pixel example.
            if (Promotion.PromotionWebviewType.get(type_webview) == Promotion.PromotionWebviewType.OFFERWALL) {
                bgCloseButton.setPadding(0, toDeviceIndependentWidth / 8, toDeviceIndependentHeight / 8, 0);
            }

            // The bitmap is rescaled to the converted size, so the button looks the same physical
            // size across densities.
            bmCloseButton = Bitmap.createScaledBitmap(bmCloseButton, toDeviceIndependentWidth, toDeviceIndependentHeight, true);

            bgCloseButton.setImageBitmap(bmCloseButton);
            bgCloseButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Logger.i(Promotion.TAG, "FullSizeViewCloseButton::onTouch:: " + event.toString() + " called.");

                    switch ( event.getAction() )
                    {
                        // Only the release closes the view; the press is consumed so that the
                        // release reaches this listener.
                        case MotionEvent.ACTION_UP:
                        {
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
            // If decoding or scaling fails, the button is left without an image and without a
            // touch listener.
            e.printStackTrace();
        }
    }
}
