/*
 * Sends log messages from three entry points (tagged service logs, core logs and protocol logs) to
 * Android logcat and to registered listeners. Each entry point prints only when its enable flag is
 * set and the level's ordinal reaches the threshold in logFilter, though remoteLogEnable forces
 * printing. When any listener is registered, every message is queued whether printed or not. A
 * worker thread drains the queue and posts each entry to every listener on that listener's own
 * Handler, and isIdle gates when a new worker may start.
 */
package com.prilerex.hivecore

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

object Logger {
	private const val TAG = "Hive"

	var logEnable = false

	var coreLogEnable = false

	var logFilter = LogFilter()

	var remoteLogEnable = false

	// Accessor forms Kotlin callers use by name (JVM names differ from the property accessors)
	@JvmName("getLogEnableOf") fun getLogEnable() = logEnable
	@JvmName("setLogEnableOf") fun setLogEnable(value: Boolean) { logEnable = value }
	@JvmName("setCoreLogEnableOf") fun setCoreLogEnable(value: Boolean) { coreLogEnable = value }

	/**
	 * The list is synchronized because callers on any thread append to it while the worker removes
	 * from its head.
	 */
	private val logQueue: MutableList<LogData> = Collections.synchronizedList(mutableListOf())

	private val listenerMap: MutableMap<OnLoggerListener, Handler> = ConcurrentHashMap()

	private val isIdle = AtomicBoolean(true)

	/**
	 * Adding the same listener again replaces its handler, and by default events arrive on the
	 * main thread.
	 */
	fun addListener(listener: OnLoggerListener?, handler: Handler = Handler(Looper.getMainLooper())) {
		listener?.let { listenerMap.put(it, handler) }
	}

	fun removeListener(listener: OnLoggerListener?) {
		listener?.let { listenerMap.remove(it) }
	}

	fun removeAllListener() {
		listenerMap.clear()
	}

	fun v(message: String?) { v(null, message) }
	fun v(tag: String?, message: String?) {
		log(type = LogType.Verbose, tag, message)
	}

	fun d(message: String?) { d(null, message) }
	fun d(tag: String?, message: String?) {
		log(type = LogType.Debug, tag, message)
	}

	fun i(message: String?) { i(null, message) }
	fun i(tag: String?, message: String?) {
		log(type = LogType.Info, tag, message)
	}

	fun w(message: String?) { w(null, message) }
	fun w(tag: String?, message: String?) {
		log(type = LogType.Warning, tag, message)
	}

	fun e(message: String?) { e(null, message) }
	fun e(tag: String?, message: String?) {
		log(type = LogType.Error, tag, message)
	}

	private fun log(type: LogType = LogType.Debug, tag: String?, message: String? = "(null)") {
		val logTag = if (tag.isNullOrBlank()) TAG else "$TAG/$tag"
		val logMessage = message ?: "(null)"
		// With serviceLog = Warning, Info (ordinal 2) falls below Warning (3) and is not printed,
		// and None, the highest ordinal, prints nothing.
		val printLog = (logEnable || coreLogEnable) && type.ordinal >= logFilter.serviceLog.ordinal
		if (remoteLogEnable || printLog) {
			printLog(type, logTag, logMessage)
		}
		sendLogEvent(type, logTag, logMessage)
	}

	internal fun coreLog(message: String, type: LogType = LogType.Debug) {
		val logTag = "HiveCore"
		val logMessage = "[$logTag] $message"
		val printLog = coreLogEnable && type.ordinal >= logFilter.coreLog.ordinal
		if (remoteLogEnable || printLog) {
			printLog(type, logTag, logMessage)
		}
		// Listeners always receive core and protocol logs as Verbose, whatever type was passed.
		sendLogEvent(LogType.Verbose, logTag, logMessage)
	}

	fun protocolLog(message: String, type: LogType = LogType.Debug) {
		val logTag = "HiveProtocol"
		val logMessage = "[$logTag] $message"
		val printLog = coreLogEnable && type.ordinal >= logFilter.coreLog.ordinal
		if (remoteLogEnable || printLog) {
			printLog(type, logTag, logMessage)
		}
		sendLogEvent(LogType.Verbose, logTag, logMessage)
	}

	/**
	 * Splits long messages into 4000-character pieces by recursion, so a 9000-character message
	 * prints as 4000, 4000 and 1000.
	 */
	private fun printLog(type: LogType, logTag: String, message: String) {
		if (message.length > 4000) {
			val separated = message.substring(0, 4000)
			outputLog(type, logTag, separated)
			printLog(type, logTag, message.substring(4000))
		} else {
			outputLog(type, logTag, message)
		}
	}

	private fun outputLog(type: LogType, logTag: String, message: String) {
		when (type) {
			LogType.Verbose -> Log.v(logTag, message)
			LogType.Debug -> Log.d(logTag, message)
			LogType.Info -> Log.i(logTag, message)
			LogType.Warning -> Log.w(logTag, message)
			// LogType.None writes nothing to logcat.
			LogType.Error -> Log.e(logTag, message)
			else -> {}
		}
	}

	private fun sendLogEvent(type: LogType, tag: String, message: String) {
		// With no listeners nothing is queued, so messages logged before addListener never reach a
		// listener.
		if (listenerMap.isEmpty()) return

		logQueue.add(LogData(type, tag, message))
		// Only the caller that flips isIdle from true to false starts a worker, and later messages
		// are appended for that worker to drain.
		if (isIdle.compareAndSet(true, false)) {
			val thread = HandlerThread("logWorkerThread")
			thread.start()
			val workerHandler = Handler(thread.looper)
			workerHandler.post {
				while (logQueue.isNotEmpty()) {
					val logData = logQueue.removeAt(0)
					listenerMap.forEach { (listener, handler) ->
						handler.post {
							listener.onLogEvent(logData.type, logData.tag, logData.message)
						}
					}
				}
				// Resetting isIdle lets the next message start a fresh thread, and quitting stops
				// this single-use one.
				isIdle.set(true)
				thread.quit()
			}
		}
	}

	private data class LogData(val type: LogType, val tag: String, val message: String)

	enum class LogType {
		Verbose,
		Debug,
		Info,
		Warning,
		Error,
		None,
	}

	interface OnLoggerListener {
		fun onLogEvent(type: LogType, tag: String, message: String)
	}

	class LogFilter {
		/** default = LogType.Verbose */
		var coreLog: LogType = LogType.Verbose

		/** default = LogType.Verbose */
		var serviceLog: LogType = LogType.Verbose
	}
}
