package com.galvivo.iapv4.samsung

import android.content.Context
import com.samsung.android.sdk.iap.lib.helper.IapHelper
import com.samsung.android.sdk.iap.lib.vo.ErrorVo
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo
import com.samsung.android.sdk.iap.lib.vo.ProductVo
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo

/**
 * Wraps the Samsung IAP client; every answer comes through the callback with the store's error,
 * whose code is 0 on success.
 */
class GalaxyStoreHelper(context: Context) {
    private val iapHelper = IapHelper.getInstance(context)

    fun getProductsDetails(productIds: String, callback: (ErrorVo, ArrayList<ProductVo>?) -> Unit) =
        iapHelper.getProductsDetails(productIds) { error, products -> callback(error, products) }

    fun purchaseItem(pid: String, groupId: String, callback: (ErrorVo, PurchaseVo?) -> Unit) =
        iapHelper.startPayment(pid, groupId) { error, purchase -> callback(error, purchase) }

    fun getOwnedList(productType: String, callback: (ErrorVo, ArrayList<OwnedProductVo>?) -> Unit) =
        iapHelper.getOwnedList(productType) { error, owned -> callback(error, owned) }

    /**
     * Only owned items are consumed; the item is looked up by pid because the store consumes by
     * purchase id.
     */
    fun consumeItem(pid: String, callback: (ErrorVo, OwnedProductVo?) -> Unit) {
        // Only the "item" owned list is searched, so subscriptions are never consumed here. A list
        // error is passed on unchanged, and a pid missing from the list gets a locally built
        // error. The item is returned only when the consume error code is 0.
        getOwnedList("item") { error, owned ->
            val item = owned?.find { it.itemId == pid }
            when {
                error.errorCode != 0 -> callback(error, null)
                item == null -> callback(ErrorVo(-1002, "not owned", pid), null)
                else -> iapHelper.consumePurchasedItems(item.purchaseId) { consumeError, _ ->
                    callback(consumeError, if (consumeError.errorCode == 0) item else null)
                }
            }
        }
    }

    fun disposeIapHelper() = iapHelper.dispose()
}
