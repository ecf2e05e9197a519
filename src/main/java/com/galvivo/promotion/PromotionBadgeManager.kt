/*
 * Records and reads back the epoch second at which contents were last requested, for each
 * promotion target and optional content key. The value is kept as a string in the shared Property
 * store. memorizeContentsRequest writes the value and persists it, then logs the stored NEWS and
 * NOTICE times, which it reads through getTimeContentsRequested. Both methods build the key the
 * same way, which is what lets a read find an earlier write.
 */
package com.galvivo.promotion

import com.galvivo.Promotion
import com.galvivo.Promotion.PromotionBadgeTarget
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property

object PromotionBadgeManager {

    enum class BadgeType(val value:String) {
        NEW("new"),
        HOT("hot")
    }

    /**
     *  'promotionKey' (와 contentKey) 를 key 로 현재 시각(초)을 저장한다.
     */
    fun memorizeContentsRequest(promotionBadgeTarget: PromotionBadgeTarget, contentKey: String?) {
        val currentTime = System.currentTimeMillis() / 1000   // convert milliseconds to seconds.
        // The key is promotionKey followed directly by contentKey, with no separator. A null or
        // blank contentKey gives just promotionKey, so "A" with content "12" becomes "A12", and
        // "A" with null stays "A".
        val memorizeKey = StringBuilder().apply {
            this.append(promotionBadgeTarget.promotionKey)
            if (!contentKey.isNullOrBlank()) {
                this.append(contentKey)
            }
        }.toString()
        Property.INSTANCE.setValue(memorizeKey, currentTime.toString())

        LoggerImpl.d(Promotion.TAG, "[BadgeManager::memorize..()] key : ${promotionBadgeTarget.promotionKey}, value : $currentTime")
        Property.INSTANCE.writeProperties()
        printTimeCoutentsRequested()
    }


    /**
     *  저장된 콘텐츠 요청 시각(초)을 가져온다. 없거나 숫자가 아니면 0.
     */
    fun getTimeContentsRequested(promotionBadgeTarget: PromotionBadgeTarget, contentKey: String?): Long {
        try {
            val memorizedKey = StringBuilder()
                .apply {
                    this.append(promotionBadgeTarget.promotionKey)
                    if (!contentKey.isNullOrBlank()) {
                        this.append(contentKey)
                    }
                }.toString()

            val nowString = Property.INSTANCE.getValue(memorizedKey)
            if (nowString != null) {
                // A stored value that isn't a whole number throws here and is caught below,
                // returning 0, the same result as an absent key.
                return nowString.toLong()
            }
        } catch(exception: NumberFormatException) {
            exception.printStackTrace()
        }
        return 0
    }

    /**
     * Check the Contents has been requested.
     */
    private fun printTimeCoutentsRequested() {
        val currentTime = System.currentTimeMillis() / 1000   // convert milliseconds to seconds.
        LoggerImpl.d(Promotion.TAG, "[BadgeManager::printTimeContentsRequested()] : ")
        LoggerImpl.d(Promotion.TAG, ":: Let's check the time contents has requested. \n:: Now : $currentTime")

        val timeContentsRequestedNews = getTimeContentsRequested(PromotionBadgeTarget.NEWS, null)
        val timeContentsRequestedNotice = getTimeContentsRequested(PromotionBadgeTarget.NOTICE, null)

        // Each unit is computed from the full difference, not as a remainder, so 3700 s prints as
        // 1 h 61 m 3700 s. A target that was never memorized reads 0, so its difference is the
        // whole current epoch time.
        LoggerImpl.d(Promotion.TAG, ":: [timeContentsRequestedNews] was called at $timeContentsRequestedNews and is ${(currentTime - timeContentsRequestedNews)/3600} h ${(currentTime-timeContentsRequestedNews)/60} m ${currentTime - timeContentsRequestedNews} s before.")
        LoggerImpl.d(Promotion.TAG, ":: [timeContentsRequestedNotice] was called at $timeContentsRequestedNotice and is ${(currentTime - timeContentsRequestedNotice)/3600} h ${(currentTime-timeContentsRequestedNotice)/60} m ${currentTime - timeContentsRequestedNotice} s before.")
    }

}
