package com.cydevik.efly.entity

/**
 * 分包资源
 */
data class ResourceBean(
    val desc: String = "",
    val is_update: Int = 0,
    val url: String = "",
    val version: String = ""
)
