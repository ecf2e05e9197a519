/*
 * Wraps a VideoClose handler as a callable object that forwards every VideoClose unchanged.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.VideoClose

internal class VideoCloseCallback(private val callback: ((VideoClose) -> Unit)) :
    ((VideoClose) -> Unit) {
    override operator fun invoke(it: VideoClose) {
        callback.invoke(it)
    }
}
