package com.cydevik.efly

/** The layouts' view ids, as the screens look them up. */
typealias ViewIds = R.id
