/*
 * Groups an exam's id, question id and editable item list, all defaulting to empty.
 */
package com.cydevik.efly.entity

data class ExamData(
    val id: String = "",
    val ques_id: String = "",
    val items: MutableList<ItemsContentData> = mutableListOf()
)
