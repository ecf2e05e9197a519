/*
 * Wraps a core Response and caches its content both as text and as a JSONObject. Each falls back
 * to an empty string or an empty object when the content is null or not valid JSON. Subclasses
 * replace the text through the protected setter of contentString, which keeps the JSONObject and
 * logContent in step.
 */
package com.prilerex.hiveprotocol

import com.prilerex.hivecore.Response
import org.json.JSONObject

/**
 * Hive的基本Http返回协议外观(非派生类请勿默认实例化)
 *
 * @constructor
 *
 * @param [coreResponse] Hive核心请求返回体
 */
open class ProtocolResponse internal constructor(coreResponse: Response) : Response(coreResponse) {
    /**
     * 缓存返回内容[content]转换的字符串
     * 内容不进行格式化，请使用[JSONObject.toString]或使用log方法进行中文输出调试
     */
    var contentString: String = content?.let { String(it) } ?: ""
        /**
         * Reparsing here keeps contentJSONObject, and through its setter logContent, in step with
         * the new text; invalid JSON yields an empty object.
         */
        protected set(value) {
            field = value
            contentJSONObject = try {
                JSONObject(field)
            }
            catch (ignored: Exception) {
                JSONObject()
            }
        }

    /**
     * 缓存返回内容[content]转换的JSONObject
     * 内容不进行格式化，请使用[JSONObject.toString]或使用log方法进行中文输出调试
     */
    var contentJSONObject : JSONObject = try {
        // The initializer bypasses the setter, so logContent is set here and only on a successful
        // parse. Example: null content gives "", JSONObject("") throws, and the field becomes {}
        // with logContent left unchanged.
        JSONObject(contentString).also { logContent = it.toString(4) }
    }
    catch (ignored: Exception) {
        JSONObject()
    }
        private set(value) {
            field = value
            // logContent becomes null if pretty-printing fails.
            logContent = try {
                field.toString(4)
            }
            catch (ignored: Exception) {
                null
            }
        }
}
