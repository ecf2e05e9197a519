/*
 * Reports concurrent-user play time to AnalyticsNetwork every two minutes on one daemon thread
 * while the sender is started. onStart and onStop run under a fair lock and record startTime and
 * stopTime. onStart then schedules a fixed-rate task whose first delay keeps the two-minute rhythm
 * measured from lastTaskTime. Each run adds played seconds, handles a vid change, sends the totals
 * with prevLatency, and on success stores the account id and latency.
 */
package com.galvivo.analytics

import com.prilerex.hivecore.HiveTime
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

/**
 * AnalyticsCCUSender
 * This class is responsible for sending CCU analytics to server at regular intervals.
 *
 */
object AnalyticsCCUSender {
    private val TAG = AnalyticsCCUSender::class.java.name
    /** CCU scheduler **/
    private val executor =
        Executors.newSingleThreadScheduledExecutor { r -> Thread(r).apply { isDaemon = true } }
    /**
     * For running scheduler
     */
    private var future: ScheduledFuture<*>? = null

    /**
     * Lock guarding start and stop
     */
    private val lock = ReentrantLock(true)

    /**
     * Period in milliseconds (120000); divided by 1000 where the code works in seconds, giving
     * 120.
     */
    private const val periodTime: Long = 2 * 60 * 1000
    /**
     * Time of the last task run; with periodTime it sets the initial delay, and 0 means no run
     * since reset.
     */
    private var lastTaskTime: Long = 0
    private var stopTime: Long = 0
    private var totalPlayTime: Long = 0
    /**
     * totalPlayTime and playOutTime are seconds; playOutTime sums the gaps between onStop and the
     * next onStart.
     */
    private var playOutTime: Long = 0
    internal var prevLatency: Long = 0
    /**
     * vid or uid from the last successful send; onStart resets all counters when the current
     * account no longer matches.
     */
    internal var beforeVid: String? = ""
    internal var beforeUid: String? = ""

    private var isStarted: Boolean = false
    private var startTime: Long = 0

    fun onStart() {
        try {
            lock.lock()
            LoggerImpl.d(TAG, "onStart()")
            startTime = currentTime

            if (!isStarted) {
                isStarted = true

                //check vid and uid
                if (HiveLifecycle.account.vid != null) {
                    if (beforeVid != HiveLifecycle.account.vid) reset()
                } else if (HiveLifecycle.account.uid != null) {
                    if (beforeUid != HiveLifecycle.account.uid) reset()
                }

                // Example: a run at 1000000, a stop at 1030000 and a restart at 1050000 give
                // initialDelay 70000 and stopDuration 20000. That adds 20 to playOutTime, and the
                // first run adds 100 seconds: 30 played before the gap and 70 after.
                var initialDelay = lastTaskTime + periodTime - currentTime
                if (initialDelay < 0) initialDelay = 0
                var stopDuration = currentTime - stopTime

                if (stopTime != 0L) {
                    playOutTime += (stopDuration / 1000)
                }

                // Example: the same run and stop, but a restart at 1300000. The gap of 270000
                // exceeds 120000, so stopDuration becomes 90000, the delay clamps to 0 and the
                // first run adds 30 seconds.
                if (stopDuration > periodTime) {
                    // Stopped longer than one period: count only the part of the period
                    // that was left when the sender stopped.
                    stopDuration = periodTime - (stopTime - lastTaskTime)
                }

                // stopDuration is captured and cleared after the first run, so later runs each add
                // 120 seconds. When stopTime and lastTaskTime are both 0, stopDuration becomes
                // 120000 and that first run adds 0.
                val runnable = {
                    var totalPlayTimeDuration = (periodTime - stopDuration) / 1000
                    if (totalPlayTimeDuration < 0 || totalPlayTimeDuration > (periodTime / 1000))
                        totalPlayTimeDuration = 0
                    stopDuration = 0
                    // totalPlayTime can increase up to periodTime.
                    totalPlayTime += totalPlayTimeDuration
                    checkChangedVid()
                    AnalyticsNetwork.concurrent(totalPlayTime, playOutTime, prevLatency) {
                        // Only a successful send records the account and latency, so after
                        // failures onStart compares against the older account.
                        if (it.isSuccess) {
                            if (HiveLifecycle.account.vid != null) beforeVid = HiveLifecycle.account.vid
                            else if (HiveLifecycle.account.uid != null) beforeUid = HiveLifecycle.account.uid
                            prevLatency = it.prevLatency
                        } else {
                            LoggerImpl.d(TAG, "AnalyticsNetwork.concurrent is failed. ${it.logContent}")
                        }
                    }
                    lastTaskTime = currentTime
                }
                // Cancelling an earlier task keeps a single schedule; cancel(true) may interrupt a
                // run in progress.
                future?.cancel(true)
                future = executor.scheduleAtFixedRate(
                    runnable,
                    initialDelay, periodTime,
                    TimeUnit.MILLISECONDS
                )
            } else {
                LoggerImpl.d(TAG, "already onStart()")
            }
        } catch (e: Exception) {
            LoggerImpl.w(TAG, "AnalyticsCCUSender.onStart() exception: ${e.message}")
        } finally {
            lock.unlock()
        }
    }

    /**
     * Cancels the periodic task and records stopTime, which the next onStart uses for the gap and
     * for the first run's share; a repeated call only logs.
     */
    fun onStop() {
        try {
            lock.lock()
            LoggerImpl.d(TAG, "onStop()")

            if (isStarted) {
                isStarted = false
                future?.cancel(true)
                stopTime = currentTime
            } else {
                LoggerImpl.d(TAG, "already onStop()")
            }
        } catch (e: Exception) {
            LoggerImpl.w(TAG, "AnalyticsCCUSender.onStop() exception: ${e.message}")
        } finally {
            lock.unlock()
        }
    }

    /**
     * Clears the counters and stored ids; empty ids keep checkChangedVid idle until a send stores
     * a vid.
     */
    internal fun reset() {
        lastTaskTime = 0L
        stopTime = 0L
        totalPlayTime = 0L
        playOutTime = 0L
        beforeVid = ""
        beforeUid = ""
    }

    /**
     * Milliseconds from HiveTime, used for every timestamp here.
     */
    private val currentTime: Long
        get() = HiveTime.getHiveTimeTimestamp().time

    /**
     * Resets the play-out time and recomputes the total play time when the current vid changes
     */
    private fun checkChangedVid() {
        val hiveAccount = HiveLifecycle.account
        val vid = hiveAccount.vid
        if (vid != null) {
            // Acts only when a stored vid differs from the current one. totalPlayTime restarts
            // from the seconds since the last onStart, for example 50 when started 50 seconds ago,
            // or 0 at 120 or more.
            if (!beforeVid.isNullOrEmpty() && vid != beforeVid) {
                playOutTime = 0
                val tempTime = (currentTime - (startTime)) / 1000
                totalPlayTime = if (tempTime < (periodTime / 1000)) tempTime else 0
            }
        }
    }
}
