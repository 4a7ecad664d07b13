/*
 * Stands in for every server the app talks to, on 127.0.0.1: playlist (M3U) and XMLTV hosts, HLS
 * streams, an Xtream Codes panel (player_api.php), a Stalker/MAG portal (load.php), the heartbeat
 * counter (https://heartbeat.example) and the live-football site. Answers are computed from the
 * files in stubs/data, where {base} becomes this server's address and {now+N}/{now-N} an XMLTV
 * time N minutes from now. Creating one also stands in for "the internet is unreachable": OkHttp
 * and HttpURLConnection clients that go through the default ProxySelector get a dead local proxy
 * for any host but 127.0.0.1/localhost, so no test can leave the machine.
 */
package stubs

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class StandInServer(private val dataDir: File = File("stubs/data")) : Closeable {
    private var server: MockWebServer? = null
    private val overrides = ConcurrentHashMap<String, Pair<String, String?>>()
    private val tokens = ConcurrentHashMap<String, String>() // Stalker token -> MAC
    private val lastPing = ConcurrentHashMap<String, Long>() // heartbeat id -> time seen

    /** Every request received, in order. */
    val requests: MutableList<RecordedRequest> = CopyOnWriteArrayList()

    var port = 0
        private set

    /** "http://127.0.0.1:port" (no port when it is 80), without a trailing slash. */
    val baseUrl: String
        get() = HttpUrl.Builder().scheme("http").host("127.0.0.1").port(port).build().toString().removeSuffix("/")

    fun url(path: String): String = baseUrl + "/" + path.removePrefix("/")

    /** Listens on 127.0.0.1; a fixed port still taken by another run is retried for 30 s. */
    fun start(port: Int = 0): StandInServer {
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            val s = MockWebServer().apply { dispatcher = Answers() }
            try {
                s.start(InetAddress.getByName("127.0.0.1"), port)
                server = s
                this.port = s.port
                return this
            } catch (e: IOException) {
                if (port == 0 || System.currentTimeMillis() > deadline) throw e
                Thread.sleep(250)
            }
        }
    }

    fun shutdown() { server?.shutdown(); server = null }
    override fun close() = shutdown()

    /** Serves [body] (placeholders filled in) at [path] instead of its data file, until replaced. */
    fun put(path: String, body: String, contentType: String? = null) {
        overrides["/" + path.removePrefix("/")] = body to contentType
    }

    /** A client that sends requests for any other host (heartbeat.example...) here, path and query kept. */
    fun client(): OkHttpClient = OkHttpClient.Builder().addInterceptor { chain ->
        val r = chain.request()
        if (r.url.host in LOCAL) chain.proceed(r)
        else chain.proceed(r.newBuilder().url(r.url.newBuilder().scheme("http").host("127.0.0.1").port(port).build()).build())
    }.build()

    private inner class Answers : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            requests += request
            val url = request.requestUrl!!
            val path = url.encodedPath
            val name = path.substringAfterLast('/')
            val xtream = Regex("/(?:live/)?([^/]+)/([^/]+)/(\\d+)(\\.m3u8)?").matchEntire(path)
            val answer = when {
                overrides.containsKey(path) -> overrides.getValue(path).let { (body, type) -> text(fill(body), type ?: typeOf(path)) }
                path.endsWith("player_api.php") -> playerApi(url)
                path.endsWith("load.php") -> portal(request, url)
                path == "/ping" || path == "/offline" -> heartbeat(path == "/ping", url.queryParameter("id"))
                path == "/" -> page("football/home.html")
                path == "/home/live.html" -> page("football/live.html")
                path.startsWith("/truc-tiep/") -> page("football/match.html", name)
                path.startsWith("/ajax/chanel/") -> page("football/ajax.js", name)
                xtream != null && !File(dataDir, path).isFile -> xtreamStream(xtream.groupValues)
                else -> file(path)
            } ?: MockResponse().setResponseCode(404).setBody("Not found: $path")
            url.queryParameter("type")?.let { answer.setHeader("Content-Type", it) }
            return answer
        }
    }

    // ── Files: data files, their gzip, generated audio segments ──
    private fun file(path: String): MockResponse? {
        val f = File(dataDir, path.removePrefix("/"))
        return when {
            path.contains("..") -> null
            f.isFile -> text(fill(f.readText()), typeOf(path))
            path.endsWith(".gz") && File(dataDir, path.removePrefix("/").removeSuffix(".gz")).isFile ->
                bytes(gzip(fill(File(dataDir, path.removePrefix("/").removeSuffix(".gz")).readText()).toByteArray()), "application/gzip")
            path.endsWith(".aac") -> bytes(silentAac(seconds = 2), "audio/aac")
            else -> null
        }
    }

    private fun page(file: String, name: String = "") =
        text(fill(File(dataDir, file).readText()).replace("{name}", name), typeOf(file))

    // ── Xtream Codes panel: users, categories and streams from xtream.json ──
    private fun playerApi(url: HttpUrl): MockResponse {
        val data = json("xtream.json")
        val user = findUser(data, url.queryParameter("username"), url.queryParameter("password"))
            ?: return jsonAnswer("""{"user_info":{"auth":0,"message":${data["failed_login_message"]}}}""")
        return when (url.queryParameter("action")) {
            null -> jsonAnswer(JsonObject(mapOf(
                "user_info" to JsonObject(user + ("auth" to JsonPrimitive(1))),
                "server_info" to JsonObject(mapOf("server_name" to data.getValue("server_name"),
                    "url" to JsonPrimitive("127.0.0.1"), "port" to JsonPrimitive(port.toString())))
            )).toString())
            "get_live_categories" -> jsonAnswer(data.getValue("categories").toString())
            "get_live_streams" -> jsonAnswer(data.getValue("streams").toString())
            else -> jsonAnswer("[]")
        }
    }

    /** /live/user/pass/id.m3u8 plays hls/live.m3u8; /user/pass/id is an endless-style MPEG-TS. */
    private fun xtreamStream(g: List<String>): MockResponse? {
        val data = json("xtream.json")
        findUser(data, g[1], g[2]) ?: return null
        data.getValue("streams").jsonArray.firstOrNull { it.jsonObject["stream_id"]?.jsonPrimitive?.content == g[3] } ?: return null
        return if (g[4].isEmpty()) bytes(nullTs(packets = 16), "video/mp2t") else file("/hls/live.m3u8")
    }

    private fun findUser(data: JsonObject, user: String?, pass: String?) = data.getValue("users").jsonArray.map { it.jsonObject }
        .firstOrNull { it["username"]?.jsonPrimitive?.content == user && it["password"]?.jsonPrimitive?.content == pass }

    // ── Stalker portal: MACs, profile, genres and channels from stalker.json ──
    private fun portal(request: RecordedRequest, url: HttpUrl): MockResponse {
        val data = json("stalker.json")
        val mac = Regex("mac=([^;]+)").find(request.getHeader("Cookie") ?: "")?.groupValues?.get(1)
        if (url.queryParameter("action") == "handshake") {
            val known = data.getValue("macs").jsonArray.any { it.jsonPrimitive.content.equals(mac, ignoreCase = true) }
            if (!known) return jsonAnswer("""{"js":{}}""")
            val token = UUID.randomUUID().toString().replace("-", "").uppercase()
            tokens[token] = mac!!
            return jsonAnswer("""{"js":{"token":"$token","random":""}}""")
        }
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
        if (token == null || tokens[token] == null) return MockResponse().setResponseCode(401).setBody("Authorization failed.")
        val channels = data.getValue("channels").jsonArray.map { it.jsonObject }
        val js: JsonElement = when (url.queryParameter("action")) {
            "get_profile" -> data.getValue("profile")
            "get_genres" -> data.getValue("genres")
            "get_all_channels" -> JsonObject(mapOf("total_items" to JsonPrimitive(channels.size), "data" to JsonArray(channels)))
            "create_link" -> {
                val cmd = url.queryParameter("cmd") ?: ""
                val ch = channels.firstOrNull { c ->
                    c["cmd"]?.jsonPrimitive?.content == cmd || cmd.endsWith("/ch/" + c["id"]?.jsonPrimitive?.content)
                }
                val link = ch?.get("stream")?.jsonPrimitive?.content?.let { "ffmpeg " + url(it) } ?: ""
                JsonObject(mapOf("id" to (ch?.get("id") ?: JsonPrimitive("")), "cmd" to JsonPrimitive(link)))
            }
            else -> JsonArray(emptyList())
        }
        return jsonAnswer(JsonObject(mapOf("js" to js)).toString())
    }

    // ── Heartbeat counter: distinct ids seen in the last two minutes ──
    private fun heartbeat(ping: Boolean, id: String?): MockResponse {
        if (id.isNullOrBlank()) return MockResponse().setResponseCode(400)
        val now = System.currentTimeMillis()
        if (ping) lastPing[id] = now else lastPing.remove(id)
        return jsonAnswer("""{"active_users": ${lastPing.values.count { now - it <= 120_000 }}}""")
    }

    // ── Helpers ──
    private fun json(file: String) = Json.parseToJsonElement(fill(File(dataDir, file).readText())).jsonObject

    private fun fill(text: String): String {
        val xmltv = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val now = System.currentTimeMillis()
        return text.replace("{base}", baseUrl).replace(Regex("\\{now([+-]\\d+)?\\}")) {
            xmltv.format(Date(now + (it.groupValues[1].ifEmpty { "0" }.toLong() * 60_000)))
        }
    }

    private fun text(body: String, type: String) = MockResponse().setHeader("Content-Type", type).setBody(body)
    private fun bytes(body: ByteArray, type: String) = MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(body))
    private fun jsonAnswer(body: String) = text(body, "application/json")

    private fun typeOf(path: String) = when (path.substringAfterLast('/').substringAfterLast('.', "")) {
        "m3u" -> "audio/x-mpegurl"
        "m3u8" -> "application/vnd.apple.mpegurl"
        "xml" -> "application/xml"
        "json" -> "application/json"
        "html" -> "text/html; charset=utf-8"
        "js" -> "application/javascript"
        else -> "application/octet-stream"
    }

    private fun gzip(data: ByteArray) = ByteArrayOutputStream().also { GZIPOutputStream(it).use { z -> z.write(data) } }.toByteArray()

    companion object {
        private val LOCAL = setOf("127.0.0.1", "localhost")

        init {
            ProxySelector.setDefault(object : ProxySelector() {
                private val dead = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 1)))
                override fun select(uri: URI): List<Proxy> = if (uri.host in LOCAL) listOf(Proxy.NO_PROXY) else dead
                override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
            })
        }

        /**
         * ADTS AAC-LC, 44.1 kHz mono: [seconds] of silent frames (the 4-byte raw block is one SCE
         * with max_sfb 0, then END), which ExoPlayer reads as HLS packed audio.
         */
        fun silentAac(seconds: Int): ByteArray {
            val raw = byteArrayOf(0x01, 0x40, 0x20, 0x07)
            val len = 7 + raw.size
            val frame = byteArrayOf(0xFF.toByte(), 0xF1.toByte(), 0x50, (0x40 or (len shr 11)).toByte(),
                (len shr 3).toByte(), ((len and 7) shl 5 or 0x1F).toByte(), 0xFC.toByte()) + raw
            return ByteArrayOutputStream().apply { repeat(seconds * 44_100 / 1024 + 1) { write(frame) } }.toByteArray()
        }

        /** MPEG-TS null packets (PID 0x1FFF): sync bytes a prober recognises, nothing to play. */
        fun nullTs(packets: Int) = ByteArray(188 * packets) { i ->
            when (i % 188) { 0 -> 0x47; 1 -> 0x1F; 2 -> 0xFF; 3 -> 0x10; else -> 0xFF }.toByte()
        }
    }
}
