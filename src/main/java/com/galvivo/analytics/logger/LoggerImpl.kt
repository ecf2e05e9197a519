/*
 * Routes every log call through logBase, which fixes up the tag and message, appends the caller's
 * stack location, then writes to the imported Logger, to RemoteLoggerV2, or to both, depending on
 * the target type. Trace entries go to Logger as Info with a "T/" tag prefix. The adapter built in
 * setLoggerListener reverses that prefix, turning Logger events back into HiveLogType values. Only
 * one adapter is held at a time, and setting a new one unregisters the old one first. The api*Log
 * helpers build framed Trace messages, and two of them name their caller from the stack.
 */
package com.galvivo.analytics.logger

import com.prilerex.hivecore.Logger
import com.galvivo.Logger.HiveLogType

object LoggerImpl {

    /**
     * The one adapter currently registered with Logger; it is null when none has been set or after
     * removeLoggerListener.
     */
    private var onLoggerListener: Logger.OnLoggerListener? = null

    fun setLoggerListener(listener: (logType: HiveLogType, tag: String, message: String) -> Unit) {
        // Unregisters the previous adapter first, so a repeated call does not leave an old
        // listener receiving events alongside the new one.
        removeLoggerListener()

        onLoggerListener = object: Logger.OnLoggerListener {
            override fun onLogEvent(
                type: Logger.LogType,
                tag: String,
                message: String
            ) {
                when (type) {
                    Logger.LogType.Verbose -> listener(HiveLogType.Verbose, tag, message)
                    Logger.LogType.Debug -> listener(HiveLogType.Debug, tag, message)
                    // Decodes logBase's Trace encoding: a Trace entry logged under "Hive" arrives
                    // as Info with tag "T/Hive" and is reported as Trace. The tag keeps its
                    // prefix. A caller's own Info tag that starts with "T/" is reported as Trace
                    // as well.
                    Logger.LogType.Info -> if (tag.startsWith("T/"))
                            listener(HiveLogType.Trace, tag, message)
                        else
                            listener(HiveLogType.Info, tag, message)
                    Logger.LogType.Warning -> listener(HiveLogType.Warning, tag, message)
                    Logger.LogType.Error -> listener(HiveLogType.Error, tag, message)
                    else -> {}
                }
            }
        }

        Logger.addListener(onLoggerListener)
    }

    fun removeLoggerListener() {
        Logger.removeListener(onLoggerListener)

        onLoggerListener = null
    }

    /**
     * Across the helpers below, the letter picks the level and the suffix picks the output: L is
     * local only, R is remote only, and no suffix means both. The one-argument forms pass a null
     * tag, which logBase turns into "Hive". Every helper passes isSdkLog as true.
     */
    fun vL(msg: String?) = vL(null, msg)
    fun vL(tag: String?, msg: String?) {
        logBase(HiveLogType.Verbose, tag, msg, HiveLogOutputTargetType.LocalOnly, true)
    }

    fun vR(msg: String?) = vR(null, msg)
    fun vR(tag: String?, msg: String?) {
        logBase(HiveLogType.Verbose, tag, msg, HiveLogOutputTargetType.RemoteOnly, true)
    }

    fun v(msg: String?) = v(null, msg)
    fun v(tag: String?, msg: String?) {
        logBase(HiveLogType.Verbose, tag, msg, HiveLogOutputTargetType.Both, true)
    }

    fun dL(msg: String?) = dL(null, msg)
    fun dL(tag: String?, msg: String?) {
        logBase(HiveLogType.Debug, tag, msg, HiveLogOutputTargetType.LocalOnly, true)
    }

    fun dR(msg: String?) = dR(null, msg)
    fun dR(tag: String?, msg: String?) {
        logBase(HiveLogType.Debug, tag, msg, HiveLogOutputTargetType.RemoteOnly, true)
    }

    fun d(msg: String?) = d(null, msg)
    fun d(tag: String?, msg: String?) {
        logBase(HiveLogType.Debug, tag, msg, HiveLogOutputTargetType.Both, true)
    }

    fun iL(msg: String?) = iL(null, msg)
    fun iL(tag: String?, msg: String?) {
        logBase(HiveLogType.Info, tag, msg, HiveLogOutputTargetType.LocalOnly, true)
    }

    fun iR(msg: String?) = iR(null, msg)
    fun iR(tag: String?, msg: String?) {
        logBase(HiveLogType.Info, tag, msg, HiveLogOutputTargetType.RemoteOnly, true)
    }

    fun i(msg: String?) = i(null, msg)
    fun i(tag: String?, msg: String?) {
        logBase(HiveLogType.Info, tag, msg, HiveLogOutputTargetType.Both, true)
    }

    fun wL(msg: String?) = wL(null, msg)
    fun wL(tag: String?, msg: String?) {
        logBase(HiveLogType.Warning, tag, msg, HiveLogOutputTargetType.LocalOnly, true)
    }

    fun wR(msg: String?) = wR(null, msg)
    fun wR(tag: String?, msg: String?) {
        logBase(HiveLogType.Warning, tag, msg, HiveLogOutputTargetType.RemoteOnly, true)
    }

    fun w(msg: String?) = w(null, msg)
    fun w(tag: String?, msg: String?) {
        logBase(HiveLogType.Warning, tag, msg, HiveLogOutputTargetType.Both, true)
    }

