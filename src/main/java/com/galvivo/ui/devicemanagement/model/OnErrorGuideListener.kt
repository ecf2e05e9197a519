package com.galvivo.ui.devicemanagement.model

/** Error guide screens: adds the contact-customer-support link. */
interface OnErrorGuideListener : OnBaseButtonListener {
    /**
     * Matches OnChangeMobilePhoneNo2Listener.onContactCustomerSupport, so one implementation
     * covers both.
     */
    fun onContactCustomerSupport()
}
