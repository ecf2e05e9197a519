package com.galvivo.ui.devicemanagement.model

/** A-2 personal information screen: "more" opens the full notice. */
interface OnPersonalInfoListener : OnBaseButtonListener {
    /**
     * Same signature as OnChangeMobilePhoneNo3Listener.onMore, so one method can serve both
     * screens.
     */
    fun onMore()
}
