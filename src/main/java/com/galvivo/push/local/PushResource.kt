package com.galvivo.push.local

import java.io.Serializable

/**
 * One registered local push: what it shows and when its alarm fires (elapsedRealtime at
 * registration plus triggerAtTime, in milliseconds; currentTime is the wall clock at registration).
 */
data class PushResource(
    val pushID: String,
    val title: String,
    val msg: String,
    val bigmsg: String,
    val ticker: String,
    val noticeID: String,
    val type: String,
    val icon: String,
    val sound: String,
    val active: String,
    val packageName: String,
    val elapsedRealtime: Long,
    val currentTime: Long,
    val triggerAtTime: Long,
    val broadcastAction: String,
    val buckettype: Int,
    val bucketsize: Int,
    val bigpicture: String,
    val icon_color: String
) : Serializable
