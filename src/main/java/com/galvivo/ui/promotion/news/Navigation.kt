/*
 * Builds a navigation model from a JSON object: top-level gift-box and badge settings plus a menu
 * list, where each Menu may carry an Icon and a Contents. All parsing runs in property
 * initializers and init blocks, so the JSON is read once at construction. Later changes to the var
 * fields do not alter the stored JSON that each toString prints.
 */
package com.galvivo.ui.promotion.news

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Navigation @Throws(JSONException::class) constructor(private val jsonObject: JSONObject) {
    var giftBoxIconUrl: String = jsonObject.optString("gift_box_icon_url")
    var badgeExpireSecond: Int = jsonObject.optInt("badge_expire_second")
    var menuList: ArrayList<Menu> = arrayListOf()

    init {
        val array: JSONArray? = jsonObject.optJSONArray("menu_list")
        array?.let {
            val length = it.length()
            // A present but empty array skips the loop, the same as a missing one.
            if (length > 0) {
                for (i in 0 until length) {
                    val menuJsonObject: JSONObject = it.getJSONObject(i)
                    val menu = Menu(menuJsonObject)
                    menuList.add(menu)
                }
            }
        }
    }

    override fun toString(): String {
        return jsonObject.toString(4)
    }

    class Menu(private val jsonObject: JSONObject) {
        var id: Int = jsonObject.optInt("id")
        var title: String = jsonObject.optString("title")
        /**
         * Stays null unless the "icon" key holds a JSON object, so callers must null-check it;
         * contents follows the same rule.
         */
        var icon: Icon? = null
        var contents: Contents? = null

        var promotionType: String = jsonObject.optString("promotion_type")
        var order: Int = jsonObject.optInt("order") //순서
        var bannerType: String = jsonObject.optString("banner_type")
        /**
         * optInt yields 0 when the key is absent or not numeric.
         */
        var lastBannerUpdated: Int = jsonObject.optInt("last_banner_updated")

        init {
            val iconJsonObject: JSONObject? = jsonObject.optJSONObject("icon")
            iconJsonObject?.let { icon = Icon(it) }
            val contentsJsonObject: JSONObject? = jsonObject.optJSONObject("contents")
            contentsJsonObject?.let { contents = Contents(it) }
        }

        override fun toString(): String {
            return jsonObject.toString(4)
        }

        class Contents(private val jsonObject: JSONObject) {
            var area: String = jsonObject.optString("area")
            var link: String = jsonObject.optString("link")
            var accept: String = jsonObject.optString("accept")

            override fun toString(): String {
                return jsonObject.toString(4)
            }
        }

        class Icon(private val jsonObject: JSONObject) {

            var onLightDark: String =
                jsonObject.optString("on_light_dark")
            var offLight: String = jsonObject.optString("off_light")
            var offDark: String = jsonObject.optString("off_dark")

            override fun toString(): String {
                return jsonObject.toString(4)
            }
        }
    }
}
