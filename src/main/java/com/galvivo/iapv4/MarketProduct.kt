/*
 * Abstract base for a store product: it holds the market's price, currency, id, title and
 * description, which only this module can set, and a receipt anyone can set. Subclasses provide
 * the JSON form.
 */
package com.galvivo.iapv4

import org.json.JSONObject

abstract class MarketProduct {

    var marketPrice: Double = 0.0
        internal set
    var receipt: String? = null
    var marketPid: String = ""
        internal set
    var marketCurrency: String = ""
        internal set
    var marketTitle: String = ""
        internal set
    var marketDescription: String = ""
        internal set

    abstract fun toJSONObject(): JSONObject

}
