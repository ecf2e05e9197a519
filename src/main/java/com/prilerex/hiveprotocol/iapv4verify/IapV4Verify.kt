/*
 * Base request for the IapV4 verify endpoints. Its initializer puts shared device, account and
 * locale keys into jsonBody, and toCoreRequest calls putCI, serializes the body to bytes and
 * passes on to ProtocolRequest. Subclasses set the URL, add their own keys and build a response
 * from IapV4VerifyResponse, which reads the server result code and an optional notice dialog.
 */
package com.prilerex.hiveprotocol.iapv4verify

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

open class IapV4Verify : ProtocolRequest() {

    init {
        jsonBody.put(HiveKeys.KEY_market_id)
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_appversion)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_hive_country)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_language)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_vid)
        jsonBody.put(HiveKeys.KEY_uid)
        jsonBody.put(HiveKeys.KEY_vid_sessionkey)
        jsonBody.put(HiveKeys.KEY_uid_sessionkey)
        jsonBody.put(HiveKeys.KEY_server_id)
        jsonBody.put(HiveKeys.KEY_device_model)
        jsonBody.put(HiveKeys.KEY_os_version)
        jsonBody.put(HiveKeys.KEY_os_api_level)
        jsonBody.put(HiveKeys.KEY_sdk_version)
        jsonBody.put(HiveKeys.KEY_vid_type)
    }

    /**
     * The body is serialized here, so any key a subclass adds must already be put before this
     * super call is reached.
     */
    override fun toCoreRequest(): Request {
        jsonBody.putCI()
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    open class IapV4VerifyResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var iapV4VerifyResult = -1
        var iapV4VerifyResultMsg = ""

        var title = ""
        var message = ""
        var email = ""
        var mdn = ""
        var button = ""
        var buttonUrl = ""
        var buttonAction = 0
        var isShowDialog = false

        /**
         * The default -1 keeps this false when the transport failed or parsing threw; a result of
         * 0 or above, for example 0, counts as success.
         */
        override val isSuccess get() = iapV4VerifyResult >= 0

        init {
            try {
                if (coreResponse.isSuccess) {
                    // getInt throws when result is missing or not numeric, and the outer catch
                    // turns that into -1 with the exception text.
                    this.iapV4VerifyResult = contentJSONObject.getInt("result")
                    this.iapV4VerifyResultMsg = contentJSONObject.optString("result_msg")

                    // Kept separate so that a bad notice block only turns the dialog off and
                    // leaves the result already read untouched.
                    try {
                        contentJSONObject.optJSONObject("notice_msg_info")?.apply {
                            title = optString("title")
                            message = optString("message")
                            email = optString("email")
                            mdn = optString("phone_number")

                            button = optString("btn_text")
                            // Falls back to 3 when btn_action is absent or not an int.
                            buttonAction = optInt("btn_action", 3)
                            buttonUrl = optString("btn_redirect_url")
                            // Set whenever notice_msg_info is an object, even if all of its fields
                            // are missing and read as empty strings.
                            isShowDialog = true
                        } ?: run {
                            isShowDialog = false
                        }
                    } catch (e: Exception) {
                        Logger.protocolLog("create Response Popup-data Exception: $e, \noriginal: \n$contentJSONObject", Logger.LogType.Warning)
                        isShowDialog = false
                    }
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                iapV4VerifyResult = -1
                iapV4VerifyResultMsg = "[Exception] $e"
            }
        }
    }

    /**
     * Does nothing and does not call ProtocolRequest.toResponse; subclasses build their response
     * objects themselves.
     */
    override fun toResponse(coreResponse: Response) {
    }
}
