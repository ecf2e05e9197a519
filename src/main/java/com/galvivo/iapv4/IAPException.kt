/*
 * Exception that carries a ResultAPI; every constructor builds or takes one and hands it, with an
 * optional cause, to the last constructor.
 */
package com.galvivo.iapv4

import com.galvivo.ResultAPI

class IAPException : Exception {
    var iapResult: ResultAPI
        internal set

    internal constructor(resultCode: Int, code: ResultAPI.Code, resultMsg: String): this(ResultAPI(resultCode, code, resultMsg))

    /**
     * The cause's toString() becomes the result message.
     */
    internal constructor(resultCode: Int, code: ResultAPI.Code, e: Exception) : this(ResultAPI(resultCode, code, e.toString()), e)

    internal constructor(resultCode: Int, code: ResultAPI.Code, resultMsg: String, e: Exception) : this(ResultAPI(resultCode, code, resultMsg), e)

    @JvmOverloads
    internal constructor(result: ResultAPI, e: Exception? = null) : super(result.message, e) {
        iapResult = result
    }
}