    fun eL(msg: String?) = eL(null, msg)
    fun eL(tag: String?, msg: String?) {
        logBase(HiveLogType.Error, tag, msg, HiveLogOutputTargetType.LocalOnly, true)
    }

    fun eR(msg: String?) = eR(null, msg)
    fun eR(tag: String?, msg: String?) {
        logBase(HiveLogType.Error, tag, msg, HiveLogOutputTargetType.RemoteOnly, true)
    }

    fun e(msg: String?) = e(null, msg)
    fun e(tag: String?, msg: String?) {
        logBase(HiveLogType.Error, tag, msg, HiveLogOutputTargetType.Both, true)
    }


    fun apiCalledLog(tag: String?, params: String?): String {
        // Depth 2 skips getCallMethodName and this method, so the name is that of the code that
        // called apiCalledLog, e.g. "LoginApi.signIn()". The name is returned so the caller can
        // reuse it.
        val methodName = getCallMethodName(2)
        val message = String.format("\n[API_CALL] === %s ===\n%s\n\n",
            methodName,
            params
        )
        logBase(HiveLogType.Trace, tag, message, HiveLogOutputTargetType.Both, true)
        return methodName
    }

    fun apiReturnLog(tag: String?, result: String?): String {
        val methodName = getCallMethodName(2)
        val message = String.format("\n[API_RET] === %s ===\n%s\n\n",
            methodName,
            result
        )
        logBase(HiveLogType.Trace, tag, message, HiveLogOutputTargetType.Both, true)
        return methodName
    }

    /**
     * Takes its name from apiName instead of walking the stack.
     */
    fun apiCallbackLog(tag: String?, apiName: String, result: String) {
        val message = String.format("\n[API_CB] === %s ===\n%s\n\n",
            apiName,
            result
        )
        logBase(HiveLogType.Trace, tag, message, HiveLogOutputTargetType.Both, true)
    }




    /**
     * deep: 0 -> getCallMethodName(), 1 -> 직접 호출한 함수, 2 -> 그 함수의 호출부
     */
    @JvmStatic
    fun getCallMethodName(deep: Int): String {
        val stackTrace = Throwable().fillInStackTrace().stackTrace

        // The requested frame index must exist; for example, deep 2 needs at least 3 frames.
        if (stackTrace.size < (deep + 1))
            return "unknown.unknown()"

        val cls = stackTrace[deep].className.let{
            // Keeps only the simple class name, e.g. "com.galvivo.Foo" becomes "Foo"; with no dot,
            // lastIndexOf gives -1 and the whole name is kept.
            it.substring(it.lastIndexOf('.')+1)
        }
        val method = stackTrace[deep].methodName

        return "$cls.$method()"
    }

    fun getCallSourceInfo(): String {
        val stackTrace = Throwable().fillInStackTrace().stackTrace
        // Skips frames that belong to com.galvivo.Logger or LoggerImpl, so the first remaining
        // frame is the nearest outside caller. Its string form gives class, method and source
        // position.
        val sourceInfo = stackTrace.firstOrNull {
                !(it.className == com.galvivo.Logger::class.java.name || it.className == LoggerImpl::class.java.name)
            }
            .let{
                if (it != null)
                    "\r at $it\n"
                else
                    " [unknown]"
        }

        return sourceInfo
    }


    enum class HiveLogOutputTargetType(val value: String) {
        LocalOnly("LocalOnly"),
        RemoteOnly("RemoteOnly"),
        Both("Both")
    }


    fun logBase(type: HiveLogType, tag: String?, message: String?, targetType: HiveLogOutputTargetType, isSdkLog: Boolean) {
        // A null or blank tag, such as "  ", becomes "Hive".
        val logTag = if (tag != null)
                tag.ifBlank{ "Hive" }
            else
                "Hive"

        // A null message is logged as "(null)". The caller location is appended before any output
        // is written, so local and remote copies carry the same text.
        val logMessage = (message ?: "(null)") + getCallSourceInfo()

        if (targetType == HiveLogOutputTargetType.LocalOnly || targetType == HiveLogOutputTargetType.Both) {
            when (type) {
                HiveLogType.Trace -> {
                    // Logger has no trace level, so Trace is written as Info with a "T/" prefix
                    // that the listener adapter decodes.
                    val tmpTag = "T/$logTag"
                    Logger.i(tmpTag, logMessage)
                }
                HiveLogType.Verbose -> Logger.v(logTag, logMessage)
                HiveLogType.Debug -> Logger.d(logTag, logMessage)
                HiveLogType.Info -> Logger.i(logTag, logMessage)
                HiveLogType.Warning -> Logger.w(logTag, logMessage)
                HiveLogType.Error -> Logger.e(logTag, logMessage)
                else -> {}
            }
        }

        if (targetType == HiveLogOutputTargetType.RemoteOnly || targetType == HiveLogOutputTargetType.Both) {
            // The remote copy gets the type's string value and the tag without the "T/" prefix.
            // With Both, the same message goes to both outputs.
            RemoteLoggerV2.log(type.value, logTag, logMessage, isSdkLog)
        }
    }


    /**
     * The filter state lives in Logger.logFilter, and these two methods only read and replace it.
     */
    fun getLogFilter(): Logger.LogFilter {
        return Logger.logFilter
    }
    fun setLogFilter(value: Logger.LogFilter) {
        Logger.logFilter = value
    }
}
