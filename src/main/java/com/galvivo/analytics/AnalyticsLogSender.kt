/*
 * Periodically sends batches of buffered analytics logs to the server. The constructor creates the
 * persister and starts a fixed-rate timer on a single daemon thread; each tick does nothing until
 * setIsReadyToSending(true), then calls sendingLog. sendingLog checks free heap, builds a protocol
 * request with app and device header params, takes a transaction of up to maxSendLogCount entries,
 * sends them as the log body, and commits on success or rolls back so they return to the front of
 * the queue. A flag shared by all instances lets only one send run at a time.
 */
package com.galvivo.analytics

import android.os.Build
import android.util.Log
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Platform
import com.prilerex.hivecore.Request
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.analytics.AnalyticsLog
import com.galvivo.analytics.logger.RemoteLoggerV2
import com.galvivo.base.Android
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray

class AnalyticsLogSender {
    internal val logPersister: AnalyticsLogPersisterV2
    private val maxSendLogCount: Int
    private val maxSaveLogCount: Int
    private val isBlockLog: Boolean
    private var isReadyToSending: Boolean = false
    private var future: ScheduledFuture<*>? = null
    private var sendingCycleSecond: Float = 0.toFloat()
    internal var currentSendingCount = 0
        private set
    /**
     * Threshold in megabytes, compared with the heap estimate in sendingLog.
     */
    private val LIMIT_FREEMEM_SIZE: Long = 2
    private val executor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r -> Thread(r).apply { isDaemon = true } }

    constructor(path: String,
                maxSendLogCount: Int,
                maxSaveLogCount: Int,
                sendingCycleSecond: Float,
                isBlockLog: Boolean,
    ) {
        logPersister = AnalyticsLogPersisterV2(path)
        this.maxSendLogCount = maxSendLogCount
        this.maxSaveLogCount = maxSaveLogCount
        this.sendingCycleSecond = sendingCycleSecond
        this.isBlockLog = isBlockLog

        // The timer starts here, but ticks skip work until the ready flag is set.
        execute()
    }

    private fun execute() {
        // 기존 작업 취소 및 중지
        future?.cancel(false)

        val task = Runnable {
            // Skipped ticks still count toward the fixed rate, so the next check comes one period
            // later.
            if (!isReadyToSending) return@Runnable
            sendingLog()

            // 아직 교체안한 타이머가 교체되는 주기와 같은것이라면.. 중복실행 될수 있기때문에 예외상황 처리함..
            if (this == AnalyticsLogTransfer.analyticsSender) {
                if (sendingCycleSecond != AnalyticsImpl.analyticsSendCycleSeconds) {
                    sendingCycleSecond = AnalyticsImpl.analyticsSendCycleSeconds
                    // execute cancels the current future without interrupting it, so this tick
                    // finishes and the new period takes effect on the next one.
                    this.execute()
                }
            }
        }
        // Seconds to milliseconds, e.g. 2.5 gives 2500; scheduleAtFixedRate rejects a period of 0,
        // so the cycle must be at least 0.001 seconds.
        val periodMs = (sendingCycleSecond * 1000).toLong()
        future = executor.scheduleAtFixedRate(task, periodMs, periodMs, TimeUnit.MILLISECONDS)
    }

    private fun addLogHeader(analyticsLog: Protocol<AnalyticsLog>) {
        try {
            // header
            analyticsLog.setParam(HiveKeys.KEY_appId, Configuration.getAppId())
            analyticsLog.setParam(HiveKeys.KEY_app_version, Android.getAppVersion())
            analyticsLog.setParam(HiveKeys.KEY_company, Configuration.getCompany())
            analyticsLog.setParam(HiveKeys.KEY_companyIndex, Configuration.getCompanyIndex())

            // app
            analyticsLog.setParam(HiveKeys.KEY_os, Platform.getPlatform())
            analyticsLog.setParam(HiveKeys.KEY_os_version, Build.VERSION.RELEASE)
            analyticsLog.setParam(HiveKeys.KEY_sdk_version, Configuration.getSdkVersion())
            analyticsLog.setParam(HiveKeys.KEY_interface_version, Configuration.getInterfaceVersion())

            analyticsLog.setParam(HiveKeys.KEY_device_language, Android.getLanguageCode())
            analyticsLog.setParam(HiveKeys.KEY_model, Android.getDeviceModel())
            analyticsLog.setParam(HiveKeys.KEY_cpu, Android.getCPUType())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun sendingLog() {
        // current sending
        if (isSending.compareAndSet(false, true) == false) {
            return
        }
        // Each return below pairs this with endRemoteLoggerProcess and resets isSending, so
        // neither stays set.
        if (isBlockLog) RemoteLoggerV2.beginRemoteLoggerProcess()

        val runtime = Runtime.getRuntime()
        // Heap still obtainable in MB: max minus used, e.g. max 256, total 200, free 10 gives 66.
        val availableSize = (runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()) / 1048576L
        if (LIMIT_FREEMEM_SIZE > availableSize) {
            Log.w("HIVE", String.format("Analytics Log Send Error : Limit Memory = %d MB, Free Memory = %d MB", LIMIT_FREEMEM_SIZE, availableSize))
            isSending.set(false)
            if (isBlockLog) RemoteLoggerV2.endRemoteLoggerProcess()
            return
        }

        val analyticsLog = Protocol<AnalyticsLog> { AnalyticsLog() }
        addLogHeader(analyticsLog)

        // 현재 캐쉬 로그 거는 안으로 참조.
        val activeBaseLogCount = if (maxSendLogCount < logPersister.logCount) maxSendLogCount else logPersister.logCount
        // persister 에 대한 transaction 확보.
        // 혹시 서버 전송하다 실패 하면 rollback 할수 있도록 함.
        val transaction = logPersister.getLogTransaction(activeBaseLogCount)

        // Empty when the deque is empty or maxSendLogCount is 0 or less, so no request is made.
        if (transaction.logs.isEmpty()) {
            isSending.set(false)
            if (isBlockLog) RemoteLoggerV2.endRemoteLoggerProcess()
            return
        }

        val jsonLogDatas = JSONArray()
        for (logData in transaction.logs) {
            jsonLogDatas.put(logData)
        }

        if (jsonLogDatas.length() == 0) {
            isSending.set(false)
            if (isBlockLog) RemoteLoggerV2.endRemoteLoggerProcess()
            return
        }

        try {
            analyticsLog.setParam(HiveKeys.KEY_logBody, jsonLogDatas)
        } catch (e: Exception) {
            e.printStackTrace()
            isSending.set(false)
            if (isBlockLog) RemoteLoggerV2.endRemoteLoggerProcess()
            return
        }

        // Exposes the batch size while the request is in flight; it returns to 0 once the response
        // is handled.
        currentSendingCount = jsonLogDatas.length()
        analyticsLog.setHeader("Accept", Request.ContentType.JSON.value)
        val result = analyticsLog.request()
        try {
            if (result.response.isSuccess) {
                // Entries were already popped, so commit just drops the transaction and they are
                // gone for good.
                transaction.commit()
            } else {
                // Rollback puts the batch back at the front of the deque, so the next tick retries
                // it first.
                transaction.rollback()
                Log.e("HIVE", "Analytics Log Send Error : " + result.response)
            }
            currentSendingCount = 0
        } catch (e: Exception) {
            e.printStackTrace()
        }

        isSending.set(false)
        if (isBlockLog) RemoteLoggerV2.endRemoteLoggerProcess()
    }

    fun setIsReadyToSending(readyFlag: Boolean) {
        isReadyToSending = readyFlag
    }

    companion object {
        /**
         * One flag for all senders in the process; compareAndSet makes claiming it atomic.
         */
        private @Volatile var isSending = AtomicBoolean(false)
    }
}
