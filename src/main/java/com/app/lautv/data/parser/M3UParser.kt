/*
 * Turns the text of an M3U playlist into a list of Channel objects, reading it line by line with a
 * small state machine inside parse. An #EXTINF line opens a pending channel. The #EXTVLCOPT,
 * #EXTHTTP and #KODIPROP lines, plus pipe suffixes on URL lines, add headers and DRM fields to
 * shared mutable state. Each following http, https or rtmp line is collected as one of that
 * channel's URLs. flushChannel turns the collected state into a Channel and resets it, and it runs
 * when the next directive follows collected URLs, when a bare URL arrives, and at end of input.
 * When a title looks like a filename or URL, isFileNameOrUrl and cleanNameFromFilenameOrUrl pick a
 * readable name instead.
 */
package com.app.lautv.data.parser

import com.app.lautv.data.model.Channel
import com.app.lautv.data.model.sanitizeChannelName
import java.io.BufferedReader
import java.io.StringReader
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object M3UParser {
    /**
     * Group 1 captures the quoted value, so an unquoted value never matches; `=?` also accepts a
     * missing equals sign, as in `tvg-id"abc"`, and the case-insensitive flag accepts `TVG-ID`.
     */
    private val TVG_ID_REGEX = Pattern.compile("tvg-id\\s*=?\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE)
    private val TVG_NAME_REGEX = Pattern.compile("tvg-name\\s*=?\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE)
    private val TVG_LOGO_REGEX = Pattern.compile("tvg-logo\\s*=?\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE)
    private val GROUP_TITLE_REGEX = Pattern.compile("group-title\\s*=?\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE)
    private val GROUP_LOGO_REGEX = Pattern.compile("group-logo\\s*=?\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE)
    /**
     * Both `user-agent` and `http-user-agent` match, and the next pattern accepts both the
     * `referer` and `referrer` spellings; only the first occurrence on the line is used, because
     * extractAttribute calls find once.
     */
    private val EXTINF_USER_AGENT = Pattern.compile("(?:http-)?user-agent\\s*=?\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE)
    private val EXTINF_REFERER = Pattern.compile("(?:http-)?referr?er\\s*=?\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE)
    private val EXTINF_MANIFEST_TYPE = Pattern.compile("manifest_type\\s*=?\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE)
    private val EXTINF_LICENSE_TYPE = Pattern.compile("license_type\\s*=?\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE)
    private val EXTINF_LICENSE_KEY = Pattern.compile("license_key\\s*=?\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE)

    /**
     * Unlike the EXTINF patterns, these require an equals sign and take the unquoted rest of the
     * line, e.g. `#EXTVLCOPT:http-user-agent=Foo Bar` captures `Foo Bar`.
     */
    private val VLC_USER_AGENT = Pattern.compile("(?:http-)?user-agent\\s*=\\s*([^\\r\\n]+)", Pattern.CASE_INSENSITIVE)
    private val VLC_REFERER = Pattern.compile("(?:http-)?referr?er\\s*=\\s*([^\\r\\n]+)", Pattern.CASE_INSENSITIVE)
    private val VLC_MANIFEST_TYPE = Pattern.compile("manifest_type\\s*=\\s*([^\\r\\n]+)", Pattern.CASE_INSENSITIVE)

    /**
     * The `inputstream.` prefix is optional, so `adaptive.license_type=...` and
     * `inputstream.adaptive.license_type=...` both match.
     */
    private val KODI_MANIFEST_TYPE = Pattern.compile("(?:inputstream\\.)?adaptive\\.manifest_type\\s*=\\s*([^\\r\\n]+)", Pattern.CASE_INSENSITIVE)
    private val KODI_LICENSE_TYPE = Pattern.compile("(?:inputstream\\.)?adaptive\\.license_type\\s*=\\s*([^\\r\\n]+)", Pattern.CASE_INSENSITIVE)
    private val KODI_LICENSE_KEY = Pattern.compile("(?:inputstream\\.)?adaptive\\.license_key\\s*=\\s*([^\\r\\n]+)", Pattern.CASE_INSENSITIVE)
    private val KODI_LICENSE_HEADERS = Pattern.compile("(?:inputstream\\.)?adaptive\\.license_headers\\s*=\\s*([^\\r\\n]+)", Pattern.CASE_INSENSITIVE)
    /**
     * Matches either `stream_headers` or `manifest_headers`; the captured value is later split
     * into key/value pairs by parseHeaderString.
     */
    private val KODI_STREAM_HEADERS = Pattern.compile("(?:inputstream\\.)?adaptive\\.(?:stream|manifest)_headers\\s*=\\s*([^\\r\\n]+)", Pattern.CASE_INSENSITIVE)
    private val KODI_USER_AGENT = Pattern.compile("^#KODIPROP:\\s*(?:inputstream\\.)?(?:adaptive\\.)?(?:http-)?user-agent\\s*=\\s*([^\\r\\n]+)", Pattern.CASE_INSENSITIVE)
    private val KODI_REFERER = Pattern.compile("^#KODIPROP:\\s*(?:inputstream\\.)?(?:adaptive\\.)?(?:http-)?referr?er\\s*=\\s*([^\\r\\n]+)", Pattern.CASE_INSENSITIVE)

    /**
     * Lenient parsing lets #EXTHTTP payloads with unquoted keys or values still parse, and unknown
     * keys are accepted.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Splits on `;` or `&`, then on the first `=` only, so `A="x"; B=c=d` stores A→x and B→c=d;
     * parts without `=` or with a blank key are skipped, and a repeated key overwrites the earlier
     * value in targetMap.
     */
    fun parseHeaderString(headerStr: String, targetMap: MutableMap<String, String>) {
        headerStr.trim().split(Regex("[;&]")).forEach { part ->
            val kv = part.split("=", limit = 2)
            if (kv.size == 2) {
                val k = kv[0].trim()
                val v = kv[1].trim().removeSurrounding("\"").removeSurrounding("'")
                if (k.isNotBlank()) {
                    targetMap[k] = v
                }
            }
        }
    }

    // ── Fallback name filters: reject raw filenames & bare URLs ──────────
    private fun isFileNameOrUrl(text: String?): Boolean {
        if (text.isNullOrBlank()) return true
        val t = text.trim().lowercase()
        return t.endsWith(".mpd") ||
               t.endsWith(".m3u8") ||
               t.endsWith(".ts") ||
               t.endsWith(".mp4") ||
               t.endsWith(".mkv") ||
               t.startsWith("http://") || t.startsWith("https://") ||
               t == "cenc.mpd" || t == "playlist.m3u8" || t == "stream.m3u8"
    }

    /**
     * Returns a display name and never a blank string: special-case markers first, then a name
     * built from the URL path, then the given name with stream extensions removed, and finally the
     * default literal.
     */
    private fun cleanNameFromFilenameOrUrl(name: String, url: String?): String {
        // Step 0: Clean quotes if any
        var n = name.trim().removeSurrounding("\"").removeSurrounding("'")
        
        val lowerUrl = url?.lowercase() ?: ""
        val lowerName = n.lowercase()

        // Step 1: Handle specific known tricky streams and patterns
        if (lowerName.contains("cenc.mpd") || lowerUrl.contains("cenc.mpd")) {
            // The fixed names are returned before any path parsing, so they win over anything
            // derived from the URL segments.
            if (lowerUrl.contains("laliga") || lowerUrl.contains("8m8cd46i1t")) return "LALIGA TV"
        }
        // A name containing playlist.m3u8 maps to this fixed name whatever the URL is.
        if (lowerName.contains("playlist.m3u8") || lowerUrl.contains("beinxtra")) {
            return "BEIN SPORTS EXTRA"
        }
        if (lowerName.contains("elev5") || lowerUrl.contains("elev5")) {
            return "DAZN 5"
        }

        // Step 1.5: Fallback to fetching name from the URL's structure (path segments)
        val base = if ((!n.startsWith("http://", ignoreCase = true) && !n.startsWith("https://", ignoreCase = true) &&
                n.isNotBlank() && !isFileNameOrUrl(n)) || url == null) {
            // The given name is kept only when it is real text, meaning not blank, not a URL and
            // not a filename, or when there is no URL to fall back on.
            n
        } else {
            url
        }

        // When base is the plain name, this block is skipped and only the extension stripping
        // below applies.
        if (base != null && (base.startsWith("http://", ignoreCase = true) || base.startsWith("https://", ignoreCase = true))) {
            // Strip query params
            val pathOnly = base.substringBefore("?")
            val segments = pathOnly.split("/").filter { it.isNotBlank() && !it.startsWith("http", ignoreCase = true) }
            
            // Use the last path segment without its extension
            var candidate = segments.lastOrNull()?.substringBefore(".") ?: ""
            // Generic file stems give no name, so the parent folder is tried instead: in
            // `.../sports_one/index.m3u8`, `index` is replaced by `sports_one`.
            val standardFilenames = setOf("index", "cenc", "playlist", "stream", "live", "manifest", "video", "master", "mono", "tracks")
            if (standardFilenames.contains(candidate.lowercase())) {
                // Go up one folder
                if (segments.size >= 2) {
                    candidate = segments[segments.size - 2].substringBefore(".")
                }
            }
            
            // The candidate is title-cased word by word after `_` and `-` become spaces, so
            // `sports_one` becomes `Sports One`; if the parent folder is also generic, the code
            // falls through to the plain-name path.
            if (candidate.isNotBlank() && !standardFilenames.contains(candidate.lowercase())) {
                return candidate
                    .replace("_", " ")
                    .replace("-", " ")
                    .split(" ")
                    .filter { it.isNotBlank() }
                    .joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }
            }
        }

        // Strip common streaming extensions from the raw name itself
        val extensions = listOf(".m3u8", ".mpd", ".ts", ".m4s", ".mp4", ".mkv")
        // Each listed extension is removed at most once, in list order, so `a.mp4` becomes `a`.
        for (ext in extensions) {
            if (n.endsWith(ext, ignoreCase = true)) {
                n = n.substring(0, n.length - ext.length).trim()
            }
        }
        
        // The default literal keeps the result non-blank, which matters because flushChannel drops
        // blank names.
        if (n.isBlank()) return "Kênh TV"
        return n
    }

    /**
     * Directives before a URL describe that URL. The parser assumes the order directives, then
     * URLs, then the next directives, and a directive line seen after URLs closes the channel
     * those URLs belong to.
     */
    fun parse(content: String): List<Channel> {
        val channels = mutableListOf<Channel>()
        val reader = BufferedReader(StringReader(content))
        var line: String? = null

        // The category is used only when an entry has no group-title; section marker lines change
        // it, and flushChannel never resets it.
        var currentCategory = "Vietnam"
        // True once an #EXTINF, or a bare URL, has opened a channel; URLs are collected only while
        // it is set.
        var hasPendingChannel = false
        var currentTvgId: String? = null
        var currentTvgName: String? = null
        var currentLogo: String? = null
        var currentGroupTitle: String? = null
        var currentChannelName: String? = null
        var currentUserAgent: String? = null
        var currentReferer: String? = null
        var currentManifestType: String? = null
        var currentLicenseType: String? = null
        var currentLicenseKey: String? = null
        val currentHeaders = mutableMapOf<String, String>()
        val currentLicenseHeaders = mutableMapOf<String, String>()
        // Every URL that follows one #EXTINF is gathered here; the first becomes Channel.streamUrl
        // and all of them become Channel.candidateUrls.
        val pendingUrls = mutableListOf<String>()

        // Lives for the whole parse, so two identical entries anywhere in the playlist get
        // distinct ids.
        val seenGeneratedIds = mutableSetOf<String>()
        
        // Emits a channel only when one is open and has at least one URL, but the reset below
        // always runs, so directives left without a URL are discarded.
        fun flushChannel() {
            if (hasPendingChannel && pendingUrls.isNotEmpty()) {
                // The comma title wins, then tvg-name, then the default literal.
                var rawName = currentChannelName?.trim().takeIf { !it.isNullOrBlank() } 
                    ?: currentTvgName 
                    ?: "Kênh TV"

                val firstUrl = pendingUrls.first()

                // Aggressive name cleaning
                if (isFileNameOrUrl(rawName)) {
                    // A filename-like title is replaced by tvg-name, then tvg-id, using the first
                    // that is not itself filename-like; otherwise a name is derived from the first
                    // URL.
                    rawName = currentTvgName?.takeUnless { isFileNameOrUrl(it) }
                        ?: currentTvgId?.takeUnless { isFileNameOrUrl(it) }
                        ?: cleanNameFromFilenameOrUrl(rawName, firstUrl)
                }

                // The drop filter below and the id seed both use this sanitized name, not the raw
                // one.
                val finalChannelName = sanitizeChannelName(rawName)

                // Entries whose sanitized name is the placeholder `(mẫu)`, the string `0` or blank
                // are skipped, but their state is still reset.
                if (!finalChannelName.equals("(mẫu)", ignoreCase = true) && 
                    finalChannelName != "0" && 
                    finalChannelName.isNotBlank()) {
                    
                    // Category is read at flush time, so it reflects currentCategory when the next
                    // directive, section marker or end of input arrives, not when the #EXTINF was
                    // read.
                    val finalCategory = sanitizeChannelName(currentGroupTitle?.takeIf { it.isNotBlank() } ?: currentCategory)
                    
                    // A name-based (type 3) UUID of name plus first URL makes ids stable across
                    // re-parses; a repeat of an id already made in this parse gets `-` and the
                    // current channel count appended, e.g. `<uuid>-1` when one channel is already
                    // in the list.
                    var id = UUID.nameUUIDFromBytes((finalChannelName + firstUrl).toByteArray(Charsets.UTF_8)).toString()
                    if (seenGeneratedIds.contains(id)) {
                        id += "-" + channels.size
                    }
                    seenGeneratedIds.add(id)

                    // Explicit directive values win; otherwise the header map is checked in these
                    // spellings, in this order.
                    val userAgent = currentUserAgent ?: currentHeaders["User-Agent"] ?: currentHeaders["user-agent"] ?: currentHeaders["http-user-agent"]
                    val referer = currentReferer ?: currentHeaders["Referer"] ?: currentHeaders["referer"] ?: currentHeaders["Referrer"] ?: currentHeaders["referrer"] ?: currentHeaders["http-referrer"] ?: currentHeaders["http-referer"]

                    // toList and toMap copy the buffers, which is required because they are
                    // cleared right after this call.
                    channels.add(
                        Channel(
                            id = id,
                            name = finalChannelName,
                            streamUrl = firstUrl,
                            candidateUrls = pendingUrls.toList(),
                            logoUrl = currentLogo?.takeIf { !it.equals("non", ignoreCase = true) && it.isNotBlank() },
                            category = finalCategory,
                            tvgId = currentTvgId?.takeIf { it.isNotBlank() },
                            userAgent = userAgent,
                            referer = referer,
                            httpHeaders = currentHeaders.toMap(),
                            drmLicenseType = currentLicenseType,
                            drmLicenseKey = currentLicenseKey,
                            manifestType = currentManifestType,
                            drmLicenseHeaders = currentLicenseHeaders.toMap()
                        )
                    )
                }
            }
            // The reset covers everything per-channel; currentCategory and seenGeneratedIds are
            // kept.
            hasPendingChannel = false
            currentTvgId = null
            currentTvgName = null
            currentLogo = null
            currentGroupTitle = null
            currentChannelName = null
            currentUserAgent = null
            currentReferer = null
            currentHeaders.clear()
            currentManifestType = null
            currentLicenseType = null
            currentLicenseKey = null
            currentLicenseHeaders.clear()
            pendingUrls.clear()
        }

        // Reads until end of input; each line is trimmed first, so indented directives are
        // recognized.
        while (reader.readLine().also { line = it } != null) {
            var trimmedLine = line!!.trim()
            if (trimmedLine.isEmpty()) continue

            // Normalize missing '#' on common EXT lines
            if (trimmedLine.startsWith("EXTINF:", ignoreCase = true) ||
                trimmedLine.startsWith("EXTVLCOPT:", ignoreCase = true) ||
                trimmedLine.startsWith("EXTHTTP:", ignoreCase = true) ||
                trimmedLine.startsWith("KODIPROP:", ignoreCase = true)) {
                // Adding the `#` lets the directive checks below handle these lines the same as
                // well-formed ones.
                trimmedLine = "#$trimmedLine"
            }

            // Fix for "##EXTINF:" or "## EXTINF:"
            if (trimmedLine.startsWith("##EXTINF:", ignoreCase = true) || trimmedLine.startsWith("## EXTINF:", ignoreCase = true)) {
                // A doubled `##EXTINF:` line is reduced to one `#`; it never opens a new channel
                // or flushes, it only fills fields of the open channel that are still empty.
                val fixedLine = "#" + trimmedLine.removePrefix("#").trim()
                
                val parsedId = extractAttribute(TVG_ID_REGEX, fixedLine)
                val parsedTvgName = extractAttribute(TVG_NAME_REGEX, fixedLine)
                val parsedLogo = extractAttribute(TVG_LOGO_REGEX, fixedLine)
                val parsedGroupTitle = extractAttribute(GROUP_TITLE_REGEX, fixedLine)

                var parsedCommaTitle: String? = null
                // The title is the text after the last comma; a trailing comma with nothing after
                // it leaves the title null.
                val commaIndex = fixedLine.lastIndexOf(',')
                if (commaIndex != -1 && commaIndex < fixedLine.length - 1) {
                    parsedCommaTitle = fixedLine.substring(commaIndex + 1).trim()
                }

                if (parsedCommaTitle != null && !parsedCommaTitle.isNullOrBlank() && !isFileNameOrUrl(parsedCommaTitle)) {
                    currentChannelName = parsedCommaTitle
                }
                // Fill-only-if-empty means the first non-blank value for each field, from the main
                // #EXTINF, is kept.
                if (currentLogo.isNullOrBlank() && !parsedLogo.isNullOrBlank()) {
                    currentLogo = parsedLogo
                }
                if (currentTvgId.isNullOrBlank() && !parsedId.isNullOrBlank()) {
                    currentTvgId = parsedId
                }
                if (currentTvgName.isNullOrBlank() && !parsedTvgName.isNullOrBlank()) {
                    currentTvgName = parsedTvgName
                }
                if (currentGroupTitle.isNullOrBlank() && !parsedGroupTitle.isNullOrBlank()) {
                    currentGroupTitle = parsedGroupTitle
                }
                // Skips the section-marker and directive checks, so this line is never handled a
                // second time.
                continue
            }

            // Section marker lines set the current category
            if (trimmedLine.startsWith("//") ||
                (trimmedLine.startsWith("#") && (trimmedLine.contains("===") || trimmedLine.contains("---"))) ||
                (trimmedLine.startsWith("#") && trimmedLine.endsWith("#") && trimmedLine.length > 3)) {

                // A marker must contain a letter; `#=====#` alone is skipped here and later
                // ignored as a comment.
                if (Regex("[a-zA-Z]").containsMatchIn(trimmedLine)) {
                    val cleaned = trimmedLine
                        .replace("/", "")
                        .replace("=", "")
                        .replace("-", "")
                        .replace("#", "")
                        .trim()

                    // `#===== SPORTS =====#` cleans to `SPORTS` and becomes the category; the
                    // colon test keeps a line like `#EXTINF:-1,News --- HD` from being taken as a
                    // marker, so it reaches the directive handling below.
                    if (cleaned.isNotBlank() && cleaned.length in 2..50 && !cleaned.contains(":") && !cleaned.contains("http")) {
                        // A channel whose URLs are done belongs to the section it was listed in.
                        if (hasPendingChannel && pendingUrls.isNotEmpty()) flushChannel()
                        currentCategory = cleaned
                        continue
                    }
                }
            }

            if (trimmedLine.startsWith("#EXTINF:", ignoreCase = true) ||
                trimmedLine.startsWith("#EXTVLCOPT:", ignoreCase = true) ||
                trimmedLine.startsWith("#EXTHTTP:", ignoreCase = true) ||
                trimmedLine.startsWith("#KODIPROP:", ignoreCase = true)) {

                // A directive after collected URLs starts the next channel, so the finished one is
                // emitted first.
                if (hasPendingChannel && pendingUrls.isNotEmpty()) {
                    flushChannel()
                }

                // A group-logo attribute is used as the logo only when there is no tvg-logo.
                if (trimmedLine.startsWith("#EXTINF:", ignoreCase = true)) {
                    val parsedId = extractAttribute(TVG_ID_REGEX, trimmedLine)
                    val parsedTvgName = extractAttribute(TVG_NAME_REGEX, trimmedLine)
                    val parsedLogo = extractAttribute(TVG_LOGO_REGEX, trimmedLine) ?: extractAttribute(GROUP_LOGO_REGEX, trimmedLine)
                    val parsedGroupTitle = extractAttribute(GROUP_TITLE_REGEX, trimmedLine)

                    var parsedCommaTitle: String? = null
                    val commaIndex = trimmedLine.lastIndexOf(',')
                    if (commaIndex != -1 && commaIndex < trimmedLine.length - 1) {
                        parsedCommaTitle = trimmedLine.substring(commaIndex + 1).trim()
                    }
                    // The title falls back through tvg-name, then tvg-id, then the default
                    // literal, so channelTitle is never null.
                    val channelTitle = parsedCommaTitle ?: parsedTvgName ?: parsedId ?: "Kênh TV"

                    // Two #EXTINF lines with no URL between them are merged into one channel
                    // instead of starting a second one.
                    if (hasPendingChannel && pendingUrls.isEmpty()) {
                        val currentIsFile = isFileNameOrUrl(currentChannelName)
                        val newTitleIsGood = !isFileNameOrUrl(channelTitle)
                        
                        // The better title is taken and only non-blank attributes overwrite, so
                        // earlier values survive missing ones.
                        if (currentIsFile && newTitleIsGood) {
                            // Replace file-like name with the good title
                            currentChannelName = channelTitle
                            if (!parsedLogo.isNullOrBlank()) currentLogo = parsedLogo
                            if (!parsedId.isNullOrBlank()) currentTvgId = parsedId
                            if (!parsedTvgName.isNullOrBlank()) currentTvgName = parsedTvgName
                            if (!parsedGroupTitle.isNullOrBlank()) currentGroupTitle = parsedGroupTitle
                        } else if (currentIsFile || newTitleIsGood) {
                            // Make sure to always update if the current one is a filename OR if we have a good title now
                            currentChannelName = channelTitle
                            // Reached when both titles are good, or both are filename-like: the
                            // newer line replaces all fields, nulls included. When the kept title
                            // is good and the new one is filename-like, nothing changes.
                            currentTvgId = parsedId
                            currentTvgName = parsedTvgName
                            currentLogo = parsedLogo
                            currentGroupTitle = parsedGroupTitle
                        }
                    } else {
                        // Normal case: no channel is open, or the earlier one was just flushed, so
                        // this line opens a fresh one.
                        hasPendingChannel = true
                        currentChannelName = channelTitle
                        currentTvgId = parsedId
                        currentTvgName = parsedTvgName
                        currentLogo = parsedLogo
                        currentGroupTitle = parsedGroupTitle
                    }

                    // Inline attributes on #EXTINF set the explicit field and also the canonical
                    // header key, so the header map matches what the directive set.
                    val parsedUserAgent = extractAttribute(EXTINF_USER_AGENT, trimmedLine)
                    if (parsedUserAgent != null) {
                        val trimmed = parsedUserAgent.trim()
                        currentUserAgent = trimmed
                        currentHeaders["User-Agent"] = trimmed
                    }

                    val parsedReferer = extractAttribute(EXTINF_REFERER, trimmedLine)
                    if (parsedReferer != null) {
                        val trimmed = parsedReferer.trim()
                        currentReferer = trimmed
                        currentHeaders["Referer"] = trimmed
                    }

                    val parsedManifestType = extractAttribute(EXTINF_MANIFEST_TYPE, trimmedLine)
                    // Manifest type is lower-cased on every path that sets it, so later
                    // comparisons can be exact.
                    if (parsedManifestType != null) currentManifestType = parsedManifestType.trim().lowercase()

                    val parsedLicenseType = extractAttribute(EXTINF_LICENSE_TYPE, trimmedLine)
                    if (parsedLicenseType != null) currentLicenseType = parsedLicenseType.trim()

                    val parsedLicenseKey = extractAttribute(EXTINF_LICENSE_KEY, trimmedLine)
                    if (parsedLicenseKey != null) currentLicenseKey = parsedLicenseKey.trim()

                } else if (trimmedLine.startsWith("#EXTVLCOPT:", ignoreCase = true)) {
                    // #EXTVLCOPT carries only user agent, referer and manifest type; license
                    // fields come from #EXTINF or #KODIPROP.
                    val parsedUserAgent = extractAttribute(VLC_USER_AGENT, trimmedLine)
                    if (parsedUserAgent != null) {
                        val trimmed = parsedUserAgent.trim()
                        currentUserAgent = trimmed
                        currentHeaders["User-Agent"] = trimmed
                    }

                    val parsedReferer = extractAttribute(VLC_REFERER, trimmedLine)
                    if (parsedReferer != null) {
                        val trimmed = parsedReferer.trim()
                        currentReferer = trimmed
                        currentHeaders["Referer"] = trimmed
                    }

                    val parsedManifestType = extractAttribute(VLC_MANIFEST_TYPE, trimmedLine)
                    if (parsedManifestType != null) currentManifestType = parsedManifestType.trim().lowercase()

                } else if (trimmedLine.startsWith("#EXTHTTP:", ignoreCase = true)) {
                    // 9 is the length of `#EXTHTTP:`, leaving only the JSON object text.
                    val optStr = trimmedLine.substring(9).trim()
                    try {
                        // Keys are copied as given. A non-object payload, or a value that is not a
                        // primitive, throws and is ignored, but keys already copied before the
                        // throw remain.
                        val jsonObj = json.parseToJsonElement(optStr).jsonObject
                        for ((key, value) in jsonObj) {
                            val primitive = value.jsonPrimitive.content
                            currentHeaders[key] = primitive

                            if (key.equals("User-Agent", ignoreCase = true) || key.equals("http-user-agent", ignoreCase = true)) {
                                currentUserAgent = primitive
                            } else if (key.equals("Referer", ignoreCase = true) || key.equals("Referrer", ignoreCase = true) || 
                                       key.equals("http-referrer", ignoreCase = true) || key.equals("http-referer", ignoreCase = true)) {
                                currentReferer = primitive
                            }
                        }
                    } catch (e: Exception) {
                        // Malformed header JSON is ignored
                    }

                } else if (trimmedLine.startsWith("#KODIPROP:", ignoreCase = true)) {
                    // KODIPROP lines may set several fields; each pattern is tried independently
                    // on the same line.
                    val parsedManifestType = extractAttribute(KODI_MANIFEST_TYPE, trimmedLine)
                    if (parsedManifestType != null) currentManifestType = parsedManifestType.trim().lowercase()

                    val parsedLicenseType = extractAttribute(KODI_LICENSE_TYPE, trimmedLine)
                    if (parsedLicenseType != null) currentLicenseType = parsedLicenseType.trim()

                    val parsedLicenseKey = extractAttribute(KODI_LICENSE_KEY, trimmedLine)
                    if (parsedLicenseKey != null) {
                        // A value such as `k1|X-Auth=abc` keeps `k1` as the key and parses the
                        // part after the pipe into the license headers.
                        var kVal = parsedLicenseKey.trim()
                        if (kVal.contains("|")) {
                            val parts = kVal.split("|", limit = 2)
                            parseHeaderString(parts[1], currentLicenseHeaders)
                            kVal = parts[0].trim()
                        }
                        // Repeated license_key lines are joined with commas, e.g. `k1` then `k2`
                        // gives `k1,k2`, instead of being overwritten.
                        currentLicenseKey = if (currentLicenseKey.isNullOrBlank()) kVal else "$currentLicenseKey,$kVal"
                    }

                    val parsedLicenseHeaders = extractAttribute(KODI_LICENSE_HEADERS, trimmedLine)
                    if (parsedLicenseHeaders != null) {
                        parseHeaderString(parsedLicenseHeaders, currentLicenseHeaders)
                    }

                    // These headers go into the stream header map, not the license headers.
                    val parsedStreamHeaders = extractAttribute(KODI_STREAM_HEADERS, trimmedLine)
                    if (parsedStreamHeaders != null) {
                        parseHeaderString(parsedStreamHeaders, currentHeaders)
                    }

                    val parsedUserAgent = extractAttribute(KODI_USER_AGENT, trimmedLine)
                    if (parsedUserAgent != null) {
                        val trimmed = parsedUserAgent.trim()
                        currentUserAgent = trimmed
                        currentHeaders["User-Agent"] = trimmed
                    }

                    val parsedReferer = extractAttribute(KODI_REFERER, trimmedLine)
                    if (parsedReferer != null) {
                        val trimmed = parsedReferer.trim()
                        currentReferer = trimmed
                        currentHeaders["Referer"] = trimmed
                    }
                }

            } else {
                // Comment lines, leftover markers and placeholder lines are dropped before URL
                // handling.
                if (trimmedLine.startsWith("#") ||
                    trimmedLine.startsWith("//") ||
                    trimmedLine.equals("(Play)", ignoreCase = true) ||
                    trimmedLine.equals("(Template)", ignoreCase = true) ||
                    trimmedLine == "0" ||
                    trimmedLine.startsWith("billed-msg=")) {
                    continue
                }

                var url = trimmedLine
                
                if (url.contains("|")) {
                    val parts = url.split("|", limit = 2)
                    var baseUrl = parts[0].trim()
                    if (baseUrl.endsWith("?")) baseUrl = baseUrl.removeSuffix("?")
                    
                    parseHeaderString(parts[1], currentHeaders)

                    // Checked in order, so when several spellings are present the last one listed
                    // wins, e.g. `http-user-agent` over `User-Agent`.
                    currentHeaders["User-Agent"]?.let { currentUserAgent = it }
                    currentHeaders["user-agent"]?.let { currentUserAgent = it }
                    currentHeaders["http-user-agent"]?.let { currentUserAgent = it }
                    
                    currentHeaders["Referer"]?.let { currentReferer = it }
                    currentHeaders["referer"]?.let { currentReferer = it }
                    currentHeaders["Referrer"]?.let { currentReferer = it }
                    currentHeaders["referrer"]?.let { currentReferer = it }
                    currentHeaders["http-referrer"]?.let { currentReferer = it }
                    currentHeaders["http-referer"]?.let { currentReferer = it }
                    
                    // Pipe options may also carry manifest and license fields; a license_key given
                    // here replaces any value collected earlier instead of being joined.
                    currentHeaders["manifest_type"]?.let { currentManifestType = it.lowercase() }
                    currentHeaders["license_type"]?.let { currentLicenseType = it }
                    currentHeaders["license_key"]?.let { currentLicenseKey = it }

                    url = baseUrl
                }

                // Every quote character is removed, not only surrounding ones.
                url = url.trim().replace("\"", "").replace("'", "")

                // Only http, https and rtmp lines become URLs; any other text is ignored without
                // changing state.
                if (url.startsWith("http://", ignoreCase = true) || 
                    url.startsWith("https://", ignoreCase = true) ||
                    url.startsWith("rtmp://", ignoreCase = true)) {
                    
                    // With a channel open, each extra URL becomes an alternate of that channel.
                    if (hasPendingChannel) {
                        pendingUrls.add(url)
                    } else {
                        if (pendingUrls.isNotEmpty()) {
                            flushChannel()
                        }
                        hasPendingChannel = true
                        // A URL with no #EXTINF before it gets a name from its own path, and it
                        // keeps any headers set by directives just before it.
                        currentChannelName = cleanNameFromFilenameOrUrl("", url)
                        pendingUrls.add(url)
                        
                        // A bare URL is emitted at once as a one-URL channel, so a following URL
                        // does not join it.
                        flushChannel()
                    }
                }
            }
        }

        // Emits the last open channel; without this the final entry of the playlist would be lost.
        flushChannel()

        return channels
    }

    /**
     * Returns the first match's group trimmed, with one layer of double then single quotes
     * removed; a present but empty value such as `tvg-logo=""` gives an empty string rather than
     * null, which is why callers test isNullOrBlank.
     */
    private fun extractAttribute(pattern: Pattern, text: String): String? {
        val matcher = pattern.matcher(text)
        return if (matcher.find()) {
            matcher.group(1)?.trim()?.removeSurrounding("\"")?.removeSurrounding("'")?.trim()
        } else {
            null
        }
    }
}
