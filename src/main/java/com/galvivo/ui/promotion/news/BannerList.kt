/*
 * Parses the "banner" array of a JSON object into Banner items during construction, keeping the
 * source JSON so toString can reprint it with four-space indentation. Banner fields use opt
 * getters, so missing keys give defaults instead of exceptions.
 */
package com.galvivo.ui.promotion.news

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

class BannerList(private val jsonObject: JSONObject) {

    var bannerList: ArrayList<Banner> = arrayListOf()

    init {
        // A missing or non-array key gives null, which leaves bannerList empty.
        val array: JSONArray? = jsonObject.optJSONArray("banner")
        array?.let {
            val length = it.length()
            if (length > 0) {
                for (i in 0 until length) {
                    // Throws JSONException if an element is not an object.
                    val jsonObject: JSONObject = it.getJSONObject(i)
                    val banner = Banner(jsonObject)
                    bannerList.add(banner)
                }
            }
        }
    }

    override fun toString(): String {
        return jsonObject.toString(4)
    }

    class Banner(private val jsonObject: JSONObject) {

        var pid: Int = jsonObject.optInt("pid")
        var image: String = jsonObject.optString("image")
        var link: String = jsonObject.optString("link")
        var startUnixTime: Long = jsonObject.optLong("start_unixtimstamp", 0)
        var endUnixTime: Long = jsonObject.optLong("end_unixtimstamp", 0)
        var campaignType: String = jsonObject.optString("type_camp")
        var viewType: String = jsonObject.optString("view_type")

        override fun toString(): String {
            return jsonObject.toString(4)
        }
    }
}
