package com.galvivo.iapv4

import com.prilerex.hivecore.Network
import com.prilerex.hivecore.Request
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import org.json.JSONObject
import java.io.Serializable
import java.util.LinkedList

/**
 * Queue of purchase log requests that is persisted to disk after each change so unsent logs
 * survive a restart.
 */
internal object IAPV4LogSender {

    private const val TAG = "[IAPV4LogSender]"
    private const val PURCHASE_LOG_PROPERTY = "iapv4.purchase_log_data"

    /**
     * Serializable because the pending queue is saved to disk as serialized objects; the revenue
     * is kept for this run only.
     */
    private data class IAPV4LogRequestData(
        val url: String,
        val originalJson: String,
        @Transient val revenue: AnalyticsImpl.AnalyticsRevenue? = null
    ) : Serializable

    /**
     * The queue also serves as the lock for every file write, so the saved file matches the queue.
     */
    private val taskQueue = LinkedList<IAPV4LogRequestData>()

    // The file is read once here and written only through writeFile().
    private val property = Property("hiveiapv4log.dat").apply { isPrefixFileName = false }

    /**
     * This is Volatile because it is cleared under the Synchronized lock but set back to true from
     * the worker thread without it.
     */
    @Volatile private var isIdle = true

    init {
        LoggerImpl.d("$TAG create IAPV4LogSender")
        // Loading runs on first use of the object, so saved logs are in the queue before any offer
        // or doWork.
        readFile()
    }

    fun offer(url: String?, originalJson: String?, revenue: AnalyticsImpl.AnalyticsRevenue?): Boolean {
        LoggerImpl.d("$TAG offerTaskQueue url : $url")
        if (url.isNullOrEmpty()) {
            LoggerImpl.w("$TAG offerTaskQueue url is empty")
            return false
        }
        if (originalJson.isNullOrEmpty()) {
            LoggerImpl.w("$TAG offerTaskQueue originalJson is empty")
            return false
        }
        synchronized(taskQueue) {
            try {
                // Parsing only checks that the body is valid JSON; the unparsed string is queued.
                JSONObject(originalJson)
                taskQueue.offer(IAPV4LogRequestData(url, originalJson, revenue))
                // The write happens inside the same lock as the offer, so a queued item is on disk
                // before the worker can see it.
                writeFile()
            } catch (e: Exception) {
                // Invalid JSON or a failed write returns false without starting the worker.
                return false
            }
        }
        // The worker is started outside the queue lock, so the lock is not held across the thread
        // start.
        doWork()
        return true
    }

    private fun writeFile() {
        synchronized(taskQueue) {
            val writeData = Android.serialize(taskQueue)
            // An empty serialization is not written, so the previous file contents remain.
            if (!writeData.isNullOrEmpty()) {
                property.setValue(PURCHASE_LOG_PROPERTY, writeData)
                property.writeProperties()
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun readFile() {
        val readData = property.getValue(PURCHASE_LOG_PROPERTY)
        if (readData.isNullOrEmpty()) return
        try {
            // Data that does not deserialize to the expected list leaves the queue unchanged.
            val savedTask = Android.deserialize(readData) as? LinkedList<IAPV4LogRequestData> ?: return
            synchronized(taskQueue) {
                // The saved list replaces anything already in memory.
                taskQueue.clear()
                taskQueue.addAll(savedTask)
            }
        } catch (e: Exception) {
            LoggerImpl.w("$TAG readFile failed: $e")
        }
    }

    /**
     * Sends queued log requests one at a time on a background thread; a call made while a pass is
     * running returns at once, and failed items wait for the next call.
     */
    @Synchronized
    fun doWork() {
        if (!isIdle) {
            LoggerImpl.d("$TAG is working")
            return
        }
        // The flag is cleared before the thread starts, so a second call during the pass returns
        // at once.
        isIdle = false

        Thread {
            val remainData = ArrayList<IAPV4LogRequestData>()
            while (true) {
                // Each item leaves the queue, and the file is rewritten, before it is sent. Items
                // offered during the pass are picked up by this same loop.
                val requestData = synchronized(taskQueue) { taskQueue.poll()?.also { writeFile() } } ?: break
                val response = Network.sync(Request(url = requestData.url, body = requestData.originalJson.toByteArray(Charsets.UTF_8), contentType = Request.ContentType.JSON))
                val iapV4Result = if (response.isSuccess) {
                    // A body that is missing or unparseable, or has no result field, counts as -1.
                    runCatching { JSONObject(String(response.content ?: ByteArray(0), Charsets.UTF_8)).getInt("result") }.getOrDefault(-1)
                } else -1
                // Both transport failures and unsuccessful server responses are kept for the next pass.
                if (!IAPV4Network.sendAnalyticsRevenue(iapV4Result, requestData.revenue)) {
                    // Failures are held aside rather than requeued, so this loop cannot retry one
                    // item forever.
                    remainData.add(requestData)
                }
            }

            if (remainData.isNotEmpty()) {
                synchronized(taskQueue) {
                    // Failed items go back at the end of the queue and are saved for the next
                    // doWork call.
                    taskQueue.addAll(remainData)
                    writeFile()
                }
            }
            isIdle = true
        }.start()
    }

    fun reset() {
        LoggerImpl.d("$TAG reset")
        synchronized(taskQueue) {
            taskQueue.clear()
            // Memory and file are cleared together. A pass already running can still put its
            // failures back.
            property.deletePropertyFile()
        }
    }
}
