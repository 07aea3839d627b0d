/*
 * Holds a user's ids, client, product, token and integer type, all defaulting empty.
 */
package com.cydevik.efly.entity

data class UserBean(
    val uid: String = "",
    val client: String = "",
    val product: String = "",
    val token: String = "",
    val utype: Int = 0
)
