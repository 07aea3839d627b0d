package com.cydevik.efly.entity

/**
 * Every field has a default, so an empty instance uses 20 for each evaluation type.
 */
data class WhichSDK(
    val word: Int = 20,//单词测评SDK
    val sentence: Int = 20,//单句测评SDK
    val paragraph: Int = 20, //段落测评SDK
    val multiAnswer: Int = 20 //多选题SDK
)
