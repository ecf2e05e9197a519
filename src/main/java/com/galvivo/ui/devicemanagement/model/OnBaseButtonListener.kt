package com.galvivo.ui.devicemanagement.model

import android.os.Bundle

/**
 * Buttons every device-management screen has: the active (confirm) button, which may hand over
 * the screen's input in a Bundle, the cancel button and the close button.
 */
interface OnBaseButtonListener {
    /**
     * Defaults to null for screens with no input to hand over.
     */
    fun onActive(summit: Bundle? = null)
    fun onCancel()
    fun onClose()
}
