/*
 * Holds one student for Gson: real_name, class_name and stu_no fill realName, className and
 * account; only selected is mutable.
 */
package com.cydevik.efly.entity

import com.google.gson.annotations.SerializedName

data class StudentBean(
    val uid: String = "",
    @SerializedName("real_name")
    val realName: String = "",
    @SerializedName("class_name")
    val className: String = "",
    @SerializedName("stu_no")
    val account: String = "",

    var selected: Boolean = false
)
