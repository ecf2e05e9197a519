/*
 * Builds the analytics log upload. The constructor passes sixteen HiveKeys to jsonBody.put.
 * toCoreRequest points the request at the analytics log URL before Analytics compresses the body.
 * toResponse stores the reply as AnalyticsLogResponse, which adds nothing to AnalyticsResponse.
 */
package com.prilerex.hiveprotocol.analytics

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

/**
 * AnalyticsProtocol의 구현 class
 * [@params]
 * - appId
 * - appVer
 * - channel
 * - company
 * - companyIndex
 * - country
 * - cpu
 * - device_language
 * - game
 * - gameLanguage
 * - logBody
 * - market
 * - model
 * - os
 * - osVer
 * - sdkVer
 * [@Responses]
 * - (Common) success: 성공 여부(true/false)
 * - (Common) message: 결과 메시지
 */
class AnalyticsLog : Analytics() {
    /**
     * This is lateinit and set only by toResponse, so callers must read it after the reply has
     * been handled.
     */
    lateinit var response: AnalyticsLogResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appId)
        jsonBody.put(HiveKeys.KEY_appVer)
        jsonBody.put(HiveKeys.KEY_channel)
        jsonBody.put(HiveKeys.KEY_company)
        jsonBody.put(HiveKeys.KEY_companyIndex)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_cpu )
        jsonBody.put(HiveKeys.KEY_device_language)
        jsonBody.put(HiveKeys.KEY_game)
        jsonBody.put(HiveKeys.KEY_gameLanguage)
        jsonBody.put(HiveKeys.KEY_logBody)
        jsonBody.put(HiveKeys.KEY_market)
        jsonBody.put(HiveKeys.KEY_model)
        jsonBody.put(HiveKeys.KEY_os)
        jsonBody.put(HiveKeys.KEY_osVer)
        jsonBody.put(HiveKeys.KEY_sdkVer)
    }


    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Analytics.analyticsLog
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // Here success comes from the reply's success field. It stays false when the transport
        // failed or the field is absent.
        super.toResponse(coreResponse)
        response = AnalyticsLogResponse(coreResponse)
    }

    class AnalyticsLogResponse(coreResponse: Response) : Analytics.AnalyticsResponse(coreResponse)
}
