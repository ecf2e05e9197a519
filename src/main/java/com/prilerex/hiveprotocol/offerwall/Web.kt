/*
 * Builds the offerwall web request and wraps its reply. Construction registers twenty keys on
 * jsonBody: twelve that Init also sends, leaving out the advertising-id pair that Init and Reward
 * include, plus eight more. toCoreRequest sets the web URL before Offerwall serializes jsonBody
 * into the body. toResponse parses the reply into WebResponse.
 */
package com.prilerex.hiveprotocol.offerwall

import com.prilerex.hivecore.HiveKeys.*
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class Web : Offerwall() {
    init {
        put(jsonBody, KEY_oq_appid                      )
        put(jsonBody, KEY_oq_did                        )
        put(jsonBody, KEY_oq_uid                        )
        put(jsonBody, KEY_oq_vid                        )
        put(jsonBody, KEY_oq_mac                        )
        put(jsonBody, KEY_oq_devicetype                 )

        put(jsonBody, KEY_oq_lan                        )
        put(jsonBody, KEY_oq_con                        )
        put(jsonBody, KEY_oq_osver                      )
        put(jsonBody, KEY_oq_libver                     )
        put(jsonBody, KEY_oq_appver                     )
        put(jsonBody, KEY_oq_appvercode                 )

        // These eight keys appear in no other request in these files, and they are registered
        // before toCoreRequest, so they end up in the serialized body.
        put(jsonBody, KEY_oq_addionalInfo               )
        put(jsonBody, KEY_oq_path                       )
        put(jsonBody, KEY_oq_mcc                        )
        put(jsonBody, KEY_oq_mnc                        )
        put(jsonBody, KEY_oq_eventID                    )
        put(jsonBody, KEY_oq_assetcode                  )
        put(jsonBody, KEY_oq_assetamount                )
        put(jsonBody, KEY_oq_result                     )
    }

    override fun toCoreRequest(): Request {
        // This must come before super, which builds the body and returns the Request.
        coreRequest.url = UrlManager.Offerwall.web
        return super.toCoreRequest()
    }

    class WebResponse(coreResponse: Response): OfferwallResponse(coreResponse) {

    }
    /**
     * Only toResponse assigns this, after OfferwallResponse has parsed error and errormsg.
     */
    lateinit var response: WebResponse
        private set

    override fun toResponse(coreResponse: Response) {
        // Calling super keeps the shared order, although Offerwall's toResponse does nothing.
        super.toResponse(coreResponse)
        response = WebResponse(coreResponse)
    }
}
