package com.cydevik.efly.entity

/**
 * All parameters have defaults, so Kotlin also generates a no-argument constructor for this class.
 */
data class UserSchool(
        val id: Int = 0,//学校id
        val name: String = "",//学校名称
        val province_id: Int = 0,//省份ID
        val city_id: Int = 0,//城市ID
        val borough_id: Int = 0,//行政区ID
        val study_section: Int = 0,//学部程度
        val is_del: Int = 0,//是否删除学校
        val area: String = ""//区域
)
