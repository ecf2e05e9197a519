/*
 * Turns the metadata server reply into a listener callback. On success it reads the value stored
 * under the given key from the response's data JSON and passes it, or an empty string when there
 * is none, to the listener. On failure it passes a fixed fail result with an empty string.
 */
package com.galvivo.configuration

import com.prilerex.hiveprotocol.provision.MetadataInitInteraction
import com.galvivo.Configuration
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.ResultAPI.Companion.RESPONSE_FAIL
import com.galvivo.analytics.logger.LoggerImpl

internal class MetaDataResponseHandler(
    private val key: String,
    private val listener: Configuration.GetMetaDataListener
) : (ResultAPI, MetadataInitInteraction) -> Unit {

    override fun invoke(resultAPI: ResultAPI, metadataInitInteraction: MetadataInitInteraction) {
        if (resultAPI.isSuccess()) {
            LoggerImpl.d("ConfigurationImpl.getMetaData() call server API : Success")
            val dataJSONObject = metadataInitInteraction.response.dataJSONObject
            // opt yields JSONObject.NULL for an explicit JSON null, and its toString gives "null";
            // resetting it here makes that case reach the listener as an empty string.
            var metadata = dataJSONObject?.opt(key)?.toString()
            if (metadata == "null") {
                metadata = null
            }
            listener.onGetMetaData(resultAPI, metadata ?: "")
        } else {
            LoggerImpl.d("ConfigurationImpl.getMetaData() call server API : Failed")
            val api = ResultAPI(RESPONSE_FAIL, Code.AuthV4InvalidResponseData)
            listener.onGetMetaData(api, "")
        }
    }
}
