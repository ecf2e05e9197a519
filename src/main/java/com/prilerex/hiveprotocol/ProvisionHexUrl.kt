/*
 * Keeps one mutable string per environment (production, sandbox, test and development) for
 * ProvisionHexUrl; being var, any of them can be replaced at runtime.
 */
package com.prilerex.hiveprotocol

object ProvisionHexUrl {
    /**
     * 正式
     */
    var real = "68747470733a2f2f70726f766973696f6e2e7170796f752e636e"

    /**
     * 沙盒
     */
    var sandbox = "68747470733a2f2f73616e64626f782d70726f766973696f6e2e7170796f752e636e"

    /**
     * 测试
     */
    var test = "68747470733a2f2f746573742d70726f766973696f6e2e7170796f752e636e"

    /**
     * 开发
     */
    var dev = "68747470733a2f2f6465762d70726f766973696f6e2e7170796f752e636e"


}
