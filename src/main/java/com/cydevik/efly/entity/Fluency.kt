/*
 * Holds three integer fluency scores, pause, overall and speed, each defaulting to zero.
 */
package com.cydevik.efly.entity

data class Fluency(
    val pause: Int = 0,
    val overall: Int = 0,
    val speed: Int = 0
)
