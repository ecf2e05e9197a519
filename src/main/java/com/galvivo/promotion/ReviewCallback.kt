/*
 * Adapts a Review handler to a function object by forwarding each Review unchanged.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.Review

internal class ReviewCallback(private val callback: ((Review) -> Unit)) :
    ((Review) -> Unit) {
    override operator fun invoke(it: Review) {
        callback.invoke(it)
    }
}
