/*
 * Provides an abstract full-screen translucent popup dialog whose content comes from a mutable
 * parameter object that a chained builder fills in. Subclasses supply create() and implement the
 * layout and button hooks, reading the same HivePopupDialogParams instance the builder wrote. The
 * base constructor configures the window: no title, no cancel on outside touch, a transparent
 * background and an 80% dim behind. Each time the window regains focus, its decor view is handed
 * to Util.
 */
package com.galvivo.ui.dialog

import android.annotation.TargetApi
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager

import com.galvivo.ui.Util

//[Popup Dialog]
abstract class HivePopupDialog(params: HivePopupDialogParams) : Dialog(params.context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
{
    /**
     * Each setter writes into the single shared params object and returns this builder, so calls
     * chain. A later call to the same setter overwrites the earlier value.
     */
    @TargetApi(Build.VERSION_CODES.N)
    abstract class Builder(context: Context)
    {
        /**
         * Created once per builder; subclasses pass this instance into the dialog they build in
         * create().
         */
        val hivePopupDialogParams: HivePopupDialogParams = HivePopupDialogParams(context)

        fun setTitle(title: CharSequence): Builder
        {
            hivePopupDialogParams.title = title
            return this
        }

        fun setMessage(message: CharSequence): Builder
        {
            hivePopupDialogParams.message = message
            return this
        }

        fun setSubButton(buttonText: CharSequence, listener: View.OnClickListener): Builder
        {
            hivePopupDialogParams.subButtonText = buttonText
            hivePopupDialogParams.subButtonListener = listener
            return this
        }

        fun setMainButton(buttonText: CharSequence, listener: View.OnClickListener): Builder
        {
            hivePopupDialogParams.mainButtonText = buttonText
            hivePopupDialogParams.mainButtonListener = listener
            return this
        }

        fun setCloseButton(buttonText: CharSequence, listener: View.OnClickListener): Builder
        {
            // The close button's text is stored in button3Text, while its listener goes to
            // closeButtonListener.
            hivePopupDialogParams.button3Text = buttonText
            hivePopupDialogParams.closeButtonListener = listener
            return this
        }

        fun setDialogType(dialogType: HivePopupDialogParams.NativeDialogType): Builder
        {
            hivePopupDialogParams.dialogType = dialogType
            return this
        }

        abstract fun create(): HivePopupDialog
    }

    abstract fun hivePopupDialogLoadLayout(params: HivePopupDialogParams)
    abstract fun hivePopupDialogButtonSetting(params: HivePopupDialogParams)

    /**
     * Runs in the base constructor, before any subclass property initializer, so subclass fields
     * are not yet set here. requestWindowFeature has to precede setContentView, so it must stay
     * ahead of any layout loading.
     */
    init
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE) // 다이얼로그 타이틀 목록 없애기
        setCanceledOnTouchOutside(false)              // 다이얼로그가 열려 있을 때 다이얼로그 외 영역 터치 방지
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        // Window attributes are read, changed and assigned back, because assigning them is what
        // applies the new dimAmount.
        val windowLayoutParams = window?.attributes
        windowLayoutParams?.dimAmount = 0.8f
        window?.attributes = windowLayoutParams
    }

    override fun onWindowFocusChanged(hasFocus: Boolean)
    {
        super.onWindowFocusChanged(hasFocus)
        // Runs on every focus gain, not only the first, so Util is called again after each return
        // to the window.
        if(hasFocus)
        {
            Util.setOnSystemUiVisibilityChangeListener(window?.decorView)
        }
    }

    /**
     * Every text and listener defaults to null, so a builder that never calls a setter leaves that
     * field unset.
     */
    class HivePopupDialogParams(
            var context: Context
    )
    {
        var dialogType: NativeDialogType = NativeDialogType.DEFAULT
        var title: CharSequence? = null
        var message: CharSequence? = null
        var mainButtonText: CharSequence? = null

        /**
         * 그 외 버튼
         */
        var subButtonText: CharSequence? = null      // 첫번째 버튼 텍스트
        var button3Text: CharSequence? = null        // 두번째 버튼 텍스트

        var closeButtonListener: View.OnClickListener? = null

        /**
         * 메인 버튼
         */
        var mainButtonListener: View.OnClickListener? = null
        var subButtonListener: View.OnClickListener? = null // 첫번째 버튼 리스너

        /**
         * Defaults to -1; REMAINING_TIME_OVER is a per-instance constant, not a companion value.
         */
        var remainingTime: Int = -1 // 남은 다이얼로그 소멸 시간 확인처리
        val REMAINING_TIME_OVER = -99
        var cancelListener: DialogInterface.OnCancelListener? = null
        var dismissListener: DialogInterface.OnDismissListener? = null
        /**
         * Starts at 0 until something assigns it.
         */
        var dialogCloseTime: Long = 0

        enum class NativeDialogType(val value: Int)
        {
            UNDEFINED(-1),
            DEFAULT(0),
            BLACKLIST(1),
            PROMOTION_REVIEW(2);

            fun getStringValue(): String
            {
                // Gives the decimal form of the code, for example BLACKLIST yields "1".
                return value.toString()
            }

            companion object
            {
                fun findValue(value: Int): NativeDialogType?
                {
                    // Only codes 0 and 1 are mapped. Any other value, including -1 and 2, yields
                    // null.
                    return when (value)
                    {
                        0 -> DEFAULT
                        1 -> BLACKLIST
                        else -> null
                    }
                }
            }
        }
    }
}
