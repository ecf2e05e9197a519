/*
 * Shows the guest error guide and reports back once when the user leaves it; every button calls
 * the same no-argument callback and then finishes the screen.
 */
package com.galvivo.authv4.devicemanagement.serviceflow

import android.app.Activity
import android.os.Bundle
import com.galvivo.ui.devicemanagement.C0_GuestErrorGuideUi
import com.galvivo.ui.devicemanagement.model.OnBaseButtonListener

class C0_GuestErrorGuide(
    private val activity: Activity,
    private var listener: (() -> Unit)?
) {
    /**
     * The listener is cleared after its first call, so later presses are ignored.
     */
    fun callback() {
        listener?.invoke()
        listener = null
    }

    fun start() {
        val ui = C0_GuestErrorGuideUi(activity)
        ui.show(object : OnBaseButtonListener {
            override fun onActive(summit: Bundle?) {
                callback()
                ui.finish()
            }

            override fun onCancel() {
                callback()
                ui.finish()
            }

            override fun onClose() {
                callback()
                ui.finish()
            }
        })
    }
}
