/*
 * Holds six mutable strings; as a data class, it compares and copies by value.
 */
package com.galvivo.ui.promotion.model

data class Review(
    var title: String,
    var msg: String,
    var ok: String,
    var no: String,
    var next: String,
    var url: String
)
