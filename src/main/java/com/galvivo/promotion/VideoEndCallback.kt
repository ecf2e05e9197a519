/*
 * Adapts a VideoEnd handler to a function object by forwarding each VideoEnd unchanged.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.VideoEnd

internal class VideoEndCallback(private val callback: ((VideoEnd) -> Unit)) :
    ((VideoEnd) -> Unit) {
    override operator fun invoke(it: VideoEnd) {
        callback.invoke(it)
    }
}
