/*
 * Parses a JSON array string into a list of LebiStoreProduct objects, one for each element, and
 * keeps the raw text in originalJson. The string is stored first and parsed right after, so a
 * malformed array or element makes construction throw JSONException.
 */
package com.galvivo.iapv4.lebi

import org.json.JSONArray
import org.json.JSONException

class LebiStoreItemList @Throws(JSONException::class) constructor(jsonItemListInfo: String) {
    var originalJson : String = jsonItemListInfo
        internal set
    var lebiStoreProductList = createLebiProductList(JSONArray(originalJson))
        internal set

    @Throws(JSONException::class)
    private fun createLebiProductList(array: JSONArray?): ArrayList<LebiStoreProduct> {
        if (array == null) throw JSONException("Invalid LebiStore product list")

        val list = ArrayList<LebiStoreProduct>()
        val size = array.length()
        // The loop runs only when size > 0; for a two-element array it adds elements 0 and 1, then
        // stops when i reaches 2.
        if (size > 0) {
            var i = 0
            while (true) {
                list.add(LebiStoreProduct(array.getJSONObject(i++).toString()))
                if (i >= size) break
            }
        }
        return list
    }
    override fun toString() = "LebiStore ItemList Info: $originalJson"

}
