package com.galvivo.platformhelper

/**
 * 공유하기 요청에 전달되는 데이터를 표현하는 클래스
 */
class PlatformShare {

    /**
     * SHARE_TEXT = text만 전송하는 공유하기 타입
     * SHARE_MEDIA = media로 전송하는 공유하기 타입
     */
    var shareType = 0

    /**
     * 공유하기 요청에 전송하는 데이터의 Map
     * 현재는 다음의 데이터를 전달한다.
     * - 제목(공유하기 Intent에 사용)
     * - 본문(공유하기 Intent에 사용)
     * - media url list
     */
    private val shareData = HashMap<String, Any>()

    fun setSubject(subject: String) {
        shareData[DATA_SUBJECT] = subject
    }

    /**
     * An unset or non-string subject reads as "". getText behaves the same way.
     */
    fun getSubject(): String {
        return shareData[DATA_SUBJECT] as? String ?: ""
    }

    fun setText(text: String) {
        shareData[DATA_TEXT] = text
    }

    fun getText(): String {
        return shareData[DATA_TEXT] as? String ?: ""
    }

    fun setMedia(media: Array<String?>) {
        shareData[DATA_MEDIA] = media
    }

    fun getMedia(): Array<String> {
        return shareData[DATA_MEDIA] as Array<String>
    }

    companion object {
        val SHARE_TYPE = "shareType"
        /**
         * The default shareType of 0 matches neither SHARE_TEXT nor SHARE_MEDIA.
         */
        val SHARE_TEXT = 1
        val SHARE_MEDIA = 2
        val DATA_SUBJECT = "shareSubject"
        val DATA_TEXT = "shareText"
        val DATA_MEDIA = "shareMedia"
    }
}
