/*
 * Routes messages at six levels into LoggerImpl.logBase through one private helper, which always
 * passes output target Both and false as the last flag. One-argument overloads pass a null tag,
 * and the enable flag and log filter are read from or written to the core Logger and LoggerImpl.
 */
package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl

object Logger {
    /**
     * The one-argument forms log the message with a null tag.
     */
    fun v(message: String?) = v(null, message)

    fun v(tag: String?, message: String?) {
        log(HiveLogType.Verbose, tag, message)
    }

    fun d(message: String?) = d(null, message)

    fun d(tag: String?, message: String?) {
        log(HiveLogType.Debug, tag, message)
    }

    fun i(message: String?) = i(null, message)

    fun i(tag: String?, message: String?) {
        log(HiveLogType.Info, tag, message)
    }

    fun w(message: String?) = w(null, message)

    fun w(tag: String?, message: String?) {
        log(HiveLogType.Warning, tag, message)
    }

    fun e(message: String?) = e(null, message)

    fun e(tag: String?, message: String?) {
        log(HiveLogType.Error, tag, message)
    }

    /**
     * Logs at Trace, a level that none of the v, d, i, w or e forms uses.
     */
    fun apiCalledLog(message: String?) {
        apiCalledLog(null, message)
    }

    fun apiCalledLog(tag: String?, message: String?) {
        log(HiveLogType.Trace, tag, message)
    }

    /**
     * The Verbose default never applies, since every caller passes a type.
     */
    private fun log(type: HiveLogType = HiveLogType.Verbose, tag: String?, message: String?) {
        LoggerImpl.logBase(type, tag, message, LoggerImpl.HiveLogOutputTargetType.Both, false)
    }

    /**
     * Read live from the core Logger on each access.
     */
    val isActivateLogging: Boolean
        get() = com.prilerex.hivecore.Logger.logEnable

    var logFilter: com.prilerex.hivecore.Logger.LogFilter
        get() = LoggerImpl.getLogFilter()
        set(value) {
            LoggerImpl.setLogFilter(value)
        }

    enum class HiveLogType {
        Trace("T"),
        Verbose("V"),
        Debug("D"),
        Info("I"),
        Warning("W"),
        Error("E");

        val value: String

        private constructor(value: String) {
            this.value = value
        }

        companion object {
            /**
             * Matching is case-sensitive, and any unknown code, including lowercase "t", falls
             * back to Verbose instead of throwing.
             */
            fun toEnum(value: String): HiveLogType {
                return when (value) {
                    "T" -> HiveLogType.Trace
                    "V" -> HiveLogType.Verbose
                    "D" -> HiveLogType.Debug
                    "I" -> HiveLogType.Info
                    "W" -> HiveLogType.Warning
                    "E" -> HiveLogType.Error
                    else -> HiveLogType.Verbose
                }
            }
        }
    }
}
