/*
 * Pairs an SSParam with a command string, both defaulting to new or empty values.
 */
package com.cydevik.efly.entity

data class Connect(val param: SSParam = SSParam(), val cmd: String = "")
