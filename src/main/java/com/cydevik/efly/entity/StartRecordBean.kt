/*
 * Bundles recording options in data with callback names, defaulting to "startRecordCb" and
 * "errorCb", plus local-judging settings.
 */
package com.cydevik.efly.entity

data class StartRecordBean(
    val data: StartRecordContent = StartRecordContent(),
    val startRecordCb: String = "startRecordCb",
    var errorCb: String = "errorCb",
    var recordLength: Long = 0,//最短录音长度
    var isJudgeFromLocal: Boolean = false,
    var judgeCallback: String = ""
)
