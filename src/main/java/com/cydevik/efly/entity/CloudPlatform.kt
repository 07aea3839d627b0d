/*
 * Holds a single audio length value, which defaults to zero.
 */
package com.cydevik.efly.entity

data class CloudPlatform(
    val origin_audio_length: Long = 0
)
