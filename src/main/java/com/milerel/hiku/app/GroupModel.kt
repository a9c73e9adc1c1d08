/*
 * Group record holding localized name and model text; id defaults to name.
 */
package com.milerel.hiku.app

data class GroupModel(
    val name: String,
    val nameEn: String,
    val model: String,
    val modelEn: String,
    val qty: Int,
    val id: String = name
)
