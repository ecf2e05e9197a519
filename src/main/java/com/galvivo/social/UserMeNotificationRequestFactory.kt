/*
 * Builds a new, empty UserMeNotification request by reflection through its no-argument constructor
 * each time it is called.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.UserMeNotification

internal class UserMeNotificationRequestFactory : () -> ProtocolRequest {

    override fun invoke(): ProtocolRequest {
        return UserMeNotification::class.java.newInstance()
    }
}
