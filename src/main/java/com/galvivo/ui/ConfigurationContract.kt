/*
 * A Service supplies a Context, game language, a JSON object and a connect timeout in seconds; a
 * UI is handed that Service.
 */
package com.galvivo.ui

import android.content.Context
import org.json.JSONObject

interface ConfigurationContract {

    interface Service {

        fun getServiceResourceContext() : Context
        fun getServiceGameLanguage() : String
        fun getServiceJSONObjectCI() : JSONObject
        fun getConnectTimeoutSeconds(): Int
    }

    interface UI {

        fun setService(service: Service)
    }
}
