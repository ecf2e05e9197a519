package com.galvivo.ui.common.model

/**
 * Told once when a HiveUi screen closes: by its close button, the back key or the activity going
 * away.
 */
interface OnClosedListener {
    /**
     * Returns nothing, so a listener cannot keep the screen open.
     */
    fun onClosed()
}
