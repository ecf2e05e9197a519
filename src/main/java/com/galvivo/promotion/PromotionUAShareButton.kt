/*
 * An image button that shows the icon of one share channel from PromotionUAShareDialog.SnsType.
 * Assigning buttonSNSType stores the channel and swaps the drawable in one step, and reading it
 * returns the stored value. Icons are looked up by resource name through Resource.getDrawableId,
 * using the context kept by each constructor.
 */
package com.galvivo.promotion

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageButton

import com.galvivo.ui.Resource

class PromotionUAShareButton : AppCompatImageButton {
    /**
     * Starts as URL, but no icon is drawn until buttonSNSType is assigned; writing this field
     * directly changes the reported type without redrawing.
     */
    internal var type = PromotionUAShareDialog.SnsType.URL

    // Context kept by the button itself, used to resolve the SNS drawables
    internal var context: Context

    constructor(context: Context) : super(context) {
        this.context = context
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.context = context
    }
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        this.context = context
    }

    var buttonSNSType: PromotionUAShareDialog.SnsType
        get() = type
        set(type) {
            this.type = type
            // When no drawable is found this passes null, which clears any icon shown before.
            setImageDrawable(getSNSDrawable(type))
        }

    /**
     * Each channel maps to a drawable named promotion_ua_share_btn_ plus its lowercase name, for
     * example KAKAO to promotion_ua_share_btn_kakao.
     */
    private fun getSNSDrawable(type: PromotionUAShareDialog.SnsType): Drawable? {
        // Stays -1 when no branch matches, so the check at the end returns null.
        var drawableResId = -1
        when (type) {
            PromotionUAShareDialog.SnsType.KAKAO -> drawableResId =
                Resource.getDrawableId(context, "promotion_ua_share_btn_kakao")
            PromotionUAShareDialog.SnsType.LINE -> drawableResId =
                Resource.getDrawableId(context, "promotion_ua_share_btn_line")
            PromotionUAShareDialog.SnsType.FACEBOOK -> drawableResId =
                Resource.getDrawableId(context, "promotion_ua_share_btn_facebook")
            PromotionUAShareDialog.SnsType.WHATSAPP -> drawableResId =
                Resource.getDrawableId(context, "promotion_ua_share_btn_whatsapp")
            PromotionUAShareDialog.SnsType.MESSENGER -> drawableResId =
                Resource.getDrawableId(context, "promotion_ua_share_btn_messenger")
            PromotionUAShareDialog.SnsType.WECHAT -> drawableResId =
                Resource.getDrawableId(context, "promotion_ua_share_btn_wechat")
            PromotionUAShareDialog.SnsType.URL -> drawableResId =
                Resource.getDrawableId(context, "promotion_ua_share_btn_url")
            PromotionUAShareDialog.SnsType.SMS -> drawableResId =
                Resource.getDrawableId(context, "promotion_ua_share_btn_sms")
            else -> {
            }
        }

        // Only an id above zero is loaded; zero or -1 gives null instead of failing.
        return if (drawableResId > 0) AppCompatResources.getDrawable(context, drawableResId) else null
    }
}
