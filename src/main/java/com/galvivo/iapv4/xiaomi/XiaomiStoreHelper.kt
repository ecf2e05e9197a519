/*
 * Wraps the Xiaomi game center SDK calls that XiaomiStore needs: building a single order with a
 * random order id, reading the signed-in account's uid, checking sign-in and checking that the SDK
 * class is present. Its SDK listener callbacks do nothing, because payment results are handled in
 * the miUniPay callback.
 */
package com.galvivo.iapv4.xiaomi

import com.xiaomi.gamecenter.sdk.MiCommplatform
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener
import com.xiaomi.gamecenter.sdk.OnPayProcessListener
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo
import java.util.UUID

internal class XiaomiStoreHelper: OnPayProcessListener, OnLoginProcessListener {
    internal fun createMiBuyInfo(productCode: String, count: Int) : MiBuyInfo {
        val miBuyInfo = MiBuyInfo()
        miBuyInfo.productCode = productCode    // 商品的id
        miBuyInfo.count = count    // 数量
        miBuyInfo.cpOrderId = UUID.randomUUID().toString()    // UUID，理论不重複

        return miBuyInfo
    }

    /**
     * Read from the SDK each time it is accessed, and null when the SDK has no account info.
     */
    internal val xiaomiUid : String?
        get() {
            val miAccountInfo = MiCommplatform.getInstance().miAccountInfo ?: return null
            return miAccountInfo.uid
        }

    internal fun checkMiLogin(): Boolean {
        return MiCommplatform.isIsLoggedIn()
    }

    internal fun checkXiaomiSDKAvailable(): Boolean {
        try {
            // Loading the class by name lets a missing SDK be reported as false rather than
            // failing later.
            Class.forName("com.xiaomi.gamecenter.sdk.MiCommplatform")
            return true
        } catch (e: Exception) {
            return false
        }
    }

    override fun finishLoginProcess(p0: Int, p1: MiAccountInfo?) {
    }

    override fun finishPayProcess(resultCode: Int) {
        // 支付结果在 miUniPay 的回调中处理
        when (resultCode) {
            -12 -> {
            }
            0 -> {
                //购买成功。
            }
            -102 -> {
            }
            else -> {
            }
        }
    }

}
