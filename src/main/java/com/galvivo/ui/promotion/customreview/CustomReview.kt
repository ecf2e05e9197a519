package com.galvivo.ui.promotion.customreview

/**
 * 데이터 리뷰 구조체
 */
data class CustomReview(
    val title: String,
    val msg: String,
    val portImage: String,
    val landImage: String,
    val imageAlignmentRight: Boolean,
    val customButtonMsg: String,
    val customButtonUrl: String,
    val reviewButtonMsg: String,
    val reviewButtonUrl: String
)
