package com.cydevik.efly

import android.os.Looper
import com.cydevik.efly.server.EflyServer
import org.robolectric.Shadows.shadowOf

/** Shared by the tests: the server stand-in on the manifest's port, and waiting for other threads. */
object TestSupport {
    val server: EflyServer by lazy { EflyServer(18080).start() }

    /** Runs the main looper until condition holds (work of other threads is delivered there); fails after 10 s. */
    fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
