/*
 * Serves a clock anchored to a supplied timestamp: setBaseTime records it with the current
 * elapsed-realtime reading, and each read adds the time elapsed since then. Until a base is set,
 * reads return the device's current epoch milliseconds; the Date and Timestamp accessors share one
 * computation.
 */
package com.prilerex.hivecore

import android.os.SystemClock
import java.sql.Timestamp
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object HiveTime {
    private var baseTimeInterval: Long = 0
    private var userTimestamp: Timestamp? = null

    val isSetBaseTime: Boolean get() = baseTimeInterval != 0L

    private fun elapsedTimeFromOriginNetworkTime(): Long {
        assert(baseTimeInterval != 0L)
        return (SystemClock.elapsedRealtime() - baseTimeInterval)
    }

    fun setBaseTime(timestamp: Timestamp) {
        baseTimeInterval = SystemClock.elapsedRealtime()
        userTimestamp = timestamp
    }

    val hiveTime: Date get() = Date(hiveCurrentTimestampTime())

    private fun hiveCurrentTimestampTime(): Long {
        // The safe call skips the elapsed-time lookup, and its assert, while no timestamp is set.
        val result = userTimestamp?.time?.plus(elapsedTimeFromOriginNetworkTime())
        return result ?: Calendar.getInstance(
            TimeZone.getTimeZone("GMT"),
            Locale.US
        ).timeInMillis
    }
    val hiveTimeTimestamp: Timestamp get() = Timestamp(hiveCurrentTimestampTime())

    @JvmName("getHiveTimeOf") fun getHiveTime() = hiveTime
    @JvmName("getHiveTimeTimestampOf") fun getHiveTimeTimestamp() = hiveTimeTimestamp
}
