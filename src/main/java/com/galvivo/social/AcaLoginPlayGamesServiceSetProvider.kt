/*
 * Creates a new AcaLoginPlayGamesServiceSet request per call by reflection, so the class needs a
 * public no-argument constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.AcaLoginPlayGamesServiceSet

class AcaLoginPlayGamesServiceSetProvider : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = AcaLoginPlayGamesServiceSet::class.java.newInstance()
}
