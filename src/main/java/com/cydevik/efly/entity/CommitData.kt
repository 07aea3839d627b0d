/*
 * Pairs a URL with string parameters, both defaulting to empty.
 */
package com.cydevik.efly.entity

import java.util.HashMap

data class CommitData(val url: String = "", val params: HashMap<String, String> = hashMapOf())
