/*
 * Talks to an Xtream Codes-style player_api.php endpoint over OkHttp to check credentials and to
 * load live categories and streams into the app's Category and Channel models. Both public calls
 * are suspend functions that switch to Dispatchers.IO for their blocking requests, and both pass
 * the server address through cleanUrl first. authenticate turns the user_info and server_info JSON
 * into an XtreamAuthResult and reports every failure as success=false instead of throwing.
 * fetchChannels makes two requests in order: categories first, to build an id-to-name map, then
 * streams, which look up their category name in that map.
 */
package com.app.lautv.data.xtream

import android.net.Uri
import com.app.lautv.data.model.Category
import com.app.lautv.data.model.Channel
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Xtream Codes API Client
 * Mendukung:
 * - Autentikasi (player_api.php)
 * - Live TV categories & streams (get_live_categories, get_live_streams)
 */
class XtreamCodesClient(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
) {
    /**
     * The JSON is only read through parseToJsonElement, so objects are inspected field by field;
     * isLenient lets loosely formatted server JSON parse.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * message is set only on failure; status, expDate and serverName are set only on success and
     * are copied as the server's raw strings.
     */
    data class XtreamAuthResult(
        val success: Boolean,
        val message: String? = null,
        val status: String? = null,
        val expDate: String? = null,
        val serverName: String? = null
    )

    /**
     * Autentikasi ke Xtream Codes server
     */
    suspend fun authenticate(serverUrl: String, username: String, password: String): XtreamAuthResult =
        withContext(Dispatchers.IO) {
            /**
             * Any exception, including network errors and malformed JSON thrown from parseAuth,
             * becomes a failed result carrying the exception's message, so callers never see a
             * throw.
             */
            try {
                val base = cleanUrl(serverUrl)
                // Credentials are URL-encoded so characters such as & or spaces cannot break the
                // query string.
                val url = "$base/player_api.php?username=${URLEncoder.encode(username, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}"
                val request = Request.Builder().url(url)
                    .header("User-Agent", "IPTVSmartersPro/3.0.0")
                    .build()
                client.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful) return@withContext XtreamAuthResult(false, "Server mengembalikan status ${resp.code}")
                    // return@withContext ends the whole coroutine block with this result, not just
                    // the use lambda; use still closes the response.
                    val body = resp.body?.string() ?: return@withContext XtreamAuthResult(false, "Respon kosong dari server")
                    parseAuth(body)
                }
            } catch (e: Exception) {
                XtreamAuthResult(false, "Gagal terhubung: ${e.localizedMessage}")
            }
        }

    /**
     * Throws if the body is not a JSON object, and authenticate's catch turns that into a failed
     * result.
     */
    private fun parseAuth(body: String): XtreamAuthResult {
        val root = json.parseToJsonElement(body).jsonObject
        val userInfo = root["user_info"]?.jsonObject
        val serverInfo = root["server_info"]?.jsonObject
        val auth = userInfo?.get("auth")?.jsonPrimitive?.content
        val status = userInfo?.get("status")?.jsonPrimitive?.content
        // Failure requires both checks to miss, so auth "0" with status "Active" still counts as a
        // successful login.
        if (auth != "1" && status != "Active") {
            val msg = userInfo?.get("message")?.jsonPrimitive?.content ?: "Autentikasi gagal. Periksa username dan password."
            return XtreamAuthResult(false, msg)
        }
        return XtreamAuthResult(
            success = true,
            status = status ?: "Active",
            expDate = userInfo?.get("exp_date")?.jsonPrimitive?.content,
            serverName = serverInfo?.get("server_name")?.jsonPrimitive?.content
        )
    }

    /**
     * Mengambil live channels dari Xtream Codes server.
     * Mengembalikan pair (categories, channels)
     */
    suspend fun fetchChannels(
        serverUrl: String,
        username: String,
        password: String
    ): Pair<List<Category>, List<Channel>> = withContext(Dispatchers.IO) {
        val base = cleanUrl(serverUrl)
        val encUser = URLEncoder.encode(username, "UTF-8")
        val encPass = URLEncoder.encode(password, "UTF-8")

        // Fetch categories  
        val categoryMap = mutableMapOf<String, String>()
        val categories = mutableListOf<Category>()
        // Category loading is best-effort: any exception leaves the list and map as they are and
        // the stream request still runs, so channels fall back to the default category name.
        run {
            try {
                val url = "$base/player_api.php?username=$encUser&password=$encPass&action=get_live_categories"
                val request = Request.Builder().url(url).header("User-Agent", "IPTVSmartersPro/3.0.0").build()
                client.newCall(request).execute().use { resp ->
                    if (resp.isSuccessful) {
                        val body = resp.body?.string()
                        // Only a body starting with "[" is parsed, so an error object, an HTML
                        // page or leading whitespace makes the category step a no-op.
                        if (!body.isNullOrBlank() && body.startsWith("[")) {
                            for (elem in json.parseToJsonElement(body).jsonArray) {
                                val obj = elem.jsonObject
                                // Entries without category_id are dropped, and a missing name
                                // falls back to the id.
                                val catId = obj["category_id"]?.jsonPrimitive?.content ?: continue
                                val catName = obj["category_name"]?.jsonPrimitive?.content ?: catId
                                categoryMap[catId] = catName
                                categories.add(Category(id = catId, name = catName))
                            }
                        }
                    }
                }
            } catch (e: Exception) {}
        }

        val channels = mutableListOf<Channel>()
        val channelIds = mutableSetOf<String>()

        // Fetch live streams
        try {
            val url = "$base/player_api.php?username=$encUser&password=$encPass&action=get_live_streams"
            val request = Request.Builder().url(url).header("User-Agent", "IPTVSmartersPro/3.0.0").build()
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext Pair(categories, channels)
                val body = resp.body?.string()
                if (body.isNullOrBlank() || !body.startsWith("[")) return@withContext Pair(categories, channels)
                for (elem in json.parseToJsonElement(body).jsonArray) {
                    val obj = elem.jsonObject
                    // Streams without stream_id are skipped; content returns numbers and strings
                    // alike, so 42 and "42" give the same id.
                    val streamId = obj["stream_id"]?.jsonPrimitive?.content ?: continue
                    val name = obj["name"]?.jsonPrimitive?.content ?: "Kênh $streamId"
                    val logo = obj["stream_icon"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
                    val catId = obj["category_id"]?.jsonPrimitive?.content ?: ""
                    // A stream whose category_id is absent or not in the map gets a fixed fallback
                    // category name.
                    val catName = categoryMap[catId] ?: "Tổng quan"
                    val epgId = obj["epg_channel_id"]?.jsonPrimitive?.content

                    // The username and password are percent-encoded as path segments.
                    val streamUrl = "$base/live/${Uri.encode(username)}/${Uri.encode(password)}/$streamId.m3u8"
                    // nameUUIDFromBytes is deterministic, so the same stream on the same base
                    // address keeps the same id across fetches.
                    val id = UUID.nameUUIDFromBytes("$base$streamId".toByteArray()).toString()
                    // Duplicate ids get the current channel count appended
                    val uniqueId = if (channelIds.contains(id)) "$id-${channels.size}" else id
                    // For example, if the id is already taken when the list holds 7 channels, the
                    // new id becomes "<uuid>-7", and that suffixed id is recorded as well.
                    channelIds.add(uniqueId)
                    channels.add(Channel(
                        id = uniqueId,
                        name = name,
                        streamUrl = streamUrl,
                        category = catName,
                        logoUrl = logo,
                        userAgent = "IPTVSmartersPro/3.0.0",
                        tvgId = epgId
                    ))
                }
            }
        } catch (e: Exception) {
            // Channels parsed before the exception are kept, because the list is returned after
            // the catch.
            e.printStackTrace()
        }

        return@withContext Pair(categories, channels)
    }

    private fun cleanUrl(url: String): String {
        var u = url.trim()
        if (!u.startsWith("http://") && !u.startsWith("https://")) u = "http://$u"
        if (u.endsWith("/")) u = u.removeSuffix("/")
        return u
    }
}
