package com.galvivo.iapv4.wechat

object WXPayConstants {
    enum class SignType {
        MD5, HMACSHA256
    }

    /**
     * Key of the signature field itself; generateSignature leaves it out of the signed text.
     */
    const val FIELD_SIGN = "sign"
}
