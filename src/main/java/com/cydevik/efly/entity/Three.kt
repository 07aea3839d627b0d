/*
 * Pairs start and end strings, defaulting to "80" and "95" when absent.
 */
package com.cydevik.efly.entity

data class Three(
    val start: String = "80",
    val end: String = "95"
)
