/*
 * Requests the country code for the caller's IP. toCoreRequest sets the endpoint URL and lets
 * TimeZone fill the body, and toResponse stores the parsed reply. Reading response before
 * toResponse runs throws, since it is lateinit.
 */
package com.prilerex.hiveprotocol.timezone

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class GetCountryCodeByIp: TimeZone() {

    internal override fun toCoreRequest(): Request {

        coreRequest.url = UrlManager.TimeZone.getCountryCodeByIp

        return super.toCoreRequest()
    }

    internal override fun toResponse(coreResponse: Response) {

        super.toResponse(coreResponse)

        response = GetCountryCodeByIpResponse(coreResponse)
    }

    class GetCountryCodeByIpResponse(coreResponse: Response): ProvisionResponse(coreResponse) {

        var hiveCountry = ""

        init {
            // This is ProvisionResponse's result_code == 0 check, so a failed result leaves
            // hiveCountry empty.
            if (isSuccess) {
                try {
                    contentJSONObject.optJSONObject("timezone")?.let {
                        hiveCountry = it.optString("country_code")
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)

                    resultCode = -1
                    resultMessge = "[Exception] $e"
                }
            }
        }
    }

    lateinit var response: GetCountryCodeByIpResponse
        private set
}
