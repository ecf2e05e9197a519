/*
 * Parses a URI string into its scheme, host, path and query, checks each part against allowed
 * values, and builds the JSON event payload sent to the server. The constructor runs the checks in
 * order. A failed check only records a ValidationResult and parsing goes on, so a later failure
 * overwrites an earlier one. Only an exception stops construction. The companion holds a shared
 * query-parameter map that callers fill. It is read and emptied in one step, either here or by the
 * Protocol extension.
 */
package com.galvivo.userengagement

import android.net.Uri
import com.galvivo.base.Android
import com.galvivo.promotion.PromotionImpl
import java.util.HashMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class UserEngagementEvent(arg : String) {
    /**
     * Util Object Function
     */
    companion object {
        /**
         * This map is shared by every instance. setQueryParameters stores the caller's map itself,
         * so clearing it here also empties the caller's map.
         */
        private var queryParameters = HashMap<String, String>()

        fun clearQueryParameters() {
            queryParameters.clear()
        }

        fun setQueryParameters(parameters: HashMap<String, String>) {
            queryParameters = parameters
        }

        fun getQueryParametersThenClear(): HashMap<String, String> {
            // The copy is taken before clearing so that the returned map survives, and each stored
            // parameter is handed out only once.
            return HashMap(queryParameters).apply { clearQueryParameters() }
        }

        fun appendQueryParameters(jsonObject: JSONObject?): JSONObject? {
            if (jsonObject == null) {
                return null
            }
            val parameter = getQueryParametersThenClear()
            for (key in parameter.keys) {
                // A key already in the JSON keeps its value, and the stored parameter for that key
                // is dropped.
                if (jsonObject.has(key)) {
                    continue
                }
                try {
                    jsonObject.put(key, parameter[key])
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            return jsonObject
        }
    }

    enum class ValidationResult(val value: Int) {
        OK(0),
        FAIL(-1000), //error code
        INVALIDURI(-1001), //Uri parse fail
        INVALIDSCHEME(-1002), //scheme value fail
        INVALIDHOST(-1003), //host value fail
        INVALIDJSONFORMAT(-1004), //internal fail - JSONException  fail
        INVALIDPATH(-1005), // Interwork api not supported scheme/host/path
        UNKNOWNERROR(-2000) //Unknown Error
    }


    var validationResult: ValidationResult = ValidationResult.OK
        get() = field
        private set
    private lateinit var uri : Uri

    var scheme: String? = ""
        get() = field
        private set
    var host: String? = ""
        get() = field
        private set

    var path: String? = ""
        get() = field
        private set

    var query: String? = ""
        get() = field
        private set
    private var queryParameterNames = setOf<String>()
        get() = field


    //queryData 를 위한 데이터 - nullable
    private var queryData : String? = ""
    var ueJsonData : JSONObject? = JSONObject()

    init {
        try {
            uri = Uri.parse(arg)
            //schemeValidator 시도
            scheme = uri.getScheme()
            validateScheme()
            host = uri.getHost()
            validateHost()
            path = uri.path
            validatePath()
            query = uri.query
            queryParameterNames = uri.getQueryParameterNames()


            // Reads the query parameter literally named "?". The result is null when the query has
            // none.
            queryData = uri.getQueryParameter("?") // null 일수 있음
            // This is null when the JSON could not be built, and validationResult is then
            // INVALIDJSONFORMAT.
            ueJsonData = toJsonWithQueryData()
        }catch (e: Exception) {     //uri parsing fail !
            e.printStackTrace()
            validationResult = ValidationResult.INVALIDURI
            // After the stack trace is printed, the exception propagates, so the caller gets no
            // instance.
            throw e;
        }
    }

    fun getHashMapQuery(): HashMap<String, String?> {
        val queryMap = HashMap<String, String?>()
        for (key in queryParameterNames)
            // When a key repeats in the query, Uri.getQueryParameter returns only its first value.
            queryMap[key] = uri.getQueryParameter(key)

        return queryMap
    }

    /**
     * Basic frame
     */
    fun toJson(): JSONObject? {
        val jsonNet = JSONObject()

        try {
            jsonNet.put("scheme", scheme)
            jsonNet.put("host", host)
            jsonNet.put("path", path)
            jsonNet.put("query", toJsonQuery())
        } catch (e: JSONException) {
            e.printStackTrace();
            validationResult = ValidationResult.INVALIDJSONFORMAT
            return null
        }

        return jsonNet
    }

    /**
     * SERVER Ready Json with queryData
     */
    fun toJsonWithQueryData(): JSONObject? {
        var jsonNet = JSONObject()
        try {
            // When queryData is null, org.json's put removes the key, so "queryData" is left out
            // of the JSON and not sent as null.
            jsonNet = toJson()?.also { it.put("queryData", queryData) } ?: run {
                validationResult = ValidationResult.INVALIDJSONFORMAT
                return null
            }
        } catch (e : Exception) {
            e.printStackTrace()
            validationResult = ValidationResult.INVALIDJSONFORMAT
            return null
        }

        return jsonNet
    }

    /**
     * for submit
     */
    fun toEventsString(): String? {
        val jsonNet : JSONObject
        val jsonArray = JSONArray()

        try {
            val objectJson = JSONObject()
            // Wraps the single event as {"events":[{"index":0,"event":{...}}]}. If ueJsonData is
            // null, the "event" key is left out.
            objectJson.put("index", 0)
            objectJson.put("event", ueJsonData);
            jsonArray.put(0, objectJson)

            jsonNet = JSONObject()
            jsonNet.put("events", jsonArray)

            return jsonNet.toString()
        } catch (e : Exception) {
            e.printStackTrace()
            return null
        }


    }

    private fun validateScheme(): Boolean {
        var validation = false
        // Accepts only intent, push, interwork, or the app's own package name as the scheme.
        when(scheme) {
            "intent" -> validation = true
            "push"  -> validation = true
            "interwork" -> validation = true
            Android.getPackageName() -> validation = true
            else -> validation = false
        }

        if(!validation) {
            validationResult = ValidationResult.INVALIDSCHEME
            return false
        }
        return true
    }

    private fun validateHost(): Boolean  {
        var validation = false
        // Accepts only the hosts "hive" and "game".
        validation = when(host) {
            "hive" -> true
            "game" -> true
            else -> false
        }

        if(!validation) {
            validationResult = ValidationResult.INVALIDHOST
            return false
        }
        return true
    }

    private fun validatePath(): Boolean {
        var validation = false

        // Under the "hive" host the path must name a known interwork API, and a null path fails.
        // Under any other host, including a host that failed validation, every path passes.
        if(host == "hive") {
            path?.also {
                if(PromotionImpl.InterworkApi.getInterworkApi( it ) != null) {
                    validation = true
                }
            }
        } else {
            validation = true
        }

        if(!validation) {
            validationResult = ValidationResult.INVALIDPATH
            return false
        }

        return true
    }

    //Query 는 Key - Value 형식의 JSONObject 반환필요
    private fun toJsonQuery(): JSONObject? {
        val queryJson = JSONObject()
        try {
            for (key in queryParameterNames) {
                queryJson.put(key, uri.getQueryParameter(key))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            validationResult = ValidationResult.INVALIDJSONFORMAT
            return null
        }
        return queryJson
    }
}
