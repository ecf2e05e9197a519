/*
 * Merges the query parameters held by UserEngagementEvent into a protocol request. Any parameter
 * the request already has is kept. The extension writes to its argument and not to its receiver,
 * and the function with a different JVM name only forwards to it.
 */
@file:JvmName("UserEngagementEventKt")

package com.galvivo.userengagement

import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.ProtocolRequest
import org.json.JSONException

fun <T: ProtocolRequest> Protocol<T>.appendQueryParameters(protocol: Protocol<T>) : Protocol<T>? {

    // Reading empties the shared map, so a second call adds nothing.
    val params = UserEngagementEvent.getQueryParametersThenClear()
    for(key in params.keys) {
        if(protocol.hasParam(key)) continue
        try {
            protocol.setParam(key, params[key])
        } catch (e: JSONException) {
            e.printStackTrace();
        }
    }
    return protocol
}

/**
 * The same as the extension above, for callers that pass the receiver as the first argument.
 */
@JvmName("appendQueryParametersTo")
fun <T: ProtocolRequest> appendQueryParameters(receiver: Protocol<T>, protocol: Protocol<T>) : Protocol<T>? =
    receiver.appendQueryParameters(protocol)
