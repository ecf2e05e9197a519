/*
 * Forwards log messages to the LoggerContract.Service last registered, choosing the severity and
 * an output target of local, remote or both by method name. Each severity has a one-argument form
 * that adds the fixed tag and a two-argument form that passes the caller's tag. Until setService
 * is called, every call is dropped silently rather than buffered. The held service is a plain
 * field with no synchronization, and each setService call replaces it.
 */
package com.galvivo.ui

object Logger: LoggerContract.UI
{
    // Shared by all logging methods; replacing it redirects every later message, including the
    // failure reports from FileStorage.
    private var serviceLogger: LoggerContract.Service? = null

    // Prefix used by the one-argument overloads; a caller needing a different tag uses the
    // two-argument form, where a null tag is passed through as is.
    private const val TAG = "[HIVE UI]"

    // Overwrites any earlier service; nothing here clears it back to null.
    override fun setService(service: LoggerContract.Service) {
        serviceLogger = service
    }

    // Local and remote output
    fun v(msg: String?) { this.v(TAG, msg) }
    fun d(msg: String?) { this.d(TAG, msg) }
    fun i(msg: String?) { this.i(TAG, msg) }
    fun w(msg: String?) { this.w(TAG, msg) }
    fun e(msg: String?) { this.e(TAG, msg) }

    // Tag and message, nulls included, reach the service unchanged with the Both target.
    fun v(tag: String?, msg: String?) {
        serviceLogger?.let{ it.logService(LoggerContract.HiveLogType.Verbose, tag, msg, LoggerContract.HiveLogOutputTargetType.Both) }
    }

    fun d(tag: String?, msg: String?) {
        serviceLogger?.let{ it.logService(LoggerContract.HiveLogType.Debug, tag, msg, LoggerContract.HiveLogOutputTargetType.Both) }
    }

    fun i(tag: String?, msg: String?) {
        serviceLogger?.let{ it.logService(LoggerContract.HiveLogType.Info, tag, msg, LoggerContract.HiveLogOutputTargetType.Both) }
    }

    fun w(tag: String?, msg: String?) {
        serviceLogger?.let{ it.logService(LoggerContract.HiveLogType.Warning, tag, msg, LoggerContract.HiveLogOutputTargetType.Both) }
    }

    fun e(tag: String?, msg: String?) {
        serviceLogger?.let{ it.logService(LoggerContract.HiveLogType.Error, tag, msg, LoggerContract.HiveLogOutputTargetType.Both) }
    }

    // Local output only
    fun vL(msg: String?) { this.vL(TAG, msg) }
    // wL is what FileStorage uses to report exceptions, so those reports carry the LocalOnly
    // target.
    fun dL(msg: String?) { this.dL(TAG, msg) }
    fun iL(msg: String?) { this.iL(TAG, msg) }
    fun wL(msg: String?) { this.wL(TAG, msg) }
    fun eL(msg: String?) { this.eL(TAG, msg) }

    fun vL(tag: String?, msg: String?) {
        serviceLogger?.let{ it.logService(LoggerContract.HiveLogType.Verbose, tag, msg, LoggerContract.HiveLogOutputTargetType.LocalOnly) }
    }

    fun dL(tag: String?, msg: String?) {
        serviceLogger?.let{ it.logService(LoggerContract.HiveLogType.Debug, tag, msg, LoggerContract.HiveLogOutputTargetType.LocalOnly) }
    }

    fun iL(tag: String?, msg: String?) {
        serviceLogger?.let{ it.logService(LoggerContract.HiveLogType.Info, tag, msg, LoggerContract.HiveLogOutputTargetType.LocalOnly) }
    }

    fun wL(tag: String?, msg: String?) {
        serviceLogger?.let{ it.logService(LoggerContract.HiveLogType.Warning, tag, msg, LoggerContract.HiveLogOutputTargetType.LocalOnly) }
    }

    fun eL(tag: String?, msg: String?) {
        serviceLogger?.let{ it.logService(LoggerContract.HiveLogType.Error, tag, msg, LoggerContract.HiveLogOutputTargetType.LocalOnly) }
    }

    // Remote output only
    fun vR(msg: String?) { this.vR(TAG, msg) }
    fun dR(msg: String?) { this.dR(TAG, msg) }
    fun iR(msg: String?) { this.iR(TAG, msg) }
    fun wR(msg: String?) { this.wR(TAG, msg) }
    fun eR(msg: String?) { this.eR(TAG, msg) }

    fun vR(tag: String?, msg: String?) {
        serviceLogger?.let{ it.logService(LoggerContract.HiveLogType.Verbose, tag, msg, LoggerContract.HiveLogOutputTargetType.RemoteOnly) }
    }

    fun dR(tag: String?, msg: String?) {
        serviceLogger?.let{ it.logService(LoggerContract.HiveLogType.Debug, tag, msg, LoggerContract.HiveLogOutputTargetType.RemoteOnly) }
    }

    fun iR(tag: String?, msg: String?) {
        serviceLogger?.let{ it.logService(LoggerContract.HiveLogType.Info, tag, msg, LoggerContract.HiveLogOutputTargetType.RemoteOnly) }
    }

    fun wR(tag: String?, msg: String?) {
        serviceLogger?.let{ it.logService(LoggerContract.HiveLogType.Warning, tag, msg, LoggerContract.HiveLogOutputTargetType.RemoteOnly) }
    }

    fun eR(tag: String?, msg: String?) {
        serviceLogger?.let{ it.logService(LoggerContract.HiveLogType.Error, tag, msg, LoggerContract.HiveLogOutputTargetType.RemoteOnly) }
    }

}
