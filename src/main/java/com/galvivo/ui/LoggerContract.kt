/*
 * Defines the log levels and output targets that Logger passes to a Service, plus the UI side that
 * receives that Service.
 */
package com.galvivo.ui

interface LoggerContract {

    interface Service {

        fun logService(logType: HiveLogType, tag: String?, msg: String?, targetType: HiveLogOutputTargetType)
    }

    interface UI {

        fun setService(service: Service)
    }

    /**
     * Each level carries a one-letter code in value.
     */
    enum class HiveLogType(val value: String) {

        Trace("T"),
        Verbose("V"),
        Debug("D"),
        Info("I"),
        Warning("W"),
        Error("E")
    }

    enum class HiveLogOutputTargetType(val value: String) {

        LocalOnly("LocalOnly"),
        RemoteOnly("RemoteOnly"),
        Both("Both")
    }
}
