/*
 * Holds one student's ids, phone, names, times and nested class, school and last-class records.
 */
package com.cydevik.efly.entity

data class UserInfo(
    val class_id: Int = 0,
    val class_info: UserClassInfo? = UserClassInfo(),
    val create_time: Int = 0,
    val id: Int = 0,
    val last_class: UserLastClass? = UserLastClass(),
    val phone: String = "",
    val school: UserSchool? = UserSchool(),
    val school_id: Int = 0,
    val student_name: String = "",
    val teacher_name: String = "",
    val uid: String = "",
    val update_time: Int = 0,
    val usable_card_count: Int = 0
)
