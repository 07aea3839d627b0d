package com.cydevik.efly.entity

//学段标签

data class HiddenTabs(
    val school_primary: List<String> = listOf(),
    val school_middle: List<String> = listOf(),
    val school_high: List<String> = listOf(),
)
