/*
 * Holds one playable TV channel: its stream address and alternative URLs, display details, request
 * headers and DRM license settings, in a form kotlinx.serialization can encode and decode.
 */
package com.app.lautv.data.model

import kotlinx.serialization.Serializable

/**
 * When candidateUrls is left out, in a constructor call or in decoded input, it defaults to a
 * one-item list holding streamUrl.
 */
@Serializable
data class Channel(
    val id: String,
    val name: String,
    val streamUrl: String,
    val candidateUrls: List<String> = listOf(streamUrl),
    val logoUrl: String? = null,
    val category: String = "Indonesia",
    val tvgId: String? = null,
    val isFavorite: Boolean = false,
    val userAgent: String? = null,
    val referer: String? = null,
    val httpHeaders: Map<String, String> = emptyMap(),
    val drmLicenseType: String? = null,
    val drmLicenseKey: String? = null,
    val manifestType: String? = null,
    val drmLicenseHeaders: Map<String, String> = emptyMap()
)
