package com.galvivo.ui.repayment.model

/**
 * Require: can be repaid on the selected market; Complete: repaid; Impossible: no product to
 * repay with here, or the server refused the receipt.
 */
enum class RepaymentState {
    /**
     * Only Complete counts toward isFullComplete, so one Impossible item keeps the game from
     * starting.
     */
    Require,
    Complete,
    Impossible
}
