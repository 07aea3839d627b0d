/*
 * Pairs a student's UserInfo with a tag list; both are reassignable.
 */
package com.cydevik.efly.entity

data class UserDetailInfo(
    var student_info: UserInfo = UserInfo(),
    var tags: MutableList<String> = mutableListOf()
)
