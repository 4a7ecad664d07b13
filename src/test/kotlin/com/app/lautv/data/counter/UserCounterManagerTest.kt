/*
 * Checks UserCounterManager's heartbeat against a local server whose client records every request.
 * Two other ids ping first, so the active-user count can reach three only after this device's own
 * ping. Stopping the heartbeat must then send a single offline call that carries the same id.
 */
package com.app.lautv.data.counter

import androidx.test.core.app.ApplicationProvider
import com.app.lautv.awaitMain
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class UserCounterManagerTest {
    // Its client sends https://heartbeat.example/... to the stand-in.
    private val server = StandInServer().start()
    private val counter = UserCounterManager(ApplicationProvider.getApplicationContext(), server.client())

    @After fun stop() = server.shutdown()

    /**
     * Keeps recorded URLs whose encoded path equals the argument exactly, not as a prefix match,
     * in the order they were received.
     */
    private fun paths(prefix: String) = server.requests.map { it.requestUrl!! }.filter { it.encodedPath == prefix }

    @Test
    fun heartbeatReportsActiveUsersAndSignsOff() {
        listOf("other-tv", "other-phone").forEach {
            server.client().newCall(Request.Builder().url(server.url("/ping?id=$it")).build()).execute().close()
        }
        counter.startHeartbeat()
        counter.startHeartbeat() // already running: no second loop
        // A count of 3 can appear only after this device has pinged, so this wait also proves the
        // heartbeat loop has run.
        awaitMain { counter.activeUsers.value == 3 }
        val id = paths("/ping").last().queryParameter("id")!!
        assertTrue(id.startsWith("tvstream_"))
        assertEquals("TVstreamIndonesia/Mobile-TV", server.requests.last().getHeader("User-Agent"))

        counter.stopHeartbeat()
        // The offline call is not finished when stopHeartbeat returns, so the test waits until it
        // has been recorded before reading its id.
        awaitMain { paths("/offline").isNotEmpty() }
        assertEquals(id, paths("/offline").single().queryParameter("id"))
        assertEquals(3, paths("/ping").size) // two others + one from this device
    }
}
