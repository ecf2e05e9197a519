package com.galvivo.ui.cache

import com.prilerex.hivecore.Result

/**
 * What Network.sync got for a request: status, first value of each header, body and outcome.
 */
class Response(
    var httpStatusCode: Int = 0,
    var header: MutableMap<String, String> = mutableMapOf(),
    var content: ByteArray? = null,
    var request: Request,
    var result: Result
)
