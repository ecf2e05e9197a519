package com.galvivo.ui.repayment.model

/**
 * What the repayment screen reports: a tapped item, the customer-support button, the start-game
 * button, and the screen closing by any other way.
 */
interface RepaymentListener {
    /**
     * The item is the one shown; look it up with RepaymentSource.getItem before changing its
     * state.
     */
    fun onRepayment(item: RepaymentItem)
    fun onInquiry(url: String)
    fun onStartGame()
    fun onDestroy()
}
