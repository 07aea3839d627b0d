/*
 * Groups four nested values, each defaulting to a new instance of its type.
 */
package com.cydevik.efly.entity

data class Smart(
    val one: One = One(),
    val two: Two = Two(),
    val three: Three = Three(),
    val four: Four = Four()
)
