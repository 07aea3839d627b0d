package com.cydevik.efly.entity

/**
 * Whether analytics events are tracked: ZhuGeUtil.setIsTrack sets it from the login state.
 */
object ZhuGeEvent {
    @JvmField
    var isTrack = false
}
