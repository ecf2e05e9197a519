/*
 * Buffers analytics log entries as JSONObjects in an in-memory deque and moves them to and from
 * files in a directory under the app's files dir. saveLogFile writes the whole deque as one JSON
 * array file, AES-encrypted if asked, with a key hashed from the file name, and clears the deque
 * on success. loadLogFile reads up to 1000 saved files back into the deque and deletes each one it
 * parses. Senders take batches through getLogTransaction, which pops entries into a
 * HiveLogTransaction registered in a map: commit just drops it, while rollback puts its entries
 * back at the front. Every method except getSavedLogFileList synchronizes on the persister.
 */
package com.galvivo.analytics

import android.text.format.Time
import android.util.Log
import com.prilerex.hivecore.Crypto.HashType
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.base.Crypto
import com.galvivo.ui.Resource
import java.io.File
import java.util.Deque
import java.util.LinkedList
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

class AnalyticsLogPersisterV2(logPath: String) {
    /**
     * Open transactions keyed by the id from generateLogFileName; entries leave this map only
     * through commit or rollback.
     */
    internal var transactions: HashMap<String, Any>
    var logPath: String
    /**
     * Caps how many saved files one loadLogFile call reads; it does not bound the size of the
     * deque.
     */
    private val LOG_MAX_COUNT = 1000
    var logDeque: Deque<JSONObject> = LinkedList<JSONObject>()
    /**
     * Suffix appended to file names and transaction ids; it cycles 1..99, then 0, so ids made
     * within the same millisecond differ for up to 100 calls.
     */
    private @Volatile var tickCounter: Int

    init {
        this.logPath = logPath
        val context = HiveCoreInitProvider.getInitContext()
        // Later paths are built as logPath + fileName under the files dir, so logPath needs a
        // trailing separator for those files to land inside this directory.
        val directory = File(context.getFilesDir(), this.logPath)
        if (directory.exists() == false) directory.mkdirs()

        tickCounter = 0
        transactions = HashMap()
    }

    @Synchronized
    fun generateLogFileName(): String {
        val currentTime = Time()
        currentTime.setToNow()
        val time = currentTime.toMillis(false)
        tickCounter++
        if (tickCounter > 99) tickCounter = 0
        // Millis and counter are concatenated as text, e.g. 1234567890123 with counter 7 gives
        // "12345678901237".
        return time.toString() + tickCounter
    }

    fun getSavedLogFileList(maxCount: Int): Array<String> {
        val context = HiveCoreInitProvider.getInitContext()
        val directory = File(context.getFilesDir(), this.logPath)
        if (directory.exists() == false) return arrayOf<String>()
        // list() returns null if the path is not a directory or cannot be read.
        val fileList = directory.list() ?: return arrayOf<String>()
        fileList.sort()
        // Names are sorted as strings, not numbers, and only the first maxCount are returned.
        return if (fileList.size > maxCount) fileList.copyOfRange(0, maxCount) else fileList
    }

