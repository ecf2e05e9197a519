/*
 * Wraps the Facebook cloud-gaming in-app purchase calls (ready check, catalog, purchase, owned
 * purchases, consume) and turns each GraphResponse into a success flag plus parsed product or
 * purchase objects. Every method checks the response in the same order: null response, then error,
 * then the expected JSON payload (object or array), and anything else counts as failure. Each
 * method returns Unit and reports its outcome only through its callback. consumePurchase relies on
 * getPurchases: it first fetches owned purchases, picks one by product ID, then consumes it by its
 * token. The only shared state is the Context given at construction.
 */
package com.galvivo.iapv4.facebook

import android.content.Context
import com.facebook.FacebookRequestError
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary
import com.galvivo.analytics.logger.LoggerImpl
import org.json.JSONArray
import org.json.JSONObject

class FBCloudGameHelper(val context:Context) {
    /**
     * Success needs a response whose JSON object is empty. A non-empty object is treated as
     * failure, so {} gives true and {"x":1} gives false.
     */
    fun onReady(callback: (Boolean) -> Unit){
        InAppPurchaseLibrary.onReady(context = context) { graphResponse ->
            when{
                graphResponse == null -> {
                    LoggerImpl.w("[HiveIAP] FBCloudGameHelper onReady() graphResponse == null")
                    callback(false)
                }
                graphResponse.error != null -> {
                    LoggerImpl.w("[HiveIAP] FBCloudGameHelper onReady() graphResponse.error != null")
                    LoggerImpl.wL("[HiveIAP] graphResponse: ${graphResponse}")
                    callback(false)
                }
                graphResponse.jsonObject != null -> {
                    // This local is named after the JSONObject class and shadows it inside this
                    // branch. The safe call below is needed because the property is read again and
                    // has no smart-cast.
                    val JSONObject = graphResponse.jsonObject
                    if (JSONObject?.length() == 0) {
                        callback(true)
                    } else {
                        LoggerImpl.w("[HiveIAP] FBCloudGameHelper onReady() jsonObject is not empty.")
                        callback(false)
                    }
                }
                else -> {
                    LoggerImpl.w("[HiveIAP] FBCloudGameHelper onReady() jsonObject is null")
                    callback(false)
                }
            }
        }
    }

    /**
     * Success also requires at least one product. An empty array yields (false, null) rather than
     * (true, empty list), unlike getPurchases.
     */
    fun getCatalog(callback: (Boolean, ArrayList<FBCloudGameProduct>?) -> Unit){
        InAppPurchaseLibrary.getCatalog(context = context) { graphResponse ->
            when{
                graphResponse == null ->{
                    LoggerImpl.w("[HiveIAP] FBCloudGameHelper getCatalog() graphResponse == null")
                    callback(false, null)
                }
                graphResponse.error != null -> {
                    LoggerImpl.w("[HiveIAP] FBCloudGameHelper getCatalog() graphResponse.error != null")
                    LoggerImpl.w("[HiveIAP] graphResponse: ${graphResponse}")
                    callback(false, null)
                }
                graphResponse.jsonArray != null -> {
                    LoggerImpl.i("[HiveIAP] FBCloudGameHelper getCatalog() graphResponse.jsonArray != null")
                    try{
                        // The elvis fallback only gives the compiler a non-null type, because the
                        // property is read again here. With the branch check above, the real array
                        // is used.
                        val jsonArray = graphResponse.jsonArray ?: JSONArray()
                        val products = ArrayList<FBCloudGameProduct>()
                        // getJSONObject throws when an element is not an object, and the catch
                        // below then fails the whole catalog. For example, with three entries and
                        // a string as the second, the first parsed product is discarded and the
                        // result is (false, null).
                        for (i in 0 until jsonArray.length()) {
                            val proStr = FBCloudGameProduct(jsonArray.getJSONObject(i))
                            products.add(proStr)
                        }
                        when{
                            products.isNotEmpty() -> callback(true, products)
                            else -> {
                                LoggerImpl.w("[HiveIAP] FBCloudGameHelper getCatalog() products is empty.")
                                callback(false, null)
                            }
                        }
                    }catch (e: Exception){
                        LoggerImpl.w("[HiveIAP] FBCloudGameHelper getCatalog() Exception: ${e.message}")
                        callback(false, null)
                    }
                }
                else -> {
                    LoggerImpl.w("[HiveIAP] FBCloudGameHelper getCatalog() jsonArray is null")
                    callback(false, null)
                }
            }
        }
    }

