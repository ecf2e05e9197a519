/*
 * Sends a new data-store entry to the insert URL, seeding the body with app_id, player_id, did,
 * token and data. toCoreRequest sets the URL before the shared signing, and toResponse parses the
 * reply into response.
 */
package com.prilerex.hiveprotocol.datastore

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class Insert : DataStore() {
  /**
   * Assigned only in toResponse; reading it earlier throws.
   */
  lateinit var response: InsertResponse
    private set


  init {
    jsonBody.put(HiveKeys.KEY_app_id)
    jsonBody.put(HiveKeys.KEY_player_id)
    jsonBody.put(HiveKeys.KEY_did)
    jsonBody.put(HiveKeys.KEY_token)
    jsonBody.put(HiveKeys.KEY_data)
  }


  override fun toCoreRequest(): Request {
    coreRequest.url = UrlManager.DataStore.insert
    return super.toCoreRequest()
  }

  override fun toResponse(coreResponse: Response) {
    super.toResponse(coreResponse)
    this.response = InsertResponse(coreResponse)
  }


  class InsertResponse(coreResponse: Response) : DataStore.DataStoreResponse(coreResponse)
}
