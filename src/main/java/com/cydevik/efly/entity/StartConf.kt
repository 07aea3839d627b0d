/*
 * Bundles text lines, a score defaulting to 10, and a score type defaulting to empty.
 */
package com.cydevik.efly.entity

data class StartConf(val text: List<String> = ArrayList<String>(), val score: Int = 10, val scoreType: String = "")
