/*
 * Provides a base for Activity lifecycle listeners, with one open method per Activity callback
 * that each receives the Activity involved. Every method body is empty, so a subclass overrides
 * only the events it needs and inherits no-ops for the rest.
 */
package com.galvivo.ui

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.PersistableBundle

abstract class OnActivityLifecycle {
    /**
     * Starts as false; nothing in this class reads or changes it.
     */
    var isCalledFinish: Boolean = false

    open fun onCreate(activity: Activity, savedInstanceState: Bundle?) {

    }

    open fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {

    }

    open fun onMultiWindowModeChanged(activity: Activity, isInMultiWindowMode: Boolean, newConfig: Configuration) {

    }

    open fun onRestoreInstanceState(
        activity: Activity,
        savedInstanceState: Bundle?,
        persistentState: PersistableBundle?,
    ) {

    }

    open fun onNewIntent(activity: Activity, intent: Intent?) {

    }

    open fun onStart(activity: Activity) {

    }

    open fun onRestart(activity: Activity) {

    }

    open fun onResume(activity: Activity) {

    }

    open fun onPause(activity: Activity) {

    }

    open fun onStop(activity: Activity) {

    }

    open fun onSaveInstanceState(activity: Activity, outState: Bundle) {

    }

    open fun onDestroy(activity: Activity) {

    }

    /**
     * Unlike the other hooks it takes no Activity and returns a Boolean, and the base
     * implementation answers false.
     */
    open fun onBackPressed(): Boolean {
        return false
    }

    open fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) {

    }

    open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {

    }

    /**
     * Per Android convention, grantResults holds one result for each entry of permissions at the
     * same index.
     */
    open fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {

    }
}
