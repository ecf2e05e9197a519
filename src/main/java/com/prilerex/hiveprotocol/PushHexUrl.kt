package com.prilerex.hiveprotocol

/**
 * Same layout as ProvisionHexUrl: four mutable strings for PushHexUrl, one per environment, each
 * replaceable at runtime.
 */
object PushHexUrl {
    /**
     * 正式
     */
    var real = "68747470733a2f2f707573682e7170796f752e636e"

    /**
     * 沙盒
     */
    var sandbox = "68747470733a2f2f73616e64626f782d707573682e7170796f752e636e"

    /**
     * 测试
     */
    var test = "68747470733a2f2f746573742d707573682e7170796f752e636e"

    /**
     * 开发
     */
    var dev = "68747470733a2f2f6465762d707573682e7170796f752e636e"


}
