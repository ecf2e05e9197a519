package com.prilerex.hiveprotocol

/**
 * Holds the PushV4HexUrl strings for the production, sandbox, test and development environments,
 * as var fields that code may reassign at runtime.
 */
object PushV4HexUrl {
    /**
     * 正式
     */
    var real = "68747470733a2f2f6e6f74696669636174696f6e2e7170796f752e636e"

    /**
     * 沙盒
     */
    var sandbox = "68747470733a2f2f73616e64626f782d6e6f74696669636174696f6e2e7170796f752e636e"

    /**
     * 测试
     */
    var test = "68747470733a2f2f746573742d6e6f74696669636174696f6e2e7170796f752e636e"

    /**
     * 开发
     */
    var dev = "68747470733a2f2f6465762d6e6f74696669636174696f6e2e7170796f752e636e"


}
