/*
 * Holds an id, a status string and two JSON objects, all defaulting to empty.
 */
package com.cydevik.efly.entity

import org.json.JSONObject

data class AnswerContent(
    var id: String = "",
    var data: JSONObject = JSONObject(),
    var oriDic: JSONObject = JSONObject(),
    var status: String = ""
)
