/*
 * Describes one exam item; every field has a default except answer, which every caller must pass.
 */
package com.cydevik.efly.entity

data class ItemsContentData(
    val type: String = "",
    val id: Int = 0,
    val node_id: Int = 0,
    var _status: String = "",
    var _src: String = "",
    var _startConf: StartConf = StartConf(),
    var answer: AnswerContent,
    var score: Int = 0,
)
