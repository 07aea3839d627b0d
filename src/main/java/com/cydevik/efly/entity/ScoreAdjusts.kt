/*
 * Holds three Float factors, one per named level, each defaulting to 1.6.
 */
package com.cydevik.efly.entity

data class ScoreAdjusts(
    val primary: Float = 1.6f,
    val middle: Float = 1.6f,
    val high: Float = 1.6f
)
