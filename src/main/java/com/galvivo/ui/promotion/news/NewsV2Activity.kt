package com.galvivo.ui.promotion.news

import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.R
import com.galvivo.ui.Scheme
import org.json.JSONObject

/**
 * News screen: one tab per navigation menu; a menu shows its web page (NewsV2WebFragment) or its
 * banner list (NewsV2BannerFragment), and a banner link opens over it (addView). The state is set
 * by the promotion part before the activity starts.
 */
class NewsV2Activity : FragmentActivity() {

    interface ButtonClickedListener {
        fun onBanner(banner: BannerList.Banner)
        fun onClose()
    }

    companion object {
        const val EXTRA_MENU = "news_menu"

        /**
         * Reading this before it is set throws; check isSchemeEventFuncInitialized first.
         */
        lateinit var schemeEventFunc: (Scheme) -> Boolean
        fun isSchemeEventFuncInitialized() = this::schemeEventFunc.isInitialized

        /**
         * This static state outlives the activity and must be set before it starts, as onCreate
         * reads it.
         */
        var buttonClickedListener: ButtonClickedListener? = null
        var navigation: Navigation? = null
        var giftPidList: ArrayList<Int>? = null
        /** Banner lists by menu id. */
        val bannerLists = HashMap<Int, BannerList>()
        /** Banners whose image is downloaded: pid to image url. */
        val downloadBannerList = HashMap<Int, String>()
        /** Post data (_user, _game) each web page is loaded with. */
        var basePostData: JSONObject? = null
    }

    private lateinit var viewContainer: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.news_activity)
        viewContainer = findViewById(R.id.news_view_container)
        findViewById<View>(R.id.news_close_button).setOnClickListener { finish() }
        // Without navigation there are no tabs and nothing is shown.
        val menus = navigation?.menuList ?: arrayListOf()
        val menuLayout = findViewById<LinearLayout>(R.id.news_menu_layout)
        for (menu in menus) {
            menuLayout.addView(TextView(this).apply {
                text = menu.title
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                setPadding(24, 0, 24, 0)
                gravity = android.view.Gravity.CENTER
                setOnClickListener { showMenu(menu) }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        // Skipped on recreation, because the fragment manager restores the shown fragment itself.
        if (savedInstanceState == null) {
            // EXTRA_MENU may name a menu by promotionType or by id; if it is absent or unmatched,
            // the first menu is shown.
            val start = intent.getStringExtra(EXTRA_MENU)
            (menus.firstOrNull { it.promotionType == start || it.id.toString() == start } ?: menus.firstOrNull())?.let { showMenu(it) }
        }
    }

    private fun showMenu(menu: Navigation.Menu) {
        val fragment = if (menu.contents?.area == "banner") {
            NewsV2BannerFragment(menu, bannerLists[menu.id]?.bannerList)
        } else {
            // Each fragment gets its own copy of the post data, so changes there leave
            // basePostData as it was.
            NewsV2WebFragment(menu, basePostData?.let { JSONObject(it.toString()) })
        }
        // Drops banner views opened over the previous menu.
        viewContainer.removeAllViews()
        supportFragmentManager.beginTransaction().replace(R.id.news_fragment_container, fragment).commit()
    }

    /**
     * Opens a banner link over the menus; back goes through its history and then closes it.
     */
    fun addView(viewType: String, link: String) {
        val view = object : NewsV2View(this@NewsV2Activity, link, basePostData?.let { JSONObject(it.toString()) }, true) {
            override fun onCreateView() {
                webView = HiveWebView(this@NewsV2Activity)
                addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            }
        }
        // An unknown view type falls back to FullScreenView.
        view.viewType = NewsV2View.ViewType.values().firstOrNull { it.value == viewType } ?: NewsV2View.ViewType.FullScreenView
        view.setOnButtonClickListener(object : NewsV2View.ButtonClickListener {
            override fun onBack() = viewContainer.removeView(view)
        })
        view.initialize()
        viewContainer.addView(view)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back goes first to the topmost banner view, then to the current fragment, and only then
        // closes.
        val top = if (viewContainer.childCount > 0) viewContainer.getChildAt(viewContainer.childCount - 1) as? NewsV2View else null
        val fragment = supportFragmentManager.findFragmentById(R.id.news_fragment_container) as? NewsV2Fragment
        when {
            top != null -> top.onBackPressed()
            fragment != null -> fragment.onBackPressed()
            else -> finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Reports the close only when the activity really finishes, not on a configuration change.
        if (isFinishing) buttonClickedListener?.onClose()
    }
}
