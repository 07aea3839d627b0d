/*
 * Wraps an is_update integer, default 0, with the details in an UpdateContent.
 */
package com.cydevik.efly.entity

data class UpdateBean(
    val is_update: Int = 0,
    val data: UpdateContent = UpdateContent()
)
