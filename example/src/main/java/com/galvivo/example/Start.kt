package com.galvivo.example

import com.prilerex.hiveprotocol.TestServers
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * The start: the back-end stand-in on loopback with the configured zone pointed at it, then the
 * example host activity under Robolectric (the device here), printing what the SDK answered.
 */
fun main() {
    val result = JUnitCore.runClasses(ExampleLaunch::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class ExampleLaunch {
    @Test
    fun launch() {
        println("back-end stand-in: " + TestServers.use().url())
        Robolectric.buildActivity(ExampleActivity::class.java).setup().use {
            var answer: String? = null
            for (i in 0 until 300) {
                ShadowLooper.idleMainLooper()
                answer = ExampleActivity.answers.poll(100, TimeUnit.MILLISECONDS) ?: continue
                break
            }
            println(answer ?: "no answer from AuthV4.setup")
            assertNotNull(answer)
        }
    }
}
