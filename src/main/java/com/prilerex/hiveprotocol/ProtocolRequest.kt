/*
 * Builds one HTTP request for Protocol. Header setters write straight into coreRequest, and param
 * setters write into the JSON body. Protocol calls toCoreRequest before sending and toResponse
 * with the reply. Subclasses override those two hooks to shape the request and read the result;
 * the base versions only keep a log copy of the params and ignore the response.
 */
package com.prilerex.hiveprotocol

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCheck
import org.json.JSONObject

/**
 * Hive的基本Http请求协议外观(非派生类请勿默认实例化)
 *
 */
open class ProtocolRequest internal constructor() {
    /**
     * 实际请求体
     *
     */
    val coreRequest: Request = Request().apply {
        // Every request starts with this agent header before any caller header is added.
        header.put("HiveProtocol-Agent", "Hive_Protocol_v16.0.4")
    }

    /**
     * JSON参数
     *
     */
    protected val jsonBody: JSONObject = JSONObject()

    //设置头
    internal fun setHeader(key: HiveKeys, value: String) {
        setHeader(key.value, value)
    }

    //设置头 当出现未配置http参数时使用此方法
    internal fun setHeader(name: String, value: String) {
        coreRequest.header.put(name, value)
    }

    //设置参数
    internal fun setParam(key: HiveKeys, value: Any?){
        // Goes through the hivecore put extension with the HiveKeys key, unlike setParam(name),
        // which uses putCheck.
        value.run { jsonBody.put(key, value) }
    }

    //设置参数 当出现未配置http参数时使用此方法
    internal fun setParam(name: String, value: Any?) {
        jsonBody.putCheck(name, value)
    }

    //验证参数
    internal fun hasParam(key: HiveKeys): Boolean {
        return jsonBody.has(key.value)
    }

    //验证参数 当出现未配置http参数时使用此方法
    internal fun hasParam(name: String): Boolean {
        return jsonBody.has(name)
    }

    //验证参数是否为空
    internal fun isNull(key: HiveKeys): Boolean {
        // JSONObject.isNull is true both when the key is absent and when it maps to
        // JSONObject.NULL, so use hasParam to tell the two apart.
        return jsonBody.isNull(key.value)
    }

    //验证参数是否为空 当出现未配置http参数时使用此方法
    internal fun isNull(name: String): Boolean {
        return jsonBody.isNull(name)
    }

    /**
     * 转换HivCoreRequest
     *
     */
    internal open fun toCoreRequest(): Request {
        try {
            // toString(4) pretty-prints with four-space indents for logBody only. A JSONException
            // is swallowed so building the request never fails on it, and this base version puts
            // jsonBody nowhere else.
            coreRequest.logBody = jsonBody.toString(4)
        }
        catch (ignored: Exception) {

        }
        return coreRequest
    }

    /**
     * 接收HivCoreResponse
     *
     * @param [coreResponse] Hive核心返回体
     */
    internal open fun toResponse(coreResponse: Response) {

    }

    override fun toString(): String {
        return coreRequest.toString()
    }


}
