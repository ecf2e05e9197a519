/*
 * Requests the user key through the getUserKey URL. Unlike the other calls, it seeds only app_id,
 * player_id, did and token. toCoreRequest sets the URL before the shared signing, and toResponse
 * parses the reply.
 */
package com.prilerex.hiveprotocol.datastore

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class GetUserKey : DataStore() {
  /**
   * Assigned only in toResponse; reading it earlier throws.
   */
  lateinit var response: GetUserKeyResponse
    private set


  init {
    jsonBody.put(HiveKeys.KEY_app_id)
    jsonBody.put(HiveKeys.KEY_player_id)
    jsonBody.put(HiveKeys.KEY_did)
    jsonBody.put(HiveKeys.KEY_token)
  }


  override fun toCoreRequest(): Request {
    coreRequest.url = UrlManager.DataStore.getUserKey
    return super.toCoreRequest()
  }

  override fun toResponse(coreResponse: Response) {
    super.toResponse(coreResponse)
    this.response = GetUserKeyResponse(coreResponse)
  }


  class GetUserKeyResponse(coreResponse: Response) : DataStoreResponse(coreResponse)
}
