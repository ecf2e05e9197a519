package com.galvivo.example

import com.galvivo.TestGame
import com.prilerex.hiveprotocol.TestServers
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The start: the back-end stand-in on loopback with every server's zones pointed at it, then the
 * example host activity under Robolectric (the device here), printing what the SDK answered.
 * -Dhive.log=true also prints the SDK's log.
 */
fun main() {
    // Running the Robolectric test through JUnitCore lets this be an ordinary program. The exit
    // code is 1 when any test failed.
    val result = JUnitCore.runClasses(ExampleLaunch::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class ExampleLaunch {
    @Test
    fun launch() {
        // Boolean.getBoolean is true only when the property reads "true", in any case.
        if (java.lang.Boolean.getBoolean("hive.log")) ShadowLog.stream = System.out
        println("back-end stand-in: " + TestServers.backend.url())
        val (activity, answer) = TestGame.start()
        println(answer)
        // Winds the activity down in lifecycle order before the process exits.
        activity.pause().stop().destroy()
    }
}
