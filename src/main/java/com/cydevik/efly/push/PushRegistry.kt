package com.cydevik.efly.push

import java.util.concurrent.ConcurrentHashMap

/**
 * Screens that want push messages register a listener under a key; a message that arrives, or
 * whose notification is tapped, is handed to every listener registered then.
 */
object PushRegistry {

    interface PushListener {
        fun onPushReceived(message: String)
        fun onPushClicked(message: String)
    }

    private val listeners = ConcurrentHashMap<String, PushListener>()

    /** A second register under the same key replaces the first. */
    @JvmStatic
    fun register(key: String, listener: PushListener) {
        listeners[key] = listener
    }

    @JvmStatic
    fun unregister(key: String) {
        listeners.remove(key)
    }

    /** A push message arrived (clicked: its notification was tapped). */
    @JvmStatic
    fun dispatch(message: String, clicked: Boolean) {
        for (listener in listeners.values) {
            if (clicked) listener.onPushClicked(message) else listener.onPushReceived(message)
        }
    }
}
