/*
 * Binds banners to RecyclerView rows plus one trailing footer row, and shows only banners whose
 * pid is already a key in NewsV2Activity.downloadBannerList. Rows for other banners are collapsed
 * to zero height, and their positions are queued in notDownloadIndex. The footer is visible while
 * that queue is non-empty, and its refresh button preloads the queued images, records each success
 * and rebinds that row. Each row's height follows its bitmap's aspect ratio scaled to the parent
 * width captured in onCreateViewHolder. Item taps reach a single listener after a short dimming.
 */
package com.galvivo.ui.promotion.news

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.prilerex.hivecore.Logger
import com.galvivo.ui.R
import com.galvivo.ui.Util

internal class NewsV2BannerRecyclerViewAdapter(private val activity: Activity, private val mItemList: ArrayList<BannerList.Banner>?): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Filled during item binding and drained by the footer's refresh button. A position that is
     * bound again while still missing is appended again, so duplicates are possible.
     */
    private var notDownloadIndex=ArrayList<Int>()
    private val TYPE_FOOTER = 1
    private var TYPE_ITEM = 0
    private var itemClickListener: OnItemClickListener? = null
    /**
     * Holds parent.width from the latest onCreateViewHolder call; it is 0 until the RecyclerView
     * has been laid out, and that makes computed row heights 0.
     */
    var parentWidth:Int=0

    interface OnItemClickListener {
        fun onItemClick(v: View?, position: Int)
    }
    fun setOnItemClickListener(itemClickListener: OnItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val layout: ConstraintLayout = itemView.findViewById(R.id.bannerItem_layout)
        internal val itemImageView : AppCompatImageView =itemView.findViewById(R.id.promotion_news_banner_item_imageView)
        internal val giftImageView : AppCompatImageView = itemView.findViewById(R.id.promotion_news_banner_item_gift_imageView)
        init {
            // The image is dimmed for 100 ms as press feedback, then the listener gets the
            // position captured when the tap happened.
            itemView.setOnClickListener { v ->
                val pos = adapterPosition
                // NO_POSITION means the holder is not currently bound to an adapter position, so
                // the tap is ignored.
                if (pos != RecyclerView.NO_POSITION) {
                    itemImageView.setColorFilter(Color.argb(102, 0, 0, 0), PorterDuff.Mode.DARKEN)
                    Handler(Looper.getMainLooper()).postDelayed({
                        itemImageView.clearColorFilter()
                        if (itemClickListener != null) {
                            itemClickListener?.onItemClick(v, pos)
                        }
                    }, 100)
                }
            }
        }
    }

    inner class FooterHolder(footer: View) :
        RecyclerView.ViewHolder(footer) {
        internal val layout: ConstraintLayout = footer.findViewById(R.id.footerItem_layout)
        internal val refreshButton: AppCompatImageView=footer.findViewById(R.id.refreshButton)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        parentWidth= parent.width

        val holder: RecyclerView.ViewHolder =
        if (viewType == TYPE_ITEM) {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.promotion_news_banner_item, parent, false)
            ItemHolder(v)
        } else {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.promotion_news_banner_footer_item, parent, false)
            FooterHolder(v)
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is ItemHolder){
            val screenSize = Util.getScreenSize(activity)
            val layoutParams = holder.layout.layoutParams as ViewGroup.MarginLayoutParams
            // Only the first row gets a top margin, taken as a fraction of screen height: a 2000
            // px tall screen with a fraction of 0.02 gives 40 px.
            if(position==0) {
                val viewPercent: Float = Util.getFloat(activity, "promotion_news_banner_item_marginTop_percent")
                layoutParams.setMargins(0,(screenSize.y * viewPercent).toInt(),0,0)
            }else{
                // Holders are recycled, so the margin has to be reset on every row except the
                // first.
                layoutParams.setMargins(0,0,0,0)
            }

            mItemList?.let { bannerList ->
                if(!NewsV2Activity.downloadBannerList.containsKey(bannerList[position].pid)) {
                    notDownloadIndex.add(position)
                    layoutParams.height =0
                }else{
                    holder.layout.visibility = View.VISIBLE
                    if(bannerList[position].image.isNotBlank()) {
                        val requestBuilder =
                            Glide
                                .with(activity)
                                .asBitmap()
                                .load(bannerList[position].image)
                                .override(Target.SIZE_ORIGINAL)

                        val requestListener = object : RequestListener<Bitmap> {
                            override fun onResourceReady(
                                resource: Bitmap?,
                                model: Any?,
                                target: Target<Bitmap>?,
                                dataSource: DataSource?,
                                isFirstResource: Boolean
                            ): Boolean {
                                Logger.d("[NewsV2BannerRecyclerViewAdapter] onResourceReady() height: ${resource?.height}, width: ${resource?.width}")
                                // For example, a 1080x540 bitmap gives a ratio of 0.5, and in a
                                // 720 px wide list the row becomes 360 px tall.
                                val imageRatio = (resource?.height ?: 0).toFloat() / (resource?.width ?: 0).toFloat()
                                layoutParams.height = (imageRatio * parentWidth).toInt()
                                // Returning false lets Glide go on to set the bitmap into
                                // itemImageView.
                                return false
                            }

                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Bitmap>?,
                                isFirstResource: Boolean
                            ): Boolean {
                                // Returning false leaves failure handling to Glide; the row keeps
                                // whatever height its layout params already had.
                                return false
                            }

                        }

                        requestBuilder.listener(requestListener).into(holder.itemImageView)
                    }
                    // The gift icon is shown only when the pid is in giftPidList and navigation
                    // has a non-blank icon URL.
                    NewsV2Activity.giftPidList?.let { pidList ->
                        if(pidList.contains(bannerList[position].pid)) {
                            NewsV2Activity.navigation?.let {
                                if(it.giftBoxIconUrl.isNotBlank()) {
                                    holder.giftImageView.visibility = View.VISIBLE
                                    Glide.with(activity).load(it.giftBoxIconUrl).into(holder.giftImageView)
                                }
                            }
                        }else {
                            holder.giftImageView.visibility = View.INVISIBLE
                        }
                    }
                }
            }

        }else if(holder is FooterHolder){
            val screenSize = Util.getScreenSize(activity)
            val layoutParams = holder.layout.layoutParams as ViewGroup.MarginLayoutParams
            val viewPercent: Float = Util.getFloat(activity, "promotion_news_banner_footer_item_height_percent")
            // The footer height is a fraction of screen height, e.g. 0.1 on a 2000 px screen gives
            // 200 px. Its bottom margin uses the same fraction as the first row's top margin.
            layoutParams.height = (screenSize.y * viewPercent).toInt()

            val viewPercent2: Float = Util.getFloat(activity, "promotion_news_banner_item_marginTop_percent")
            layoutParams.setMargins(0,0,0,(screenSize.y * viewPercent2).toInt())

            NewsV2Activity.bannerLists.forEach { item->
                item.value.bannerList.size
            }
            // The queue is read at the footer's own bind time, so it reflects only the item rows
            // bound before it. INVISIBLE keeps the footer's space even when nothing is pending.
            holder.layout.visibility =if(notDownloadIndex.isNotEmpty()) View.VISIBLE else View.INVISIBLE
            holder.refreshButton.setOnClickListener {
                holder.refreshButton.setColorFilter(
                    Color.argb(102, 0, 0, 0),
                    PorterDuff.Mode.DARKEN
                )

                // This is the same 100 ms dim-then-act feedback that item taps use.
                Handler(Looper.getMainLooper()).postDelayed({
                    holder.refreshButton.clearColorFilter()
                    // Each pending banner is preloaded to disk only; on success its pid enters
                    // downloadBannerList and its row is rebound to show it, while failed ones stay
                    // collapsed and are queued again on the next bind.
                    for(i in notDownloadIndex) {
                        mItemList?.let {
                            // skipMemoryCache with DiskCacheStrategy.DATA stores only the fetched
                            // source bytes on disk, so the later bitmap request for the row can be
                            // served from the disk cache.
                            Glide.with(activity).load(it[i].image).skipMemoryCache(true).diskCacheStrategy(
                                DiskCacheStrategy.DATA).listener(object : RequestListener<Drawable>{
                                override fun onLoadFailed(
                                    e: GlideException?,
                                    model: Any?,
                                    target: Target<Drawable>?,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    Logger.w("[NewsV2BannerRecyclerViewAdapter] load(${it[i].image}) onLoadFailed()\nGlideException: $e")
                                    return false
                                }

                                override fun onResourceReady(
                                    resource: Drawable?,
                                    model: Any?,
                                    target: Target<Drawable>?,
                                    dataSource: DataSource?,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    Logger.d("[NewsV2BannerRecyclerViewAdapter] load(${it[i].image}) onResourceReady()\n")
                                    // Recording the pid is what makes onBindViewHolder show this
                                    // row, and notifyItemChanged(i) triggers that rebind.
                                    NewsV2Activity.downloadBannerList.put(it[i].pid,it[i].image)
                                    notifyItemChanged(i)
                                    return false
                                }
                            }).preload()
                        }
                    }
                    // This runs right after the requests start and before any of them finish. The
                    // full rebind queues every still-missing position again and hides the footer
                    // if none remain.
                    notDownloadIndex.clear()
                    notifyDataSetChanged()
                }, 100)
            }
        }
    }

    override fun getItemCount(): Int {
        // A null list gives no rows, not even the footer, while an empty list gives only the
        // footer.
        return if (mItemList == null) {
            0
        } else {
            mItemList.size + 1
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (mItemList == null) {
            TYPE_ITEM
        } else {
            // A position equal to the list size is the extra row that getItemCount adds for the
            // footer.
            if (position == mItemList.size) {
                TYPE_FOOTER
            } else {
                TYPE_ITEM
            }
        }
    }
}
