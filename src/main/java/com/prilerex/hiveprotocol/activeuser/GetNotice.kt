/*
 * Builds the notice request in the ActiveUser family and parses its reply. The init block fills
 * jsonBody from HiveKeys, and toCoreRequest sets the notice URL. toResponse wraps the reply in
 * GetNoticeResponse. On success that class reads the optional notice object into flat fields and
 * records whether a notice was present.
 */
package com.prilerex.hiveprotocol.activeuser

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class GetNotice : ActiveUser() {
    lateinit var response: GetNoticeResponse
        private set

    class GetNoticeResponse(coreResponse: Response) : ActiveUser.ActiveUserResponse(coreResponse) {
        /**
         * Stays -1 when isSuccess is false, and becomes 1 or 0 depending on whether the notice
         * object is present.
         */
        var notice_show: Int = -1
        var notice_title: String = ""
        var notice_message: String = ""
        var notice_button: String = ""
        var notice_action: Int = -1
        var notice_url: String = ""
        var remaining_time:Int = -1
        var button_list:JSONArray? = null


        init {
            if (isSuccess) try {
                contentJSONObject.optJSONObject("notice")?.run {
                    notice_show = 1
                    notice_title = optString("title")
                    notice_message = optString("message")
                    notice_button = optString("button")
                    // Absent keys give 0 for action and remaining_time and empty strings for text,
                    // not the -1 defaults above. button_list stays null when its key is missing or
                    // is not an array.
                    notice_action = optInt("action")
                    notice_url = optString("url")
                    remaining_time = optInt("remaining_time")
                    button_list = optJSONArray("button_list")
                } ?: run {
                    notice_show = 0
                }
            } catch (e: Exception) {
                Logger.protocolLog("$e", Logger.LogType.Warning)
                // Fields set before the exception keep their values; errno -1 and the error text
                // mark the reply as failed.
                errno = -1
                error = "[Exception] $e"
            }
        }
    }

    init {
        jsonBody.put(HiveKeys.KEY_agreement_sms)
        jsonBody.put(HiveKeys.KEY_agreement_version)
        jsonBody.put(HiveKeys.KEY_api)
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_hive_country)
        jsonBody.put(HiveKeys.KEY_language)
        jsonBody.put(HiveKeys.KEY_mdn)
        jsonBody.put(HiveKeys.KEY_platform)
        jsonBody.put(HiveKeys.KEY_server_id)
        jsonBody.put(HiveKeys.KEY_timezone)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ActiveUser.getNotice
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetNoticeResponse(coreResponse)
    }
}
