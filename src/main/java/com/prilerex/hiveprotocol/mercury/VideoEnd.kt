/*
 * Builds the request for the Mercury video-end endpoint and exposes its reply as VideoEndResponse.
 * Fourteen keys are registered on jsonBody at construction, and toCoreRequest sets the URL and
 * then delegates to Mercury. toResponse must run before response is read.
 */
package com.prilerex.hiveprotocol.mercury

import com.prilerex.hivecore.HiveKeys.*
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class VideoEnd : Mercury() {
    init {
        put(jsonBody, KEY_mq_appid        )
        put(jsonBody, KEY_mq_did          )
        put(jsonBody, KEY_mq_mac          )
        put(jsonBody, KEY_mq_vid          )
        put(jsonBody, KEY_mq_uid          )
        put(jsonBody, KEY_mq_lan          )
        put(jsonBody, KEY_mq_con          )
        put(jsonBody, KEY_mq_devicetype   )

        put(jsonBody, KEY_mq_appver       )
        put(jsonBody, KEY_mq_appvercode   )
        put(jsonBody, KEY_mq_osver        )
        put(jsonBody, KEY_mq_libver       )
        put(jsonBody, KEY_mq_imei         )
        put(jsonBody, KEY_mq_pid          )
    }

    override fun toCoreRequest(): Request {
        // This is assigned before super so the returned Request carries this URL.
        coreRequest.url = UrlManager.Mercury.videoEnd
        return super.toCoreRequest()
    }
    class VideoEndResponse(coreResponse: Response): MercuryResponse(coreResponse) {

    }
    /**
     * It stays uninitialized, and throws on read, until toResponse stores a reply.
     */
    lateinit var response: VideoEndResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = VideoEndResponse(coreResponse)
    }
}
