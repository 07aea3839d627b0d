/*
 * Named area node whose nullable content list nests child areas recursively.
 */
package com.cydevik.efly.entity

data class AreaBean(
    var id: String = "",
    var name: String = "",
    var content: MutableList<AreaBean>? = mutableListOf()
)
