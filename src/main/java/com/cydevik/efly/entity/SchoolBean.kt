/*
 * Carries one school's record as an immutable data class, with equals, hashCode, copy and toString
 * generated from its fields.
 */
package com.cydevik.efly.entity

/**
 * Every field, ids and timestamps included, is a String defaulting to empty, so SchoolBean() needs
 * no arguments.
 */
data class SchoolBean(
    val id: String = "",
    val name: String = "",
    val period: String = "",
    val edu_system: String = "",
    val province_id: String = "",
    val city_id: String = "",
    val borough_id: String = "",
    val limit_tea: String = "",
    val limit_stu: String = "",
    val status: String = "",
    val subject: String = "",
    val second_domain: String = "",
    val create_time: String = "",
    val update_time: String = "",
    val period_name: String = ""
)
