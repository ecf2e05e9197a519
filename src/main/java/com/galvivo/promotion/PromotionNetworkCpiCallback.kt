/*
 * Passes each Cpi response unchanged to the wrapped callback.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.Cpi

internal class PromotionNetworkCpiCallback(private val callback: (resp: Cpi) -> Unit) : (Cpi) -> Unit {
    override fun invoke(it: Cpi) {
        callback(it)
    }
}
