/*
 * Holds one String flag per share target, each defaulting to "T".
 */
package com.cydevik.efly.entity

data class SharePlatform(
    val sinaweibo: String = "T",
    val qzone: String = "T",
    val qq: String = "T",
    val wechat: String = "T",
    val wechatmoments: String = "T"
)
