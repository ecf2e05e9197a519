/*
 * Builds the active-user request that fetches the allowed domain list and parses its reply. The
 * constructor fills jsonBody, toCoreRequest sets the endpoint and toResponse wraps the core reply.
 * Because response is lateinit, reading it before toResponse runs throws. A successful reply also
 * writes the list into Configuration, which is shared state.
 */
package com.prilerex.hiveprotocol.activeuser

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class GetWhiteListDomainByActiveUser : ActiveUser() {

    lateinit var response: GetWhiteListDomainByActiveUserResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_api)
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_app_version)
        jsonBody.put(HiveKeys.KEY_device_country)
        jsonBody.put(HiveKeys.KEY_os_version)
        jsonBody.put(HiveKeys.KEY_os)
        jsonBody.put(HiveKeys.KEY_sdk_version)
        jsonBody.put(HiveKeys.KEY_os_api_level)
        jsonBody.put(HiveKeys.KEY_timestamp)
        jsonBody.put(HiveKeys.KEY_timezone_offset)

    }

    /**
     * The URL is set before delegating, so the parent call works on a request that already targets
     * this endpoint.
     */
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ActiveUser.getWhiteListDomainByActiveUser
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetWhiteListDomainByActiveUserResponse(coreResponse)
    }

    class GetWhiteListDomainByActiveUserResponse(coreResponse: Response) : ActiveUserResponse(coreResponse) {

        var whiteListJSONArray: JSONArray? = null

        init {
            if (isSuccess) {
                try {
                    // Configuration and whiteListJSONArray change only when data holds a
                    // white_list array. Otherwise Configuration is untouched and the field stays
                    // null.
                    contentJSONObject.optJSONObject("data")?.let { dataJSONObject ->
                        dataJSONObject.optJSONArray("white_list")?.let {
                            Configuration.whiteListDomains = it.toString()
                            whiteListJSONArray = it
                        }
                    }
                    // The same error key is read twice: as a number for errno (0 when absent or
                    // not numeric) and as text for error (empty when absent).
                    contentJSONObject.optInt("error").let {
                        errno = it
                    }
                    contentJSONObject.optString("error")?.let {
                        error = it
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    errno = -1
                    error = "[Exception] $e"

                }
            }
        }

    }
}
