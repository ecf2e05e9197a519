/*
 * Builds a new GuestGenerate request per call by reflection on its no-argument constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.GuestGenerate

class GuestGenerateProvider : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = GuestGenerate::class.java.newInstance()
}
