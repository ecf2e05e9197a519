// Stand-in for the Facebook SDK's com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary (cloud-game
// purchases). A Kotlin object, as its callers pass named arguments. No product is on sale and nothing was ever
// paid: the catalog and the purchase list are empty, a purchase ends cancelled, a consume finds no purchase,
// unless a test sets testCatalog (products on sale) and testPays (a purchase is paid and kept until consumed).
package com.facebook.gamingservices.cloudgaming

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.facebook.FacebookRequestError
import com.facebook.GraphResponse
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object InAppPurchaseLibrary {
    /** For tests. */
    @JvmStatic var testCatalog = JSONArray()
    @JvmStatic var testPays = false
    private val purchases = ArrayList<JSONObject>()

    fun onReady(context: Context, callback: (GraphResponse?) -> Unit) = answer(callback, JSONObject(), null)

    fun getCatalog(context: Context, callback: (GraphResponse?) -> Unit) = answer(callback, null, JSONArray(testCatalog.toString()))

    @Synchronized
    fun getPurchases(context: Context, callback: (GraphResponse?) -> Unit) = answer(callback, null, JSONArray(purchases))

    @Synchronized
    fun purchase(context: Context, productID: String, developerPayload: String?, callback: (GraphResponse?) -> Unit) {
        if (!testPays) return error(callback, 2581004, "USER_INPUT", "The user cancelled the purchase of $productID")
        val token = UUID.randomUUID().toString()
        val purchase = JSONObject().put("productID", productID).put("purchaseToken", token)
            .put("paymentID", token.take(16)).put("purchaseTime", System.currentTimeMillis() / 1000)
            .put("developerPayload", developerPayload ?: "").put("signedRequest", "sig." + token.hashCode())
        purchases.add(purchase)
        answer(callback, purchase, null)
    }

    @Synchronized
    fun consumePurchase(context: Context, purchaseToken: String?, callback: (GraphResponse?) -> Unit) {
        if (!purchases.removeIf { it.optString("purchaseToken") == purchaseToken }) {
            return error(callback, 2581006, "INVALID_PARAM", "No purchase with the token $purchaseToken")
        }
        answer(callback, JSONObject(), null)
    }

    private fun answer(callback: (GraphResponse?) -> Unit, obj: JSONObject?, array: JSONArray?) {
        val raw = (obj ?: array).toString()
        Handler(Looper.getMainLooper()).post { callback(GraphResponse(raw, obj, array, null)) }
    }

    private fun error(callback: (GraphResponse?) -> Unit, code: Int, type: String, message: String) {
        Handler(Looper.getMainLooper()).post { callback(GraphResponse(null, null, null, FacebookRequestError(code, type, message))) }
    }
}
