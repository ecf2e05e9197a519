/*
 * Wraps calls into the Vivo UnionSDK: a check that the SDK's entry class can be loaded, a
 * completion report for one order, and building a VivoPayInfo from order fields. The payment info
 * also gets the Vivo open ID from Configuration as its external user ID. None of the methods read
 * instance state, so they can be called in any order.
 */
package com.galvivo.iapv4.vivo

import android.text.TextUtils
import com.prilerex.hivecore.Configuration
import com.vivo.unionsdk.open.OrderResultInfo
import com.vivo.unionsdk.open.VivoPayInfo
import com.vivo.unionsdk.open.VivoUnionSDK

class VivoStoreHelper {
    private var restoreListener: ((orders: List<OrderResultInfo?>?) -> Unit)? = null

    /**
     * Check if Vivo UnionSDK is present on the classpath
     */
    internal fun checkVivoSDKAvailable(): Boolean {
        return try {
            // A missing SDK class throws during this lookup and is caught below, so the method
            // returns false instead of failing.
            Class.forName("com.vivo.unionsdk.open.VivoUnionSDK")
            true
        } catch (classNotFoundException: Exception) {
            false
        }
    }

    /**
     * Order confirmation
     *
     * @param transNo Order ID
     * @param isSuccess True: Order payment is successful
     */
    fun reportOrderComplete(transNo: String?, isSuccess: Boolean) {
        // A null or empty order ID returns without calling the SDK.
        if (TextUtils.isEmpty(transNo)) {
            return
        }
        // The SDK takes a list, so the single ID is wrapped in a list with one element.
        val transNos = ArrayList<String?>()
        transNos.add(transNo)
        VivoUnionSDK.reportOrderComplete(transNos, isSuccess)
    }

    internal fun createPayInfo(
        vivoAppId: String,
        cpOrderNumber: String,
        productName: String,
        productDesc: String,
        price: String,
        notifyUrl: String,
        extInfo: String,
        signature: String
    ): VivoPayInfo {
        // Every parameter is passed through unchanged, and the external UID is read from
        // Configuration each time this is called.
        return VivoPayInfo.Builder()
            .setAppId(vivoAppId)
            .setCpOrderNo(cpOrderNumber)
            .setProductName(productName)
            .setProductDesc(productDesc)
            .setOrderAmount(price)
            .setNotifyUrl(notifyUrl)
            .setExtInfo(extInfo)
            .setVivoSignature(signature)
            .setExtUid(Configuration.chinaMarketVivoOpenId)
            .build()
    }
}
