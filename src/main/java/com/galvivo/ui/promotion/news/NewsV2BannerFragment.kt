/*
 * Shows one menu's banners in a vertical list and routes each tap. A tapped banner is first
 * reported to the activity's shared listener. Links whose URI scheme is interwork or intent then
 * go to the activity's scheme handler, and any other link opens as a view inside NewsV2Activity.
 * Menu and banners arrive only through the secondary constructor; the no-argument constructor
 * leaves them null, and then the list has no rows.
 */
package com.galvivo.ui.promotion.news

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.ui.R
import com.galvivo.ui.Scheme

class NewsV2BannerFragment() : NewsV2Fragment() {
    private var menu: Navigation.Menu? = null
    private var bannerList: ArrayList<BannerList.Banner>? = null

    /**
     * These values are kept only in fields and are never written to the fragment's arguments.
     */
    constructor(menu: Navigation.Menu, bannerList: ArrayList<BannerList.Banner>?) : this() {
        this.menu = menu
        this.bannerList = bannerList
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without an attached activity, the base Fragment view is returned and no list is built.
        val activity = activity ?: return super.onCreateView(inflater, container, savedInstanceState)
        val v=inflater.inflate(R.layout.news_banner_fragment, container, false)
        val banner_listView=v.findViewById<RecyclerView>(R.id.promotion_news_banner_listView)
        banner_listView.layoutManager=LinearLayoutManager(activity)
        val adapter=NewsV2BannerRecyclerViewAdapter(activity,bannerList)
        adapter.setOnItemClickListener(object : NewsV2BannerRecyclerViewAdapter.OnItemClickListener{
            override fun onItemClick(v: View?, position: Int) {
                bannerList?.let {
                    // The position comes from the item holder's click, so it only indexes banner
                    // rows and never the footer.
                    val banner = it[position]
                    NewsV2Activity.buttonClickedListener?.onBanner(banner)

                    // A link without a scheme parses to a null scheme and falls to the else
                    // branch, so it opens as an in-app view.
                    val schemeStr = Uri.parse(banner.link).scheme
                    when (schemeStr) {
                        "interwork", "intent" -> NewsV2Activity.schemeEventFunc.invoke(Scheme(banner.link))
                        else -> (activity as NewsV2Activity).addView(banner.viewType, banner.link)
                    }
                }
            }
        })
        banner_listView.adapter=adapter

        return v
    }

    /**
     * Finishes the whole activity; this runs only while the back callback created in
     * NewsV2Fragment is enabled.
     */
    override fun onBackPressed() {
        activity?.finish()
    }
}
