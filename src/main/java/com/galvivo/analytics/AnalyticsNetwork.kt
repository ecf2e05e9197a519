/*
 * Builds a fixed-layout little-endian binary CCU report and posts it from a new thread, using
 * UrlManager's active CCU address first. When the reply has a 3xx to 5xx status or times out, the
 * same CcuRequest is tagged with the reason, pointed at the standby address, rebuilt with a
 * standby timestamp and posted once more. callback receives only the last response and runs on
 * that background thread. The companion's sessionId is shared by all CcuRequest instances.
 */
package com.galvivo.analytics

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveTime
import com.prilerex.hivecore.Network
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.Result
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.standalone.HiveLifecycle
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 *    Sends CCU reports; on a 3xx~5xx status or a timeout the report is resent to the standby server.
 */
object AnalyticsNetwork {

  fun concurrent(
    playTime: Long, playOutTime: Long,
    prevLatency: Long,
    callback: (Response) -> Unit
  ) {
    val ccuRequest = CcuRequest(playTime, playOutTime, prevLatency)
    Thread {
      val response = Network.sync(ccuRequest.request)
      // 3xx ~ 5xx
      val httpCode = response.httpStatusCode / 100
      val needStandby = httpCode == 3 || httpCode == 4 || httpCode == 5

      val isNeedStandby = response.result.code == Result.Code.Timeout || needStandby

      if (isNeedStandby) {
        // When the status class qualifies, the header carries the status code even if the result
        // is also a timeout.
        if (needStandby) {
          ccuRequest.request.header.put("X-Ccu-Active-Status", response.httpStatusCode.toString())
        } else if (response.result.code == Result.Code.Timeout) {
          ccuRequest.request.header.put("X-Ccu-Active-Status", "timeout")
        }

        ccuRequest.request.url = UrlManager.StandByCcu.getCcu()
        // The standby timestamp is the current hive time, and reloadBody swaps request.body, which
        // otherwise still holds the body built with 0 there.
        ccuRequest.setBodyData(
          HiveTime.getHiveTimeTimestamp().time, prevLatency, true
        )
        // The standby reply goes to callback whatever its status; no third attempt is made.
        val response2 = Network.sync(ccuRequest.request)
        callback(response2)
      } else {
        callback(response)
      }
    }.start()
  }

  class CcuRequest(
    var playTime: Long,
    var playOutTime: Long,
    var prevLatencyTime: Long
  ) {
    companion object {
      private var sessionId: Long = 0
    }

    // 사전 처리
    val request = Request()
    val dateTime = HiveTime.getHiveTime().time / 1000 // epoch unix timestamp
    val account = HiveLifecycle.getAccount()
    val appIndex = Configuration.getAppindex()
    val serverId = Configuration.getServerId()
    var serverIdSize = serverId.length
    var prevLatency: Long = prevLatencyTime
    val timestampMillis = HiveTime.getHiveTimeTimestamp().time
    /**
     * uid is -1 whenever vid is non-empty; otherwise the uid string parsed as a number, or 0 when
     * null.
     */
    val uid = if (account.vid.isNullOrEmpty()) {
      account.uid?.toLong() ?: 0L
    } else {
      -1L
    }
    var bodyByteLength = 0
    /**
     * Size 0 until init computes bodyByteLength; setBodyData replaces it in init.
     */
    var byteBuffer: ByteBuffer = ByteBuffer.allocate(bodyByteLength)

    /**
     * logDate: epoch unix timestamp, 8byte
     * appindex: 8byte
     * vid: 8byte
     * did: 8byte
     * sessionId: date of the first request, 8byte
     * playTime: 8byte
     * serverIdSize: 1byte (byteorder: little)
     * serverId: Configuration.serverId
     * playOutTime: 8byte
     * preLatency: 8byte
     * timestampMillis: 8byte (HiveTime.getHiveTimeTimestamp().time)
     * timestampMillisStandby: 8byte (HiveTime.getHiveTimeTimestamp().time)
     * uid: 8byte
     */
    init {
      // The first CcuRequest in the process stores its dateTime as sessionId, and every later
      // request reuses it.
      if (sessionId == 0L) {
        sessionId = dateTime
      }
      // Eleven longs, one size byte and the server id: an id of "abc" gives 88 + 1 + 3 = 92 bytes.
      // The id is counted in characters but written as toByteArray bytes, so this size holds only
      // while each character encodes to one byte.
      bodyByteLength = 8 + 8 + 8 + 8 + 8 + 8 + 1 + serverIdSize + 8 + 8 + 8 + 8 + 8
      // Must follow bodyByteLength and precede body = byteBuffer.array(); reloadBody is false
      // because the run block assigns the body, and the standby timestamp starts at 0.
      setBodyData(0, prevLatency, false)
      request.run {
        url = UrlManager.ActiveCcu.getCcu()
        method = Request.MethodType.POST
        contentType = Request.ContentType.OCTET_STREAM
        header.put("Content-Length", bodyByteLength.toString())
        body = byteBuffer.array()
        connectTimeoutSeconds = 15
        readTimeoutSeconds = 15
      }
    }

    fun setBodyData(timestampMillisStandby: Long, preLatency: Long, reloadBody: Boolean) {
      byteBuffer = ByteBuffer.allocate(bodyByteLength).apply {
        // Set before the puts so every long is little-endian rather than ByteBuffer's default
        // big-endian.
        order(ByteOrder.LITTLE_ENDIAN)
        putLong(dateTime)
        putLong(appIndex.toLong())
        // vid and did are parsed as numbers, with null written as 0.
        putLong(account.vid?.toLong() ?: 0L)
        putLong(account.did?.toLong() ?: 0L)
        putLong(sessionId)
        putLong(playTime)
        put(serverIdSize.toByte())
        if (serverId.isNotBlank()) {
          put(serverId.toByteArray())
        }
        putLong(playOutTime)
        putLong(preLatency)
        putLong(timestampMillis)
        putLong(timestampMillisStandby)
        putLong(uid)
      }
      if (reloadBody) {
        request.body = byteBuffer.array()
      }
    }

  }


}
