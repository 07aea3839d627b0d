/*
 * Holds start and end values as strings, defaulting to "96" and "100".
 */
package com.cydevik.efly.entity

data class Four(
    val start: String = "96",
    val end: String = "100"
)
