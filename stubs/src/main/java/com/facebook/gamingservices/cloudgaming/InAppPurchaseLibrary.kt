// Stand-in for the Facebook SDK's com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary (cloud-game
// purchases). A Kotlin object, as its callers pass named arguments. No product is on sale and nothing was ever
// paid: the catalog and the purchase list are empty, a purchase ends cancelled, a consume finds no purchase.
package com.facebook.gamingservices.cloudgaming

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.facebook.FacebookRequestError
import com.facebook.GraphResponse
import org.json.JSONArray
import org.json.JSONObject

object InAppPurchaseLibrary {
    fun onReady(context: Context, callback: (GraphResponse?) -> Unit) = answer(callback, JSONObject(), null)

    fun getCatalog(context: Context, callback: (GraphResponse?) -> Unit) = answer(callback, null, JSONArray())

    fun getPurchases(context: Context, callback: (GraphResponse?) -> Unit) = answer(callback, null, JSONArray())

    fun purchase(context: Context, productID: String, developerPayload: String?, callback: (GraphResponse?) -> Unit) =
        error(callback, "USER_INPUT", "The user cancelled the purchase of $productID")

    fun consumePurchase(context: Context, purchaseToken: String?, callback: (GraphResponse?) -> Unit) =
        error(callback, "INVALID_PARAM", "No purchase with the token $purchaseToken")

    private fun answer(callback: (GraphResponse?) -> Unit, obj: JSONObject?, array: JSONArray?) {
        val raw = (obj ?: array).toString()
        Handler(Looper.getMainLooper()).post { callback(GraphResponse(raw, obj, array, null)) }
    }

    private fun error(callback: (GraphResponse?) -> Unit, type: String, message: String) {
        Handler(Looper.getMainLooper()).post { callback(GraphResponse(null, null, null, FacebookRequestError(-1, type, message))) }
    }
}
