package com.cydevik.efly.entity

/**
 * 题目数据
 */
data class QuesData(
    val items : MutableList<ItemsContentData> = mutableListOf()
)
