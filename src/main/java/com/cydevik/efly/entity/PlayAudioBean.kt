/*
 * Holds the options for one audio playback request; every field has a default, so it can be built
 * with no arguments.
 */
package com.cydevik.efly.entity

data class PlayAudioBean(
    val run: String = "",
    val src: String = "",
    val callBack: String = "",
    val newPlayer: Boolean = true, // 是否创建新的播放器
    val pauseOthers: Boolean = true, // 是否暂停其他音乐
    val seekTime: Long = -1,
    val needDetails: Boolean = false, // 返回回调详情
    val loop: Boolean = false, // 是否一直循环
    val playLocalFile: Boolean = false, // 是否播放本地文件
)
