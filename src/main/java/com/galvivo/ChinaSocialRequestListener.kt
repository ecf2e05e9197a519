/*
 * Adapts a provider scheme callback to a SocialHive listener, forwarding the provider's JSON
 * untouched alongside a newly constructed ResultAPI.
 */
package com.galvivo

import com.galvivo.social.provider.SocialV4ProviderAdapter
import org.json.JSONObject

class ChinaSocialRequestListener(private val listener: SocialHive.SocialRequestListener) : SocialV4ProviderAdapter.SocialSchemeListener {
    override fun onResult(responseJson: JSONObject) {
        val result = ResultAPI()
        listener.onComplete(result, responseJson)
    }
}
