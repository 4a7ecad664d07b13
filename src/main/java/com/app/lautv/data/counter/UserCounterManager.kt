/*
 * Sends a per-device heartbeat to a remote counter service and exposes the latest active-user
 * count as a StateFlow. startHeartbeat launches one loop on an IO scope that pings, then waits a
 * minute, and each successful reply with a body updates the count. stopHeartbeat cancels that loop
 * and launches a separate offline request. Both requests carry the same persisted device ID and go
 * through a short-timeout copy of the injected client.
 */
package com.app.lautv.data.counter

import android.content.Context
import android.util.Log
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Tracks the number of active users through a remote counter service.
 *
 * - Every minute, this app pings /ping?id=<deviceId>
 * - The response carries the current count of active users
 * - Stopping the heartbeat sends /offline?id=<deviceId>
 */
class UserCounterManager(
    private val context: Context,
    private val httpClient: OkHttpClient
) {
    companion object {
        private const val TAG = "UserCounterManager"
        private const val BASE_URL = "https://heartbeat.example"
        private const val PING_INTERVAL_MS = 60_000L // 1 minute
        private const val PREFS_NAME = "tvstream_prefs"
        private const val KEY_DEVICE_UUID = "device_uuid"
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later heartbeat loops and
     * offline calls can still be launched.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var heartbeatJob: Job? = null

    /**
     * Starts at 1, and sendPing never stores less than 1, so observers always see a count of at
     * least one.
     */
    private val _activeUsers = MutableStateFlow(1)
    val activeUsers: StateFlow<Int> = _activeUsers.asStateFlow()

    /** Unique device ID — persisted so we don't create a new count on restart */
    private val deviceId: String by lazy {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val stored = prefs.getString(KEY_DEVICE_UUID, null)
        // Only a non-blank stored value with the expected prefix is reused; anything else is
        // replaced by a fresh ID and written back, so the ID stays stable across restarts.
        if (!stored.isNullOrBlank() && stored.startsWith("tvstream_")) {
            stored
        } else {
            val newId = "tvstream_${UUID.randomUUID()}"
            prefs.edit().putString(KEY_DEVICE_UUID, newId).apply()
            newId
        }
    }

    // ─── Short-timeout client for heartbeat (don't block on slow network) ───
    private val pingClient = httpClient.newBuilder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /** Start sending heartbeats every minute */
    fun startHeartbeat() {
        // Repeated calls while the loop runs are ignored; once the job is cancelled or cleared, a
        // new loop can start.
        if (heartbeatJob?.isActive == true) return

        heartbeatJob = scope.launch {
            // The first ping goes out immediately, and cancellation takes effect at the delay or
            // at this check.
            while (isActive) {
                sendPing()
                delay(PING_INTERVAL_MS)
            }
        }
    }

    /** Stop sending heartbeats and signal that this device went offline */
    fun stopHeartbeat() {
        heartbeatJob?.cancel()
        // Clearing the reference lets a later startHeartbeat launch a fresh loop.
        heartbeatJob = null
        // Fire-and-forget offline signal
        sendOffline()
    }

    /** Send offline signal on fire-and-forget basis (no suspension needed) */
    private fun sendOffline() {
        scope.launch {
            try {
                val url = "$BASE_URL/offline?id=$deviceId"
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", "TVstreamIndonesia/Mobile-TV")
                    .get()
                    .build()
                // Only the request matters here, so the response is closed without reading its
                // body.
                pingClient.newCall(request).execute().close()
            } catch (e: Exception) {
                Log.d(TAG, "Offline call failed: ${e.message}")
            }
        }
    }

    /** Send one ping and update the active users count */
    private suspend fun sendPing() = withContext(Dispatchers.IO) {
        try {
            val url = "$BASE_URL/ping?id=$deviceId"
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "TVstreamIndonesia/Mobile-TV")
                .get()
                .build()

            // The use block closes the response. For example, a body of {"active_users":0} yields
            // max(1, 0) = 1, and a missing key also yields 1. A non-success status or a blank body
            // leaves the count unchanged, while malformed JSON throws and is only logged.
            pingClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val body = response.body?.string()
                    if (!body.isNullOrBlank()) {
                        val json = JSONObject(body)
                        val count = json.optInt("active_users", 1)
                        _activeUsers.value = max(1, count)
                    }
                }
            }
        } catch (e: Exception) {
            // Failures are only logged
            Log.d(TAG, "Heartbeat ping failed: ${e.message}")
        }
    }

}