    /**
     * Only the error branch forwards the FacebookRequestError. A null response or a missing
     * payload reports failure with a null error, so callers can tell a server-side error apart
     * from an unusable response.
     */
    fun purchase(productId: String, developerPayload:String?, callback: (Boolean, FacebookRequestError?, FBCloudGamePurchase?) -> Unit){
        InAppPurchaseLibrary.purchase(context=context, productID = productId, developerPayload = developerPayload) { graphResponse ->
            when{
                graphResponse == null -> {
                    LoggerImpl.w("[HiveIAP] FBCloudGameHelper purchase() graphResponse == null")
                    callback(false, null, null)
                }
                graphResponse.error != null -> {
                    LoggerImpl.w("[HiveIAP] FBCloudGameHelper purchase() graphResponse.error != null")
                    LoggerImpl.wL("[HiveIAP] graphResponse: ${graphResponse}")
                    callback(false, graphResponse.error, null)
                }
                graphResponse.jsonObject != null -> {
                    LoggerImpl.i("[HiveIAP] FBCloudGameHelper purchase() graphResponse.jsonObject != null")
                    // The fallback to an empty object only satisfies the type. The branch
                    // condition has already ensured jsonObject is non-null.
                    val jsonObject = graphResponse.jsonObject ?: JSONObject()
                    val purchase = FBCloudGamePurchase(jsonObject)
                    callback(true, null, purchase)
                }
                else -> {
                    LoggerImpl.w("[HiveIAP] FBCloudGameHelper InAppPurchaseLibrary.purchase() else")
                    callback(false, null, null)
                }
            }
        }
    }

    /**
     * Unlike getCatalog, an empty array is a success here and yields (true, null, empty list). Any
     * element that is not a JSON object aborts parsing and yields (false, null, null).
     */
    fun getPurchases(callback: (Boolean, FacebookRequestError?, ArrayList<FBCloudGamePurchase>?) -> Unit){
        InAppPurchaseLibrary.getPurchases(context = context) { graphResponse ->
            when{
                graphResponse == null -> {
                    LoggerImpl.w("[HiveIAP] FBCloudGameHelper getPurchases() graphResponse == null")
                    callback(false, null, null)
                }
                graphResponse.error != null -> {
                    LoggerImpl.w("[HiveIAP] FBCloudGameHelper getPurchases() graphResponse.error != null")
                    LoggerImpl.wL("[HiveIAP] graphResponse: ${graphResponse}")
                    callback(false, graphResponse.error, null)
                }
                graphResponse.jsonArray != null -> {
                    LoggerImpl.i("[HiveIAP] FBCloudGameHelper getPurchases() graphResponse.jsonArray != null")
                    try{
                        val jsonArray = graphResponse.jsonArray ?: JSONArray()
                        val purchases = ArrayList<FBCloudGamePurchase>()
                        for (i in 0 until jsonArray.length()) {
                            val purStr = FBCloudGamePurchase(jsonArray.getJSONObject(i))
                            purchases.add(purStr)
                        }
                        callback(true, null, purchases)
                    }catch (e: Exception){
                        LoggerImpl.w("[HiveIAP] FBCloudGameHelper getPurchases() graphResponse.jsonArray != null Exception ${e.message}")
                        callback(false, null, null)
                    }
                }
                else -> {
                    LoggerImpl.w("[HiveIAP] FBCloudGameHelper getPurchases() else")
                    callback(false, null, null)
                }
            }
        }
    }

    /**
     * This makes two asynchronous calls in sequence, and the consume call is only issued after the
     * purchase list arrives and contains a match. The purchase returned on success is the one
     * found in that list, not data from the consume response.
     */
    fun consumePurchase(marketPid:String, callback: (Boolean, FacebookRequestError?, FBCloudGamePurchase?) -> Unit){
        getPurchases { success, error, purchases ->
            when{
                success -> {
                    // find returns the first purchase whose productID equals marketPid. If two
                    // owned purchases share the ID, only the first one listed is consumed per
                    // call.
                    val purchase = purchases?.find { it.productID ==  marketPid}
                    when(purchase){
                        // A missing purchase reports (false, null, null), which callers cannot
                        // distinguish from a null or empty response.
                        null -> callback(false, null, null)
                        else -> {
                            InAppPurchaseLibrary.consumePurchase(context = context, purchaseToken = purchase.purchaseToken) { graphResponse ->
                                when{
                                    graphResponse == null -> {
                                        LoggerImpl.w("[HiveIAP] FBCloudGameHelper InAppPurchaseLibrary.consumePurchase() graphResponse == null")
                                        callback(false, null, null)
                                    }
                                    graphResponse.error != null -> {
                                        LoggerImpl.w("[HiveIAP] FBCloudGameHelper InAppPurchaseLibrary.consumePurchase() graphResponse.error != null")
                                        LoggerImpl.w("[HiveIAP] graphResponse: ${graphResponse}, graphResponse.error: ${graphResponse.error}")
                                        callback(false, graphResponse.error, null)
                                    }
                                    graphResponse.jsonObject != null -> {
                                        // As in onReady, consumption counts as successful only
                                        // when the returned JSON object is empty.
                                        if (graphResponse.jsonObject?.length() == 0) {
                                            callback(true, null, purchase)
                                        } else {
                                            LoggerImpl.w("[HiveIAP] FBCloudGameHelper InAppPurchaseLibrary.consumePurchase() jsonObject is not empty.")
                                            callback(false, null, null)
                                        }
                                    }
                                    else -> {
                                        LoggerImpl.w("[HiveIAP] FBCloudGameHelper InAppPurchaseLibrary.consumePurchase() else")
                                        callback(false, null, null)
                                    }
                                }
                            }
                        }
                    }
                }
                else -> {
                    // The error that getPurchases may have received is not passed on, so this path
                    // always reports a null error.
                    callback(false, null, null)
                }
            }
        }
    }
}
