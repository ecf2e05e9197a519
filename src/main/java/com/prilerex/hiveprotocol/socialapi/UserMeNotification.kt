/*
 * Sends a SocialApi request to the userMeNotifications endpoint. At construction, the init block
 * applies the hivecore put extension to jsonBody with HiveKeys.KEY_uid_list. The reply is exposed
 * as a response type that adds nothing to SocialApiResponse.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

@Suppress("unused")
class UserMeNotification: SocialApi() {
    lateinit var response: UserMeNotificationResponse

    init {
        jsonBody.put(HiveKeys.KEY_uid_list)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.userMeNotifications
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // Base handling comes first, so response is only assigned once super.toResponse returns
        // without throwing.
        super.toResponse(coreResponse)

        response = UserMeNotificationResponse(coreResponse)
    }

    // Nested classes =============================================================================

    class UserMeNotificationResponse(coreResponse: Response): SocialApiResponse(coreResponse)
}
