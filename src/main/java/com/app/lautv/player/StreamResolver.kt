/*
 * Guesses a stream's delivery format and playable address in up to three tiers, returning at the
 * first match. URL text is checked first, with no network use. URLs matching the live-match
 * patterns are then scraped for an embedded stream address through a second request. Otherwise a
 * single GET follows redirects and inspects the final URL, the Content-Type and the first body
 * bytes. URL keywords are consulted only if that request throws, and HLS is the default
 * throughout.
 */
package com.app.lautv.player

import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

/**
 * One shared client serves every call. probe is synchronous, and each request it makes gets its
 * own 5-second connect and read limits.
 */
object StreamResolver {
    /**
     * Redirects are followed so that the generic GET's final request URL points at the address
     * that actually served the content.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .followRedirects(true)
        .followSslRedirects(true)
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * Returns the address to play (trimmed, scraped or post-redirect) with its format. Network and
     * parsing exceptions are caught, so failures lead to a fallback result rather than a throw.
     */
    fun probe(url: String, headers: Map<String, String>): Pair<String, StreamFormat> {
        // Only the URL-text checks and their returns use the trimmed value; the scrape, the GET
        // and the keyword fallback all use the original url.
        var trimmedUrl = url.trim()
        val pathWithoutQuery = trimmedUrl.substringBefore("?").substringBefore("#")
        val ext = pathWithoutQuery.substringAfterLast(".", "").lowercase()

        // Khớp đuôi chuẩn thì return luôn không cần phải biên dịch hay tốn request mạng
        if (ext == "m3u8" || trimmedUrl.contains(".m3u8", ignoreCase = true) || trimmedUrl.contains("extension=m3u8", ignoreCase = true)) {
            return Pair(trimmedUrl, StreamFormat.HLS)
        }
        if (ext == "mpd" || trimmedUrl.contains(".mpd", ignoreCase = true) || trimmedUrl.contains("extension=mpd", ignoreCase = true)) {
            return Pair(trimmedUrl, StreamFormat.DASH)
        }
        // Any ".ts" substring counts, including one in a query string, as do extension=ts and
        // output=ts parameters.
        if (ext == "ts" || trimmedUrl.contains(".ts", ignoreCase = true) || trimmedUrl.contains("extension=ts", ignoreCase = true) || trimmedUrl.contains("output=ts", ignoreCase = true)) {
            return Pair(trimmedUrl, StreamFormat.PROGRESSIVE)
        }
        // The extension list is compared only against the last dot segment, while ".mp4" alone is
        // also matched anywhere in the URL.
        if (listOf("mp4", "m4v", "mov", "mkv", "webm", "flv", "avi").contains(ext) || trimmedUrl.contains(".mp4", ignoreCase = true)) {
            return Pair(trimmedUrl, StreamFormat.PROGRESSIVE)
        }

        // Trích xuất link truyền thẳng từ trang web đối với LiveTV Xoilac chưa khớp đuôi link trực tiếp
        if (url.contains("/truc-tiep/", ignoreCase = true) || (url.contains("xoilac", ignoreCase = true) && url.contains("luc-", ignoreCase = true))) {
            try {
                val reqBuilder = Request.Builder().url(url)
                // The page request gets every caller header, but the later ajax request reuses
                // only User-Agent.
                headers.forEach { (k, v) -> reqBuilder.header(k, v) }
                val response = okHttpClient.newCall(reqBuilder.build()).execute()
                if (response.isSuccessful) {
                    val html = response.body?.string() ?: ""
                    // Unescapes JSON-style "\/" into "/" so that escaped URLs embedded in scripts
                    // can match the pattern below.
                    val cleanHtml = html.replace("\\/", "/")
                    // Matches the first http(s) URL containing /ajax/chanel/, ending at a quote,
                    // whitespace, comma or closing bracket.
                    val ajaxPattern = Pattern.compile("https?://[^\"'\\s,\\]]+/ajax/chanel/[^\"'\\s,\\]]*") // Tìm kiếm các API nguồn phát
                    val ajaxMatcher = ajaxPattern.matcher(cleanHtml)
                    if (ajaxMatcher.find()) {
                        val ajaxUrl = ajaxMatcher.group(0) ?: ""
                        if (ajaxUrl.isNotBlank()) {
                            // The ajax request sends the page URL as Referer and the caller's
                            // User-Agent, falling back to "Mozilla/5.0" when none was supplied.
                            val m3u8Request = Request.Builder()
                                .url(ajaxUrl)
                                // Phải sử dụng chính xác Referer của trang web video đang chứa nguồn phát
                                .header("User-Agent", headers["User-Agent"] ?: "Mozilla/5.0")
                                .header("Referer", url)
                                .build()
                            val m3u8Response = okHttpClient.newCall(m3u8Request).execute()
                            if (m3u8Response.isSuccessful) {
                                val m3u8Body = m3u8Response.body?.string() ?: ""
                                val cleanM3u8Body = m3u8Body.replace("\\/", "/")
                                // Captures the quoted value assigned by a script statement such as
                                // var urlStream = "...".
                                val streamPattern = Pattern.compile("var\\s+urlStream\\s*=\\s*[\"']([^\"']+)[\"']")
                                val streamMatcher = streamPattern.matcher(cleanM3u8Body)
                                if (streamMatcher.find()) {
                                    var streamUrl = streamMatcher.group(1)?.trim() ?: ""
                                    // Example: ".../live/abc.flv" becomes ".../live/abc.m3u8", and
                                    // the result is always reported as HLS.
                                    if (streamUrl.contains(".flv", ignoreCase = true)) {
                                        streamUrl = streamUrl.replace(".flv", ".m3u8", ignoreCase = true)
                                    }
                                    // A blank captured value skips this return and falls through
                                    // to the generic GET on the original page URL.
                                    if (streamUrl.isNotBlank()) {
                                        return Pair(streamUrl, StreamFormat.HLS)
                                    }
                                }
                            } else m3u8Response.close()
                        }
                    }
                } else response.close()
            } catch (e: Exception) { }
        }

        // 2. Nếu url không có đuôi rõ ràng, thực hiện GET request lấy Final URL sau redirect và Content-Type
        try {
            val builder = Request.Builder().url(url)
            headers.forEach { (k, v) -> builder.header(k, v) }
            val response = okHttpClient.newCall(builder.build()).execute()
            // use closes the response even when a branch returns from inside the block.
            response.use { resp ->
                val finalUrl = resp.request.url.toString()

                // 2A. Kiểm tra Final URL
                if (finalUrl.contains(".mpd", ignoreCase = true) || finalUrl.contains("extension=mpd", ignoreCase = true)) {
                    return Pair(finalUrl, StreamFormat.DASH)
                }
                if (finalUrl.contains(".m3u8", ignoreCase = true) || finalUrl.contains("extension=m3u8", ignoreCase = true)) {
                    return Pair(finalUrl, StreamFormat.HLS)
                }
                if (finalUrl.contains(".ts", ignoreCase = true) || finalUrl.contains("extension=ts", ignoreCase = true) || finalUrl.contains("output=ts", ignoreCase = true)) {
                    return Pair(finalUrl, StreamFormat.PROGRESSIVE)
                }
                if (finalUrl.contains(".mp4", ignoreCase = true) || finalUrl.contains(".mkv", ignoreCase = true) || finalUrl.contains(".webm", ignoreCase = true)) {
                    return Pair(finalUrl, StreamFormat.PROGRESSIVE)
                }

                // 2B. Kiểm tra Content-Type header
                val contentType = resp.header("Content-Type")?.lowercase() ?: ""
                if (contentType.contains("mpegurl") || contentType.contains("m3u8")) {
                    return Pair(finalUrl, StreamFormat.HLS)
                }
                if (contentType.contains("dash+xml") || contentType.contains("mpd")) {
                    return Pair(finalUrl, StreamFormat.DASH)
                }
                if (contentType.contains("video/mp2t")) {
                    return Pair(finalUrl, StreamFormat.PROGRESSIVE)
                }
                if (contentType.contains("video/mp4") || contentType.contains("video/webm") || contentType.contains("video/x-matroska") || contentType.contains("video/x-flv")) {
                    return Pair(finalUrl, StreamFormat.PROGRESSIVE)
                }

                // 2C. Kiểm tra nội dung chuỗi đầu tiên (peek body)
                val peekBytes = resp.peekBody(1024).bytes()
                val textContent = String(peekBytes, Charsets.UTF_8).trim()
                if (textContent.startsWith("#EXTM3U") || textContent.contains("#EXT-X-")) {
                    return Pair(finalUrl, StreamFormat.HLS)
                }
                if (textContent.contains("<MPD") || textContent.contains("urn:mpeg:dash")) {
                    return Pair(finalUrl, StreamFormat.DASH)
                }

                // So khớp byte sync 0x47 cho mpeg-ts stream
                if (peekBytes.isNotEmpty()) {
                    // Accepts a 0x47 byte at offset 0, or at offset 188, where the second 188-byte
                    // packet would start.
                    if (peekBytes[0].toInt() == 0x47 || (peekBytes.size > 188 && peekBytes[188].toInt() == 0x47)) {
                        return Pair(finalUrl, StreamFormat.PROGRESSIVE)
                    }
                }

                // "FLV" opens FLV files, and "ftyp" and "moov" are MP4 box names that appear near
                // the start of such files.
                if (textContent.startsWith("FLV") || textContent.contains("ftyp") || textContent.contains("moov")) {
                    return Pair(finalUrl, StreamFormat.PROGRESSIVE)
                }
                
                // Fallback về HLS
                return Pair(finalUrl, StreamFormat.HLS)
            }
        } catch (e: Exception) {
            // Ignore connection errors and fall back
        }

        // 3. Fallback dựa vào bất kỳ keyword nào trong đường dẫn
        val lowerUrl = url.lowercase()
        if (lowerUrl.contains(".mpd")) return Pair(url, StreamFormat.DASH)
        // "format=ts" is matched only in this tier.
        if (lowerUrl.contains(".ts") || lowerUrl.contains("output=ts") || lowerUrl.contains("format=ts")) return Pair(url, StreamFormat.PROGRESSIVE)
        if (lowerUrl.contains(".mp4") || lowerUrl.contains(".mkv")) return Pair(url, StreamFormat.PROGRESSIVE)
        
        // When nothing matched, the untrimmed original url is returned as HLS.
        return Pair(url, StreamFormat.HLS)
    }
}
