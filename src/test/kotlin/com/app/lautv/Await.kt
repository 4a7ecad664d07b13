package com.app.lautv

import org.robolectric.shadows.ShadowLooper

/** Robolectric tests: runs the main looper's posted work until [done] holds, for up to [ms]. */
fun awaitMain(ms: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!done()) {
        check(System.currentTimeMillis() < end) { "condition not met within $ms ms" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}
