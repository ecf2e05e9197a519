/*
 * Wraps a ReviewClick handler as a callable object that passes every ReviewClick straight through.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.ReviewClick

internal class ReviewClickCallback(private val callback: ((ReviewClick) -> Unit)) :
    ((ReviewClick) -> Unit) {
    override operator fun invoke(it: ReviewClick) {
        callback.invoke(it)
    }
}
