/*
 * Mirrors UserClassInfo's fields and defaults exactly, but as a separate type.
 */
package com.cydevik.efly.entity

data class UserLastClass(
    val name: String = "",
    val class_no: Int = 0,
    val head_teacher_name: String = "",
    val grade_name: String = "",
    val grade: Int = 0
)
