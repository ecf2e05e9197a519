package com.galvivo.iapv4.lebi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.analytics.logger.LoggerImpl

/**
 * WeChat opens this activity with the payment result; the result is handed to LebiOnWXPay and the
 * activity closes at once.
 */
class WXPayEntryActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // orderId is only logged here; setOrderId supplies it.
        LoggerImpl.d("[WXPayEntryActivity] onCreate orderId: $orderId")
        LebiOnWXPay.onActivityCreated(this)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes getIntent return this newest payment result rather than the one the activity was
        // created with.
        setIntent(intent)
        LebiOnWXPay.onActivityNewIntent(intent)
        finish()
    }

    companion object {
        // The order the last payment request was sent for.
        private var orderId: String? = null

        @JvmStatic
        fun setOrderId(orderId: String) {
            this.orderId = orderId
        }
    }
}
