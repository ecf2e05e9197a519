package com.galvivo.ui.devicemanagement.model

import android.os.Bundle

/**
 * C-12 new number entry: onSend gets "phoneCode" and "phoneNumber" to send a code to; onMore opens
 * the notice on changing the verification details.
 */
interface OnChangeMobilePhoneNo3Listener : OnBaseButtonListener {
    /**
     * Unlike onActive's, this bundle is never null.
     */
    fun onSend(bundle: Bundle)
    fun onMore()
}
