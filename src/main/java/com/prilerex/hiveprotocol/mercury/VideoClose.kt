/*
 * Builds the request for the Mercury video-close endpoint and wraps its reply. The init block
 * registers seventeen keys on jsonBody through the hivecore put helper. toCoreRequest points
 * coreRequest at UrlManager.Mercury.videoClose before handing off to Mercury. toResponse stores a
 * typed VideoCloseResponse once a reply arrives.
 */
package com.prilerex.hiveprotocol.mercury

import com.prilerex.hivecore.HiveKeys.*
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class VideoClose : Mercury() {
    init {
        put(jsonBody, KEY_mq_appid                  )
        put(jsonBody, KEY_mq_did                    )
        put(jsonBody, KEY_mq_mac                    )
        put(jsonBody, KEY_mq_vid                    )
        put(jsonBody, KEY_mq_uid                    )
        put(jsonBody, KEY_mq_lan                    )
        put(jsonBody, KEY_mq_con                    )
        put(jsonBody, KEY_mq_devicetype             )

        put(jsonBody, KEY_mq_appver                 )
        put(jsonBody, KEY_mq_appvercode             )
        put(jsonBody, KEY_mq_osver                  )
        put(jsonBody, KEY_mq_libver                 )
        put(jsonBody, KEY_mq_imei                   )
        put(jsonBody, KEY_mq_pid                    )

        // VideoEnd stops at the pid key; this request also registers these three keys.
        put(jsonBody, KEY_mq_type_video_close       )
        put(jsonBody, KEY_mq_message                )

        put(jsonBody, KEY_mq_runtime                )

    }

    override fun toCoreRequest(): Request {
        // The URL is set before super runs, so the Request that Mercury returns already targets
        // this endpoint.
        coreRequest.url = UrlManager.Mercury.videoClose
        return super.toCoreRequest()
    }

    class VideoCloseResponse(coreResponse: Response): MercuryResponse(coreResponse) {

    }
    /**
     * Reading this before toResponse has run throws UninitializedPropertyAccessException, and the
     * private setter leaves toResponse as its only writer.
     */
    lateinit var response: VideoCloseResponse
        private set

    override fun toResponse(coreResponse: Response) {
        // super runs first and the reply is wrapped afterwards; VideoCloseResponse adds no fields
        // over MercuryResponse.
        super.toResponse(coreResponse)
        response = VideoCloseResponse(coreResponse)
    }
}
