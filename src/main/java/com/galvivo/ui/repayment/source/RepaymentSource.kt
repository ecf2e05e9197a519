package com.galvivo.ui.repayment.source

import com.galvivo.ui.repayment.model.RepaymentItem
import com.galvivo.ui.repayment.model.RepaymentState

/**
 * The items the repayment screen shows and the texts around them. Every item counts toward the
 * total, so the game can start only when all of them, on every market, are repaid.
 */
class RepaymentSource(
    selectedMarketId: Int = 0,
    private var inquiryUrl: String = "",
    private var csCode: String = "",
    private var itemList: ArrayList<RepaymentItem> = ArrayList(),
    private var guideTitle: String = "",
    private var guideContent: String = ""
) {
    var selectedMarketId: Int = selectedMarketId
        private set

    /**
     * The selected market's items in their order, then one row per other market, which the screen
     * shows as that market's remaining count.
     */
    val sortedList: List<RepaymentItem>
        /**
         * E.g. with market 1 selected (items a, b) and market 2 holding c and d, the list is a, b,
         * c.
         */
        @Synchronized get() = itemList.filter { it.marketId == selectedMarketId } +
                itemList.filter { it.marketId != selectedMarketId }.distinctBy { it.marketId }

    @Synchronized
    fun setTo(source: RepaymentSource) {
        selectedMarketId = source.selectedMarketId
        inquiryUrl = source.inquiryUrl
        csCode = source.csCode
        // Copies the list, not the items, so later state changes on the source's items show here
        // too.
        itemList = ArrayList(source.itemList)
        guideTitle = source.guideTitle
        guideContent = source.guideContent
    }

    fun getGuideTitle() = guideTitle

    fun getGuideContent() = guideContent

    fun getCsCode() = csCode

    fun getInquiryUrl() = inquiryUrl

    @Synchronized
    fun getFullCount() = itemList.size

    @Synchronized
    fun getCompleteCount() = itemList.count { it.state == RepaymentState.Complete }

    /**
     * True for an empty list, as 0 equals 0.
     */
    fun isFullComplete() = getCompleteCount() == getFullCount()

    @Synchronized
    fun getRemainCount(marketId: Int) = itemList.count { it.marketId == marketId && it.state != RepaymentState.Complete }

    // The held item for the one the screen handed out; null when none or no longer held.
    @Synchronized
    fun getItem(item: RepaymentItem?): RepaymentItem? = item?.let { itemList.firstOrNull { held -> held.refundIdx == it.refundIdx } }

    // The first selected-market item with this market pid that still waits for repayment.
    @Synchronized
    fun getRequireItem(marketPid: String): RepaymentItem? =
        itemList.firstOrNull { it.marketId == selectedMarketId && it.marketPid == marketPid && it.state == RepaymentState.Require }

    @Synchronized
    fun changeItemState(item: RepaymentItem, state: RepaymentState) {
        // Matches by refundIdx, so a copy of the item updates the held one; an item not held is
        // ignored.
        getItem(item)?.state = state
    }
}
