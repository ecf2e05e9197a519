package com.galvivo.promotion

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.Resource

/**
 * Lets the user share an invitation message and link: one button per SNS app installed, plus
 * SMS and copying the link. Every way it closes finishes the hosting activity.
 */
class PromotionUAShareDialog(
    private val activity: Activity,
    private val inviteMessage: String,
    private val inviteLink: String,
    isCancelable: Boolean,
    private val listener: Promotion.PromotionShareListener?
) : Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar) {

    /**
     * URL and SMS have no package, so they are always offered; the other types need their app
     * installed. Buttons follow the declaration order.
     */
    enum class SnsType(val packageName: String?) {
        URL(null),
        SMS(null),
        KAKAO("com.kakao.talk"),
        LINE("jp.naver.line.android"),
        FACEBOOK("com.facebook.katana"),
        WHATSAPP("com.whatsapp"),
        MESSENGER("com.facebook.orca"),
        WECHAT("com.tencent.mm")
    }

    /**
     * Makes sure the listener hears at most one result, whether the dialog closes by sharing or by
     * canceling.
     */
    private var isReported = false

    init {
        setContentView(Resource.getLayoutId(activity, "hive_promotion_ua_share"))
        setCancelable(isCancelable)
        findViewById<TextView>(Resource.getViewId(activity, "hive_promotion_ua_share_message")).text = inviteMessage
        val buttons = findViewById<LinearLayout>(Resource.getViewId(activity, "hive_promotion_ua_share_buttons"))
        val size = Resource.getDimensionPixelSize(activity, "hive_promotion_ua_share_button_size")
        for (type in SnsType.values().filter { it.packageName == null || isInstalled(it.packageName) }) {
            val button = PromotionUAShareButton(activity)
            button.buttonSNSType = type
            button.setOnClickListener { share(type) }
            buttons.addView(button, ViewGroup.LayoutParams(size, size))
        }
        findViewById<View>(Resource.getViewId(activity, "hive_promotion_ua_share_close")).setOnClickListener { cancel() }
        // Reached by the close button and, when cancelable, by the back key; the dismiss() in
        // share does not call this listener.
        setOnCancelListener { report(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.PromotionShareFailed, "canceled")) }
        // cancel() also ends in a dismiss, so the activity finishes however the dialog closes.
        setOnDismissListener { activity.finish() }
    }

    /**
     * Flags 0 because only whether the package exists matters.
     */
    private fun isInstalled(packageName: String) = try {
        activity.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    private fun share(type: SnsType) {
        val text = "$inviteMessage\n$inviteLink"
        // Any failure, such as no app handling the SMS intent, becomes RESPONSE_FAIL. The dialog
        // still closes either way.
        val result = try {
            when (type) {
                // Copying puts only the link on the clipboard, without the message.
                SnsType.URL -> (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                    .setPrimaryClip(ClipData.newPlainText("invite_link", inviteLink))
                SnsType.SMS -> activity.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")).putExtra("sms_body", text))
                else -> activity.startActivity(Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text).setPackage(type.packageName))
            }
            ResultAPI()
        } catch (e: Exception) {
            LoggerImpl.w(Promotion.TAG, "[PromotionUAShareDialog] share(${type.name}) : $e")
            ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionShareFailed, e.toString())
        }
        // The result goes out before dismiss() finishes the activity.
        report(result)
        dismiss()
    }

    private fun report(result: ResultAPI) {
        if (isReported) return
        isReported = true
        listener?.onPromotionShare(result)
    }
}
