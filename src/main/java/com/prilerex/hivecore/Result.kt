/*
 * Carries an outcome code and message: any non-negative code counts as success, so of the listed
 * codes only Success (0) does. The message defaults to the code's name.
 */
package com.prilerex.hivecore

data class Result(var code: Code = Code.Success) {

    /**
     * A null or blank message becomes the code name, so (Timeout, "") yields "Timeout".
     */
    constructor(code: Code, message: String?): this(code = code){ this.message = if (message.isNullOrBlank()) code.name else message }

    /**
     * Declared in the body, so it is excluded from equals and copy.
     */
    var message = code.name

    enum class Code(val value: Int) {
        Success(value = 0), Failed(value = -100), InvalidParameters(value = -101), DecryptionFailed(value = -102),
        Canceled(value = -200), Timeout(value = -300),
        Unknown(value = -9999)
    }

    val isSuccess: Boolean
        get() = (code.value >= 0)

    val isFailure: Boolean
        get() = !isSuccess

    override fun toString(): String {
        return "Result(code=" + code + ", message=" + message + ")"
    }
}
