/*
 * Holds a class's name, number, head teacher and grade, with defaults.
 */
package com.cydevik.efly.entity

data class UserClassInfo(
    val name: String = "",
    val class_no: Int = 0,
    val head_teacher_name: String = "",
    val grade_name: String = "",
    val grade: Int = 0
)
