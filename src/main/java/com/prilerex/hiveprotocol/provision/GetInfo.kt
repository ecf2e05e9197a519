/*
 * Sends app, device, locale and agreement fields to UrlManager.Provision.getInfo and uses the
 * reply only to update UrlManager's mirror URL. The constructor fills jsonBody, and toCoreRequest
 * sets the URL and delegates. toResponse runs the base handling before building GetInfoResponse,
 * and building that response is where the mirror change happens.
 */
package com.prilerex.hiveprotocol.provision

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class GetInfo : Provision() {
    /**
     * Stays unset until toResponse completes; reading it earlier throws.
     */
    lateinit var response: GetInfoResponse
        private set

    /**
     * Unlike the other responses, this one does not check isSuccess and does not catch
     * exceptions, so it reads "data" even from a failed result.
     */
    class GetInfoResponse(coreResponse: Response): ProvisionResponse(coreResponse) {
        init {
            // An exception raised here escapes toResponse and leaves response unset; a missing
            // "data" or "mirror" object just skips the update.
            contentJSONObject.optJSONObject("data")?.let { _data ->
                _data.optJSONObject("mirror")?.let { _mirror ->
                    UrlManager.setMirrorUrl(_mirror)
                }
            }
        }
    }

    init {
        with(jsonBody) {
            put(HiveKeys.KEY_appid)
            put(HiveKeys.KEY_app_version)

            put(HiveKeys.KEY_advertising_id)
            put(HiveKeys.KEY_android_id)

            put(HiveKeys.KEY_country)
            put(HiveKeys.KEY_language)
            put(HiveKeys.KEY_game_language)
            put(HiveKeys.KEY_did)
            put(HiveKeys.KEY_mdn)

            put(HiveKeys.KEY_timezone_offset)
            put(HiveKeys.KEY_timestamp)
            put(HiveKeys.KEY_agreement)
            put(HiveKeys.KEY_hive_certification_key)
        }
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.getInfo

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetInfoResponse(coreResponse)
    }
}
