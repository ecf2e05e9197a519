/*
 * Sends the agreement request. The constructor lists the keys that go into jsonBody, toCoreRequest
 * points it at the agreement URL and lets ActiveUser encrypt it, and toResponse stores an
 * AgreementResponse.
 */
package com.prilerex.hiveprotocol.activeuser

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

/**
 * @suppress
 */
internal class Agreement: ActiveUser() {
    /**
     * Set only by toResponse; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var response: AgreementResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_agreement)
        jsonBody.put(HiveKeys.KEY_agreement_ex)
        jsonBody.put(HiveKeys.KEY_agreement_version)
        jsonBody.put(HiveKeys.KEY_api)
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_appversion)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_hive_country)
        jsonBody.put(HiveKeys.KEY_language)
        jsonBody.put(HiveKeys.KEY_platform)
        jsonBody.put(HiveKeys.KEY_server_id)
        jsonBody.put(HiveKeys.KEY_timezone)
    }

    override fun toCoreRequest(): Request {
        // The URL is set first; ActiveUser then encrypts the body and returns ProtocolRequest's
        // request.
        coreRequest.url = UrlManager.ActiveUser.agreement
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // Decryption, the checksum check and errno parsing all happen inside this constructor.
        response = AgreementResponse(coreResponse)
    }



    // AgreementResponse
    internal class AgreementResponse(coreResponse: Response): ActiveUserResponse(coreResponse)
}
