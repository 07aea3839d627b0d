package com.cydevik.efly.entity

/**
 *  传入参数
 */
data class MainParams(
    val app: SSApp = SSApp(),
    val audio: SSAudio = SSAudio(),
    val request: SSRequest = SSRequest()
)
