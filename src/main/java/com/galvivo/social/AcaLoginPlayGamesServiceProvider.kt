/*
 * Supplies a new AcaLoginPlayGamesService request on each call, built reflectively through its
 * public no-argument constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.AcaLoginPlayGamesService

class AcaLoginPlayGamesServiceProvider : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = AcaLoginPlayGamesService::class.java.newInstance()
}
