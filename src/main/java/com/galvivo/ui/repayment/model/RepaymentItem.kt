package com.galvivo.ui.repayment.model

/**
 * One refunded purchase to repay, as the refund info lists it; state is the only field that changes.
 */
data class RepaymentItem(
    val refundIdx: Int,
    val marketId: Int,
    val marketName: String,
    val marketPid: String,
    val title: String,
    val displayPrice: String,
    val refundTime: String,
    var state: RepaymentState
)
