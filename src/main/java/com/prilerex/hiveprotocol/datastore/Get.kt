/*
 * Fetches a data-store entry: the body is seeded with app_id, player_id, did, token and data_key,
 * toCoreRequest sets the get URL before the shared signing, and toResponse parses the reply.
 */
package com.prilerex.hiveprotocol.datastore

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class Get : DataStore() {
  /**
   * Assigned only in toResponse, so reading it earlier throws.
   */
  lateinit var response: GetResponse
    private set


  init {
    jsonBody.put(HiveKeys.KEY_app_id)
    jsonBody.put(HiveKeys.KEY_player_id)
    jsonBody.put(HiveKeys.KEY_did)
    jsonBody.put(HiveKeys.KEY_token)
    jsonBody.put(HiveKeys.KEY_data_key)
  }


  override fun toCoreRequest(): Request {
    coreRequest.url = UrlManager.DataStore.get
    return super.toCoreRequest()
  }

  override fun toResponse(coreResponse: Response) {
    super.toResponse(coreResponse)
    this.response = GetResponse(coreResponse)
  }


  class GetResponse(coreResponse: Response) : DataStoreResponse(coreResponse)
}
