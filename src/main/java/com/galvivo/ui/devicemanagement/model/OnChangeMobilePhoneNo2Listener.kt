package com.galvivo.ui.devicemanagement.model

/** C-11 code check for the current number: resend and contact customer support. */
interface OnChangeMobilePhoneNo2Listener : OnBaseButtonListener {
    fun onResend()
    /**
     * Same signature as OnErrorGuideListener's, so one class can serve both screens with one
     * method.
     */
    fun onContactCustomerSupport()
}
