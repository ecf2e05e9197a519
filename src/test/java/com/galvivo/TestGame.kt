package com.galvivo

import android.content.ContentProvider
import android.content.pm.PackageManager
import com.galvivo.example.ExampleActivity
import com.prilerex.hiveprotocol.TestServers
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** The game's part in tests: the example host activity on the back-end stand-in, and waits for SDK answers. */
object TestGame {

    /**
     * This flag makes the manifest's providers be created on the first start only; a second
     * creation is skipped.
     */
    private var processStarted = false

    /** Starts the host activity (its onCreate calls AuthV4.setup) and returns it with setup's answer. */
    fun start(): Pair<ActivityController<ExampleActivity>, String> {
        startProcess()
        TestServers.use()
        // Cleared so poll returns this start's setup answer, not one left by an earlier test.
        ExampleActivity.answers.clear()
        val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        return controller to poll(ExampleActivity.answers)
    }

    /** What Android does at process start and Robolectric leaves out: create the manifest's providers. */
    fun startProcess() {
        if (processStarted) return
        processStarted = true
        val app = RuntimeEnvironment.getApplication()
        // providers is null when the manifest declares none; nothing is created then.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
    }

    /** Runs [call], handing it a callback, and idles the main looper until the callback is called. */
    fun <T> await(call: ((T) -> Unit) -> Unit): T {
        val answers = LinkedBlockingQueue<Any?>()
        // The answer is wrapped in a one-element list because LinkedBlockingQueue rejects null,
        // and callbacks such as sign-in may answer null.
        call { answers.put(listOf(it)) }
        @Suppress("UNCHECKED_CAST")
        return (poll(answers) as List<T>)[0]
    }

    /** Idles the main looper until [check] holds (10 s max), for work the SDK does on other threads. */
    fun eventually(check: () -> Boolean) {
        // 100 rounds with a 100 ms sleep give about 10 s before failing.
        repeat(100) {
            ShadowLooper.idleMainLooper()
            if (check()) return
            Thread.sleep(100)
        }
        throw AssertionError("not within 10 s")
    }

    private fun <T> poll(queue: LinkedBlockingQueue<T>): T {
        // 300 tries of up to 100 ms give the 30 s limit; the main looper is idled on each try so
        // callbacks posted to it can run.
        repeat(300) {
            ShadowLooper.idleMainLooper()
            queue.poll(100, TimeUnit.MILLISECONDS)?.let { return it }
        }
        throw AssertionError("no answer within 30 s")
    }
}
