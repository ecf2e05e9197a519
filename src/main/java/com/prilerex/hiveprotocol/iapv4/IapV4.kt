/*
 * Base for every IapV4 request. Its init registers the shared app, device, locale and account
 * session keys on jsonBody. Subclass init blocks run after this one and add their own keys. Each
 * subclass sets coreRequest.url in toCoreRequest and then calls this toCoreRequest, which adds the
 * putCI entries and serializes the body. On the reply side, IapV4Response reads the server result
 * code and an optional notice popup, and isSuccess depends only on that result code.
 */
package com.prilerex.hiveprotocol.iapv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

/**
 * This class is request form of IAPv4.
 */

open class IapV4 : ProtocolRequest() {


    //<editor-fold desc='Constructor'>
    init {
        jsonBody.put(HiveKeys.KEY_api)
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
        jsonBody.put(HiveKeys.KEY_api_ver)
    }


    //</editor-fold>

    override fun toCoreRequest(): Request {
        // This runs before serialization so the putCI entries are part of the sent body.
        jsonBody.putCI()
        // The body is a snapshot of jsonBody at the time of the call, so keys added later are not
        // sent unless toCoreRequest runs again.
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    /**
     * This is left empty on purpose: subclasses call super and then build their own IapV4Response
     * subclass from the same coreResponse.
     */
    override fun toResponse(coreResponse: Response) {

    }


    //<editor-fold desc='Response'>
    open class IapV4Response internal constructor(coreResponse: Response) : ProtocolResponse(coreResponse) {

        /**
         * -1 is the failure marker. It stays in place when the transport fails or parsing throws,
         * which keeps isSuccess false.
         */
        var iapV4Result : Int = -1
        var iapV4ResultMsg = ""

        var title = ""
        var message = ""
        var email = ""
        var mdn = ""
        var button = ""
        var buttonUrl = ""
        var buttonAction = 0

        var isShowDialog : Boolean = false

        init {

            try {
                // When the transport fails, every field keeps its default: result -1, an empty
                // message and no dialog.
                if (coreResponse.isSuccess) {

                    // getInt throws if "result" is missing or not numeric. The outer catch then
                    // sets the result to -1 and puts the exception text in the message.
                    iapV4Result = contentJSONObject.getInt("result")
                    iapV4ResultMsg = contentJSONObject.optString("result_msg")

                    // A separate try keeps a broken popup block from discarding the result code
                    // and message already read.
                    try {

                        // Any notice_msg_info object turns the dialog on, even if all its fields
                        // are absent. optString then returns empty strings for those fields.
                        contentJSONObject.optJSONObject("notice_msg_info")?.let {

                            title = it.optString("title")
                            message = it.optString("message")
                            email = it.optString("email")
                            mdn = it.optString("phone_number")
                            button = it.optString("btn_text")
                            // If btn_action is missing or not numeric, the value falls back to 3.
                            buttonAction = it.optInt("btn_action", 3)
                            buttonUrl = it.optString("btn_redirect_url")
                            isShowDialog = true
                        } ?: run {
                            isShowDialog = false
                        }

                    } catch (e : Exception){
                        Logger.protocolLog("create Response Popup-data Exception: $e, \noriginal: \n$contentJSONObject", Logger.LogType.Warning)
                        isShowDialog = false
                    }

                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                iapV4Result = -1
                iapV4ResultMsg = "[Exception] $e"
            }
        }

        /**
         * Success is judged from the server result code alone. For example, result 0 gives true,
         * while -1 from a failed parse gives false.
         */
        override val isSuccess: Boolean
            get() = iapV4Result >= 0
    }
    //</editor-fold>

}
