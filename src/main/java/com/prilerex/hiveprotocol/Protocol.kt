/*
 * Wraps a ProtocolRequest subclass T and runs it. The chained setters write into one shared T. A
 * request has T build a core Request, sends it with an optional two-thread retry and a mirror-URL
 * fallback, and hands the Response to T's toResponse before returning T. Control goes
 * innerRequest, then mirrorUrl, then retryNetwork, then Network.sync, with mirror addresses coming
 * from UrlManager. request() blocks the caller, while request(callback) runs the same flow on a
 * fresh background thread.
 */
package com.prilerex.hiveprotocol

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.widget.Toast
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Network
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.Result

class Protocol< T : ProtocolRequest>(createT : ()->T) {

    companion object {
        /**
         * Lets callers write Protocol<Foo>() instead of passing a factory. T needs a no-argument
         * constructor that Class.newInstance can reach, otherwise construction throws.
         */
        inline operator fun <reified T : ProtocolRequest> invoke(): Protocol<T> = Protocol<T> { T::class.java.newInstance() }
    }

    /**
     * Copied from Configuration when this object is built, so later changes to Configuration do
     * not reach an existing instance. Set it per instance to choose between the two-thread retry
     * and a single attempt.
     */
    var retryNetwork = Configuration.retryNetwork

    /**
     * Created once by createT and reused by every request, so headers and params set before one
     * request stay for the next.
     */
    private var x: T = createT()

    val protocol: T
        get() = x

    //设置头
    fun setHeader(key: HiveKeys, value: String) : Protocol<T> {
        x.setHeader(key, value)
        return this
    }

    //设置头 当出现未配置http参数时使用此方法
    fun setHeader(name: String, value: String) : Protocol<T> {
        x.setHeader(name, value)
        return this
    }

    //设置参数
    fun setParam(key: HiveKeys, value: Any?) : Protocol<T> {
        x.setParam(key, value)
        return this
    }

    //设置参数 当出现未配置http参数时使用此方法
    fun setParam(name: String, value: Any?) : Protocol<T> {
        x.setParam(name, value)
        return this
    }

    //验证参数
    fun hasParam(key: HiveKeys): Boolean {
        return x.hasParam(key)
    }

    //验证参数 当出现未配置http参数时使用此方法
    fun hasParam(name: String): Boolean {
        return x.hasParam(name)
    }

    fun isNull(key: HiveKeys): Boolean {
        return x.isNull(key)
    }

    //验证参数是否为空 当出现未配置http参数时使用此方法
    fun isNull(name: String): Boolean {
        return x.isNull(name)
    }

    //同步网络获取
    fun request(): T {
        return innerRequest()
    }

    /**
     * 异步回调获取结果
     * @param [callback] 接收请求结果
     */
    fun request(callback: (T)->Unit) {
        // Each call starts its own daemon HandlerThread, so the callback runs on that thread, not
        // the main thread. The thread quits after the callback returns.
        var thread = HandlerThread("ProtocolRequestThread_" + hashCode())
        thread.isDaemon=true
        thread.start()
        Handler(thread.looper).post{
            callback(innerRequest())
            thread.quit()
        }
    }

    private fun innerRequest(): T {
        return x.apply{
            // toCoreRequest runs first so the Request carries the current params. Its Response
            // then goes to toResponse, which fills T in place, and apply returns T itself.
            toResponse(mirrorUrl(toCoreRequest()))
        }
    }

