/*
 * Holds package MD5, URL, version, description and an is_force integer, defaulting to empty or 0.
 */
package com.cydevik.efly.entity

data class UpdateContent(
    val package_md5: String = "",
    val package_url: String = "",
    val version: String = "",
    val desc: String = "",
    val is_force: Int = 0
)