    @Synchronized
    fun loadLogFile(isCrypt: Boolean) {
        Log.w("ANALYTICSLOG", " loadLogFile Called ")
        val fileList = getSavedLogFileList(LOG_MAX_COUNT)
        if (fileList.isNullOrEmpty()) return

        for (fileName in fileList) {
            val filePath = logPath + fileName
            val context = HiveCoreInitProvider.getInitContext()
            // A missing file stops the whole loop, so later names in the list are not read in this
            // call.
            if (Resource.isExistFile(context, filePath) == false) break
            try {
                val readLineBytes = Resource.readFile(File(context.getFilesDir(), filePath))
                // Null bytes return from the method itself, leaving this file on disk and the
                // remaining files unread.
                val decryptString = String(readLineBytes ?: return, Charsets.UTF_8) ?: return
                val byCryptString = if (isCrypt) {
                    val hashKey =
                        Crypto.createHash(HashType.MD5, fileName.toByteArray(Charsets.UTF_8))
                    Crypto.decryptAES(HashType.MD5, hashKey, decryptString)
                } else decryptString
                val jsonLogDatas = JSONArray(byCryptString)
                val logCount = jsonLogDatas.length()
                if (logCount > 0) {
                    for (i in 0 until logCount) {
                        logDeque.add(jsonLogDatas.getJSONObject(i))
                    }
                }
                // Reached only after parsing succeeds; any exception jumps to the catch and leaves
                // the file for a later load.
                deleteLogFile(filePath)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @Synchronized
    fun popLogs(): JSONObject? {
        var value: JSONObject? = null
        try {
            // pop() on an empty LinkedList throws NoSuchElementException, which is caught so
            // callers get null.
            value = logDeque.pop()
        } catch (e: Exception) {
        }
        return value
    }

    @Synchronized
    fun pushBackLogs(jsonLogData: JSONObject): Boolean {
        logDeque.addLast(jsonLogData)
        return true
    }

    @Synchronized
    fun pushFrontLogs(jsonLogData: JSONObject): Boolean {
        // Used by rollback to return entries ahead of newer ones.
        logDeque.addFirst(jsonLogData)
        return true
    }

    @Synchronized
    fun saveLogFile(isCrypt: Boolean): Boolean {
        val logFileName = generateLogFileName()
        val context = HiveCoreInitProvider.getInitContext()
        val filePath = logPath + logFileName
        var isResult = false
        try {
            // The whole deque goes into one file, however many entries it holds.
            val jsonLogDatas = JSONArray(logDeque)
            val logCount = jsonLogDatas.length()
            if (logCount > 0) for (i in 0 until logCount) jsonLogDatas.getJSONObject(i)
            val writeString = jsonLogDatas.toString()
            val byCryptString = if (isCrypt) {
                val hashKey =
                    Crypto.createHash(HashType.MD5, logFileName.toByteArray(Charsets.UTF_8))
                Crypto.encryptAES(HashType.MD5, hashKey, writeString)
            } else writeString
            Resource.writeFile(File(context.getFilesDir(), filePath), byCryptString)
            isResult = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The deque is cleared only after a successful write; on failure the entries stay in
        // memory.
        if (isResult) logDeque.clear()
        return isResult
    }

    @Synchronized
    fun deleteLogFile(filePath: String): Boolean {
        val context = HiveCoreInitProvider.getInitContext()
        if (Resource.isExistFile(context, filePath) == false) return false
        return File(context.getFilesDir(), filePath).delete()
    }

    @Synchronized
    fun removeTransaction(transactionId: String) {
        transactions.remove(transactionId)
    }

    @get:Synchronized
    val logCount: Int
        get() = logDeque.size

    @Synchronized
    fun getLogTransaction(maxLog: Int): HiveLogTransaction {
        val transactionId = this.generateLogFileName()
        val transaction = HiveLogTransaction(this, transactionId)
        transactions.put(transactionId, transaction)
        var max = maxLog
        val logCount = logCount
        // Caps the pop count at the current size, e.g. maxLog 50 with 12 queued pops 12.
        if (max >= logCount) max = logCount
        val jsonArray = LinkedList<JSONObject>()
        // 현재 cache 에 잡혀 있는것.
        if (max > 0) {
            var i = 0
            do {
                // 로그 가져오기.
                val logData = popLogs()
                // The loop runs exactly max times; a null from an empty deque is skipped, not
                // added.
                if (logData != null) jsonArray.add(logData)
                i++
            } while (i < max)
        }
        transaction.setLogDeque(jsonArray)
        return transaction
    }

    inner class HiveLogTransaction(// rollback-commit
            private val mLogPersister: AnalyticsLogPersisterV2, internal var key: String
    ) {
        /**
         * Entries popped from the persister and held until commit or rollback.
         */
        var logs: Deque<JSONObject> //  rollback-commit 이 될 로그 리스트..

        init {
            this.logs = LinkedList<JSONObject>()
        }

        fun setLogDeque(argDeque: Deque<JSONObject>) {
            logs = argDeque
        }

        // push back to deque.
        fun rollback() {
            val iterator = logs.iterator()
            while (iterator.hasNext()) {
                val jsonData = iterator.next()
                // Each entry goes to the front in list order, so rolling back [A, B, C] leaves the
                // deque starting C, B, A.
                mLogPersister.pushFrontLogs(jsonData)
            }
            mLogPersister.removeTransaction(key)
        }

        // just remove to map.
        fun commit() {
            // The entries were already popped, so unregistering is all commit needs to discard
            // them.
            mLogPersister.removeTransaction(key)
        }
    }

}
