/*
 * Pairs a picture URL with a title, both defaulting to empty strings.
 */
package com.cydevik.efly.entity

data class FlushBean(
    val picUrl: String = "",
    val title: String = "",
)
