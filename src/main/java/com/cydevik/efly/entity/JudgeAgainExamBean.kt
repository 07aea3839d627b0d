/*
 * Bundles a mutable list of exam data with commit data, a type and a callback string.
 */
package com.cydevik.efly.entity

data class JudgeAgainExamBean(
    val data: MutableList<ExamData> = mutableListOf(),
    val commit: CommitData = CommitData(),
    val type: String = "",
    val callback: String = ""
)
