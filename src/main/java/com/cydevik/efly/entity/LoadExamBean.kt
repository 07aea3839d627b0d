package com.cydevik.efly.entity

/**
 * 释放/保存试题接口
 */
data class LoadExamBean(
    val errorCb: String = "",
    val id: Int = 0,
    val url: String = "",
    val key: String = "",
    val callback: String = "",
    val pack_url_md5: String = ""
)
