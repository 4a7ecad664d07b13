/*
 * A saved playlist: its name, its kind, and what that kind needs to load it again.
 */
package com.app.lautv.data.model

import kotlinx.serialization.Serializable

@Serializable
enum class PlaylistType { M3U_URL, M3U_FILE, M3U_PATH, XTREAM, MAC_PORTAL }

/**
 * url holds the M3U address, the file's stored path, the Xtream server or the portal URL;
 * username/password are Xtream's credentials and mac the portal's MAC address.
 */
@Serializable
data class PlaylistSource(
    val id: String,
    val name: String,
    val type: PlaylistType,
    val url: String,
    val username: String = "",
    val password: String = "",
    val mac: String = "",
    val channelCount: Int = 0
)