    private fun mirrorUrl(coreRequest: Request): Response {
        // When isMirrorUrlDirect is on and UrlManager has a mirror for this URL, the mirror is
        // used from the start as the delayed second attempt. Otherwise request stays null.
        val request = if (Configuration.isMirrorUrlDirect) URLManagerLookup.mirror(coreRequest) else null
        val coreResponse = retryNetwork(coreRequest, request)
        // A non-null request means the mirror was already tried, so a failure is returned as is.
        // Example: direct mode is off, the primary fails and a mirror is found, so one more
        // retryNetwork round runs with the mirror as its second leg.
        if(coreResponse.isSuccess || request != null)
            return coreResponse
        return UrlManager.getMirrorUrl(coreRequest.url)?.let { mirrorUrl ->
            val mirrorRequest = coreRequest.copy(mirrorUrl)
            Logger.e("HiveProtocol", "\n[HiveProtocol] Mirror Url: $mirrorUrl")
            if (Logger.logEnable) {
                // A Toast needs a Looper thread, so it is posted to the main looper because
                // mirrorUrl may run on a background thread.
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(HiveCoreInitProvider.initContext, "[HIVEProtocol] Mirror Url: $mirrorUrl", Toast.LENGTH_LONG).show()
                }
            }
            // The original URL still goes first on thread A; the mirror only runs as B's delayed
            // attempt.
            retryNetwork(coreRequest, mirrorRequest)
        } ?: coreResponse
    }

    private object URLManagerLookup {
        /**
         * Returns null when UrlManager has no mirror for the URL.
         */
        fun mirror(coreRequest: Request): Request? =
            UrlManager.getMirrorUrl(coreRequest.url)?.let { coreRequest.copy(it) }
    }

    /**
     * Each instance stores the Response written by its own posted task; retryNetwork reads it only
     * after joining the thread.
     */
    private inner class RetryHandlerThread(name : String) : HandlerThread(name) {
        private var mHandler: Handler? = null
        var response: Response? = null
        // Own JVM name: android-all shows HandlerThread's hidden getThreadHandler().
        @get:JvmName("retryThreadHandler")
        val threadHandler: Handler
            get() {
                // Created lazily on first use. looper is null before start() and waits until the
                // thread has prepared it, so this must be called after start().
                if(mHandler == null) {
                    mHandler = Handler(looper)
                }
                return mHandler!!
            }
    }

    /**
     * Races two attempts: A sends coreRequest at once, and B sends retryRequest (or coreRequest
     * again) after 5000 ms. Example: if A succeeds at 1 s, B never runs and A's response is
     * returned. If A fails at 2 s, B still runs at 5 s and its result wins when successful.
     */
    private fun retryNetwork(coreRequest: Request, retryRequest: Request? = null) : Response {
        if(retryNetwork) {
            val retryHandlerThreadA = RetryHandlerThread("httpRetryThread_" + hashCode() + "-A").apply{isDaemon=true}
            val retryHandlerThreadB = RetryHandlerThread("httpRetryThread_" + hashCode() + "-B").apply{isDaemon=true}
            try {
                retryHandlerThreadA.start()
                retryHandlerThreadB.start()
                val handlerA = retryHandlerThreadA.threadHandler
                val handlerB = retryHandlerThreadB.threadHandler
                // post returns false when the looper is already quitting; the task is then skipped
                // and A's response stays null.
                val postRetunA = handlerA.post {
                    Network.sync(coreRequest).also { coreResponse ->
                        if(coreResponse.isSuccess) {
                            // Looper.quit discards pending messages, including B's delayed task
                            // that is not yet due, so a fast success ends the wait early.
                            retryHandlerThreadB.quit()
                        }
                        retryHandlerThreadA.response = coreResponse
                        retryHandlerThreadA.quit()
                    }
                }
                if(!postRetunA) {
                    Logger.w("HiveProtocol", "[HiveProtocol] retryNetwork A handler post failed.")
                }
                //延迟5秒post
                val postRetunB = handlerB.postDelayed({
                    // Both threads are quit here; on return a successful response is preferred,
                    // B's before A's, and otherwise B's response is checked first.
                    retryHandlerThreadB.response = Network.sync(retryRequest ?: coreRequest)
                    // quit does not stop a task already running on A, so the join below still
                    // waits for A's Network.sync to finish.
                    retryHandlerThreadA.quit()
                    retryHandlerThreadB.quit()
                }, 5000)
                if(!postRetunB) {
                    Logger.w("HiveProtocol", "[HiveProtocol] retryNetwork B handler postDelayed failed.")
                }
                try {
                    // Both joins block the caller until each thread's task has finished or been
                    // dropped.
                    retryHandlerThreadA.join()
                }
                catch (e: Throwable) {}
                try {
                    retryHandlerThreadB.join()
                }
                catch (e: Throwable) {}
            }
            catch (e: Throwable) {
                Logger.w("HiveProtocol", "[HiveProtocol] retryNetwork Exception: $e")
            }
            try {
                // Runs after the joins, or after an exception skipped them, so threads still alive
                // are asked to stop; errors here are ignored.
                retryHandlerThreadA.interrupt()
            }
            catch (e: Throwable) {}
            try {
                retryHandlerThreadB.interrupt()
            }
            catch (e: Throwable) {}
            //优先返回成功的结果（B优先于A），其次B、A，都没有则返回失败
            return retryHandlerThreadB.response?.takeIf { it.isSuccess } ?: retryHandlerThreadA.response?.takeIf { it.isSuccess } ?: retryHandlerThreadB.response ?: retryHandlerThreadA.response ?: Response(request = coreRequest, result = Result(Result.Code.Failed))
        }
        else {
            // One attempt only: the mirror request when given, otherwise the original.
            return Network.sync(retryRequest ?: coreRequest)
        }
    }

    override fun toString(): String {
        return x.toString()
    }

}
