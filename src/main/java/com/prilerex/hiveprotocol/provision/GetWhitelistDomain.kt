/*
 * Fetches the allowed-domain list for this app and device and stores it both on the response and,
 * as JSON text, in Configuration.whiteListDomains. The constructor fills jsonBody with app, OS and
 * SDK fields, and toCoreRequest sets the URL and delegates. toResponse lets the base class process
 * the reply before parsing it, and response stays unset until then.
 */
package com.prilerex.hiveprotocol.provision

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class GetWhitelistDomain: Provision() {
    lateinit var response: GetWhitelistDomainResponse
        private set

    class GetWhitelistDomainResponse(coreResponse: Response): ProvisionResponse(coreResponse) {
        var whiteListJSONArray: JSONArray? = null
        init {
            if (isSuccess) {
                try {
                    contentJSONObject.optJSONObject("data")?.let { _data ->
                        _data.optJSONArray("white_list")?.let {
                            whiteListJSONArray = it
                            // Stored as the array's JSON text, so an array of "a" and "b" becomes
                            // the string ["a","b"] with quotes and brackets kept.
                            Configuration.whiteListDomains = it.toString()
                        }
                    }
                }
                catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

    init {
        with(jsonBody) {
            put(HiveKeys.KEY_appid)
            put(HiveKeys.KEY_app_version)

            put(HiveKeys.KEY_os)
            put(HiveKeys.KEY_sdk_version)
            put(HiveKeys.KEY_device_country)
            put(HiveKeys.KEY_os_version)
            put(HiveKeys.KEY_os_api_level)

            put(HiveKeys.KEY_timestamp)
            put(HiveKeys.KEY_timezone_offset)
            put(HiveKeys.KEY_hive_certification_key)
        }
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.getWhitelistDomain

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetWhitelistDomainResponse(coreResponse)
    }
}
