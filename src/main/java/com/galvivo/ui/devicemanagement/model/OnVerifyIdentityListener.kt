package com.galvivo.ui.devicemanagement.model

/** A-4 verification code screen: asks for the code to be sent again. */
interface OnVerifyIdentityListener : OnBaseButtonListener {
    /**
     * Same signature as OnChangeMobilePhoneNo2Listener.onResend, so one method can serve both
     * screens.
     */
    fun onResend()
}
