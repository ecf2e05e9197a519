package com.prilerex.hivecore

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * Starts the activity; a failure to start it (for example no app handles the intent) is logged
 * and handed to onError instead of being thrown.
 */
fun Context.startActivityCatching(intent: Intent, onError: ((Throwable) -> Unit)? = null) {
    try {
        startActivity(intent)
    } catch (e: Exception) {
        Logger.coreLog("startActivityCatching($intent) e: $e", Logger.LogType.Warning)
        onError?.invoke(e)
    }
}

/**
 * Java-callable form; the JvmName keeps it apart from the extension, which compiles to the same
 * JVM signature.
 */
@JvmName("startActivityCatchingOf")
fun startActivityCatching(context: Context, intent: Intent, onError: ((Throwable) -> Unit)? = null) =
    context.startActivityCatching(intent, onError)

fun Activity.startActivityForResultCatching(intent: Intent, requestCode: Int, onError: ((Throwable) -> Unit)? = null) {
    try {
        startActivityForResult(intent, requestCode)
    } catch (e: Exception) {
        Logger.coreLog("startActivityForResultCatching($intent, $requestCode) e: $e", Logger.LogType.Warning)
        onError?.invoke(e)
    }
}

/**
 * The JvmName keeps this apart from the extension, which has the same JVM signature.
 */
@JvmName("startActivityForResultCatchingOf")
fun startActivityForResultCatching(activity: Activity, intent: Intent, requestCode: Int, onError: ((Throwable) -> Unit)? = null) =
    activity.startActivityForResultCatching(intent, requestCode, onError)

/**
 * This context with its resources in the game language (see HiveContext).
 */
fun Context.getResourceContext(): Context = HiveContext.resourceContext(this)

/**
 * The JvmName keeps this apart from the extension, which has the same JVM signature.
 */
@JvmName("getResourceContextOf")
fun getResourceContext(context: Context): Context = context.getResourceContext()
