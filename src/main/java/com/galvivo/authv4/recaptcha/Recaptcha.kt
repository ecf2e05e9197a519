/*
 * Wraps the Play services reCAPTCHA client in a singleton that lazily creates and caches a handle,
 * then uses it to get a SIGNIN token. init reads two remote configuration values, an enable flag
 * and a site key, and only asks the client for a handle when the flag is on and the key is not
 * blank. execute takes the cached handle or runs init, calls the client on the main thread, and
 * reports a status code and token to its callback. close releases the handle and runs from the
 * registered activity destroy hook, so the next execute starts again from init.
 */
package com.galvivo.authv4.recaptcha

import android.app.Activity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.recaptcha.RecaptchaAction
import com.google.android.gms.recaptcha.RecaptchaActionType
import com.google.android.gms.recaptcha.RecaptchaHandle
import com.google.android.gms.recaptcha.RecaptchaResultData
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.Logger
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.OnActivityLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

object Recaptcha {

    /**
     * Set only when init succeeds and cleared by close; null means no handle was created yet, init
     * failed, or the handle was closed.
     */
    private var handle : RecaptchaHandle? = null

    init {
        // Runs once, on first access to the object, so the destroy hook is in place before any
        // handle can exist.
        HiveActivity.registerHiveActivityLifecycleListeners(object: OnActivityLifecycle() {
            override fun onDestroy(activity: Activity) {
                Recaptcha.close()
            }
        })
    }

    private suspend fun getHandle() : RecaptchaHandle? {
        // A null result from init is not cached, so every later call retries the whole init
        // sequence.
        return handle ?: init()
    }

    suspend fun init() : RecaptchaHandle? {
        // Both configuration reads finish, one after the other, before the decision below is made.
        val isEnable = isRecaptchaEnable()
        val siteKey = getRecaptchaSiteKey()
        return suspendCancellableCoroutine { continuation ->
            if (isEnable == false || siteKey.isBlank()) {
                // For example, a flag of "false" or a site key of "  " resumes with null without
                // touching the client.
                if (continuation.isActive) {
                    continuation.resume(null) {}
                }
            }
            else {
                // The client is created from the most recent activity on the main thread; the
                // outer coroutine resumes from whichever task listener fires.
                CoroutineScope(Dispatchers.Main).launch {
                    com.google.android.gms.recaptcha.Recaptcha.getClient(HiveActivity.recentActivity)
                        .init(siteKey)
                        .addOnSuccessListener { recaptchaHandle ->
                            handle = recaptchaHandle
                            if (continuation.isActive) {
                                continuation.resume(recaptchaHandle) {}
                            }
                        }
                        .addOnFailureListener() { exception ->
                            val statusCode = if (exception is ApiException) {
                                // Failures that are not ApiException are reported as -2.
                                exception.statusCode
                            }
                            else {
                                -2
                            }
                            LoggerImpl.w("[Recaptcha] init failed: $statusCode")

                            if (continuation.isActive) {
                                continuation.resume(null) {}
                            }
                        }
                }
            }
        }
    }

    /**
     * Callback codes are 0 with a token, -1 for an empty token, -2 for a non-ApiException failure,
     * -3 when no handle is available, and otherwise the ApiException status code.
     */
    fun execute(listener: (statusCode: Int, token: String?) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            // getHandle runs on the IO dispatcher, and init switches to the main thread itself.
            getHandle()?.let {
                withContext(Dispatchers.Main) {
                    com.google.android.gms.recaptcha.Recaptcha.getClient(HiveActivity.recentActivity)
                        .execute(
                            it,
                            RecaptchaAction(RecaptchaActionType("SIGNIN"))
                        )
                        .addOnSuccessListener(object : OnSuccessListener<RecaptchaResultData> {
                            override fun onSuccess(result: RecaptchaResultData) {
                                val token = result.tokenResult
                                // A token is passed on only when it is non-empty; otherwise the
                                // callback gets -1 and null.
                                if (token.isNotEmpty()) {
                                    LoggerImpl.d("[Recaptcha] execute success.")
                                    listener(0, token)
                                }
                                else {
                                    LoggerImpl.w("[Recaptcha] execute token is empty.")
                                    listener(-1, null)
                                }
                            }
                        }).addOnFailureListener(object: OnFailureListener {
                            override fun onFailure(exception: Exception) {
                                val statusCode =  if (exception is ApiException) {
                                    exception.statusCode
                                }
                                else {
                                    -2
                                }
                                LoggerImpl.w("[Recaptcha] execute failed: $statusCode")
                                listener(statusCode, null)
                            }
                        })
                }
            } ?: run {
                // Unlike the other outcomes, this callback runs on the IO dispatcher rather than
                // the main thread.
                listener(-3, null)
            }
        }
    }

    /**
     * Does nothing when no handle was ever created; the cached handle is cleared when closing,
     * so the next execute runs init again.
     */
    fun close() {
        handle?.let {
            // The cache is cleared before the close request, so a failed close still leaves no
            // handle, and the next execute runs init.
            handle = null
            com.google.android.gms.recaptcha.Recaptcha.getClient(HiveActivity.recentActivity)
                .close(it)
                .addOnSuccessListener {

                }
                .addOnFailureListener { exception ->
                    if (exception is ApiException) {
                        LoggerImpl.d("[Recaptcha] close failed: ${exception.statusCode}")
                    }
                    else {
                        LoggerImpl.w("[Recaptcha] close failed.")
                    }
                }
        }
    }

    private suspend fun isRecaptchaEnable() : Boolean {
        // The status code from the metadata call is ignored; only the returned data decides the
        // result.
        return suspendCancellableCoroutine { continuation ->
            Configuration.getMetaData("is_recaptcha", false,
                Configuration.GetMetaDataListener { statusCode, data ->
                    Logger.d(message = "[Recaptcha] isRecaptchaEnable: $data")
                    // Only the exact strings "1", "TRUE" and "true" enable reCAPTCHA; "True" or
                    // any other value gives false.
                    val result = when(data) {
                        "1", "TRUE", "true"->true
                        else-> false
                    }
                    if (continuation.isActive) {
                        continuation.resume(result)
                    }
                })
        }
    }

    private suspend fun getRecaptchaSiteKey() : String {
        return suspendCancellableCoroutine { continuation ->
            Configuration.getMetaData(
                "recaptcha_site_key",
                false,
                Configuration.GetMetaDataListener { statusCode, data ->
                    Logger.d(message = "[Recaptcha] recaptchaSiteKey: $data")
                    if (continuation.isActive) {
                        // The value is passed on unchecked; init treats a blank key as disabled.
                        continuation.resume(data)
                    }
                }
            )
        }
    }
}
