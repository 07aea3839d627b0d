package com.cydevik.efly.entity

/**
 * 判题接口
 */
data class JudgeAgainQuesBean(
    val data : QuesData = QuesData(),
    val commit : CommitData = CommitData(),
    val type : String = "",
    val callback: String = ""
)
