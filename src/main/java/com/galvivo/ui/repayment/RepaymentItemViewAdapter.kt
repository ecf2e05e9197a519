/*
 * Shows the entries of a RepaymentSource in a RecyclerView, one row per entry of its sortedList.
 * Each bind reads the source's selectedMarketId and sortedList at that moment. Entries from the
 * selected market show their title, refund time and a button styled by repayment state. Entries
 * from other markets collapse to a disabled button naming that market and its remaining count. A
 * tap on an enabled button passes the row's bound item to the optional listener.
 */
package com.galvivo.ui.repayment

import android.app.Activity
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.galvivo.ui.R
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.repayment.model.RepaymentItem
import com.galvivo.ui.repayment.model.RepaymentListener
import com.galvivo.ui.repayment.model.RepaymentState
import com.galvivo.ui.repayment.source.RepaymentSource

/**
 * Colours and drawables come from the activity's theme attributes, so rows follow whatever theme
 * that activity uses.
 */
class RepaymentItemViewAdapter(
    private val activity: Activity,
    private val dataSource: RepaymentSource,
    val listener: RepaymentListener?
) :
    RecyclerView.Adapter<RepaymentItemViewAdapter.RepaymentItemViewHolder>() {

    /**
     * Views are looked up once per holder; the tap handler is set up here and reused when the
     * holder is bound to other entries.
     */
    inner class RepaymentItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Stays null until the first bind, so a tap before then does nothing; it is reassigned at
         * the end of each bind.
         */
        var item: RepaymentItem? = null
        val title: TextView = itemView.findViewById(R.id.hive_repayment_rectangle_2_item_title)
        val refundTime: TextView =
            itemView.findViewById(R.id.hive_repayment_rectangle_2_item_refund_time)
        val button: TextView = itemView.findViewById<TextView>(R.id.hive_repayment_rectangle_2_item_button).apply {
            setTouchEffect {
                // Reads item when the tap happens rather than when the holder is built, so the
                // listener gets the entry bound at that moment; a null listener makes the tap do
                // nothing.
                item?.let { listener?.onRepayment(it) }
            }
        }
    }

    /**
     * The row is inflated with attachToRoot false, so the RecyclerView itself attaches it to the
     * parent.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RepaymentItemViewHolder =
        RepaymentItemViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.hive_repayment_rectangle_2_item,
                parent,
                false
            )
        )


    /**
     * Every branch resets visibility, enabled state, background, text colour and text, because
     * recycled holders still carry the previous row's styling.
     */
    override fun onBindViewHolder(holder: RepaymentItemViewHolder, position: Int) {
        val marketId = dataSource.selectedMarketId
        val item = dataSource.sortedList[position]
        // Only rows of the selected market show their details; rows of other markets use the
        // collapsed disabled form below.
        if (item.marketId == marketId) {
            val title = item.title
            val refundTime = item.refundTime
            holder.title.visibility = View.VISIBLE
            holder.title.text = title
            holder.refundTime.visibility = View.VISIBLE
            holder.refundTime.text = refundTime

            // A state other than these three leaves the button as the last binding of this holder
            // set it, while the title and refund time still update.
            when (item.state) {
                RepaymentState.Require -> {
                    // 상환 가능한 경우 버튼의 Enable 값을 true 로 하고 상환 가능인
                    // 스타일로 변경한다
                    holder.button.isEnabled = true
                    // resolveAttribute with resolveRefs true follows the theme attribute to a
                    // resource id, which getDrawable then loads.
                    holder.button.background = activity.run {
                        val outValue = TypedValue()
                        this.theme.resolveAttribute(R.attr.hiveDefaultPopupMainButton, outValue, true)
                        ContextCompat.getDrawable(activity, outValue.resourceId)
                    }
                    holder.button.setTextColor(activity.run {
                        val outValue = TypedValue()
                        this.theme.resolveAttribute(R.attr.commonWhite, outValue, true)
                        ContextCompat.getColor(activity, outValue.resourceId)
                    })
                    // The price goes on the first line and the repayment label on the second,
                    // inside one button.
                    val buttonText = "${item.displayPrice}" +
                            "\n${activity.getString(R.string.hive_repayment_repayment)}"
                    holder.button.text = buttonText
                }
                RepaymentState.Complete -> {
                    // 완료(이미 상환한 상태) 인 경우 버튼의 Enable 값을 false 로 하고 완료
                    // 스타일로 변경한다
                    holder.button.isEnabled = false
                    holder.button.background = activity.run {
                        val outValue = TypedValue()
                        this.theme.resolveAttribute(
                            R.attr.hiveDefaultPopupSubDisableButton,
                            outValue,
                            true
                        )
                        ContextCompat.getDrawable(activity, outValue.resourceId)
                    }
                    holder.button.setTextColor(activity.run {
                        val outValue = TypedValue()
                        this.theme.resolveAttribute(R.attr.fontPopupSub, outValue, true)
                        ContextCompat.getColor(activity, outValue.resourceId)
                    })
                    holder.button.text =
                        activity.getString(R.string.hive_repayment_repayment_complete)
                }
                RepaymentState.Impossible -> {
                    // 상환 불가능한 경우 버튼의 Enable 값을 false 로 하고 상환 불가능
                    // 스타일로 변경한다
                    holder.button.isEnabled = false
                    holder.button.background = activity.run {
                        val outValue = TypedValue()
                        this.theme.resolveAttribute(
                            R.attr.hiveDefaultPopupSubDisableButton,
                            outValue,
                            true
                        )
                        ContextCompat.getDrawable(activity, outValue.resourceId)
                    }
                    holder.button.setTextColor(activity.run {
                        val outValue = TypedValue()
                        this.theme.resolveAttribute(
                            R.attr.com_galvivo_repayment_item_non_payable_product_font,
                            outValue,
                            true
                        )
                        ContextCompat.getColor(activity, outValue.resourceId)
                    })
                    holder.button.text =
                        activity.getString(R.string.hive_repayment_non_payable_product)
                }
                else -> { }
            }
        } else {
            // 현재 선택하지 않은 market의 target refund item 을 disable 상태로 표시한다
            holder.title.visibility = View.GONE
            holder.refundTime.visibility = View.GONE
            holder.button.isEnabled = false
            holder.button.background = activity.run {
                val outValue = TypedValue()
                this.theme.resolveAttribute(R.attr.hiveDefaultPopupSubDisableButton, outValue, true)
                ContextCompat.getDrawable(activity, outValue.resourceId)
            }
            holder.button.setTextColor(activity.run {
                val outValue = TypedValue()
                this.theme.resolveAttribute(R.attr.fontPopupMain, outValue, true)
                ContextCompat.getColor(activity, outValue.resourceId)
            })
            // For example, a market named M with getRemainCount returning 3 produces "M (3 "
            // followed by the cases string and a closing parenthesis.
            val text = "${item.marketName} (" +
                    "${dataSource.getRemainCount(item.marketId)} " +
                    "${activity.getString(R.string.hive_repayment_cases)})"
            holder.button.text = text
        }
        // Set after styling so the tap handler reports this entry and not one left from an earlier
        // binding of the recycled holder.
        holder.item = item
    }

    /**
     * The count comes from the same list that onBindViewHolder indexes, so positions always fall
     * within that list's range as long as it stays the same between the count and the bind.
     */
    override fun getItemCount(): Int =
        dataSource.sortedList.size
}
