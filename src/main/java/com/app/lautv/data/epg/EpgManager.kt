/*
 * Keeps an in-memory XMLTV programme guide for channel lists and answers "what is on now, next and
 * today" for each channel. The source can be a built-in download, a user URL or an imported file,
 * and the choice is persisted in SharedPreferences. Every load path ends in
 * parseFileWithAutoDetect, which detects GZIP, streams the XML into temporary maps and then swaps
 * them into the shared ConcurrentHashMaps. The public query methods first resolve a Channel to an
 * EPG channel id through findEpgChannelId, which caches its hits until the next parse. StateFlows
 * expose source, loading state and counts to observers.
 */
package com.app.lautv.data.epg

import android.content.Context
import com.app.lautv.data.model.Channel
import com.app.lautv.data.model.EpgProgram
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * EPG Manager - loads, caches and parses XMLTV EPG data from the default source,
 * a custom URL or a local file (with auto-GZIP support) and matches it to channels.
 */
class EpgManager(
    private val context: Context,
    private val httpClient: OkHttpClient
) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failed load from cancelling later launches; the scope is not
     * cancelled anywhere in this class.
     */
    private val epgScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    // Loads, custom URLs, imports and resets run here one at a time, so no two parses or
    // downloads overlap.
    private val loadDispatcher = Dispatchers.IO.limitedParallelism(1)

    // Store parsed EPG data
    private val epgPrograms = ConcurrentHashMap<String, MutableList<EpgProgram>>()
    /**
     * Maps each EPG channel id to the first display-name seen for it; findEpgChannelId scans it on
     * every cache miss.
     */
    private val epgChannels = ConcurrentHashMap<String, String>() // channelId -> channelName
    /**
     * Only successful matches are stored, because ConcurrentHashMap cannot hold null values, so
     * unmatched channels are searched again on each query.
     */
    private val channelMappingCache = ConcurrentHashMap<String, String>() // cache key -> epgChannelId

    /**
     * Source state is restored in init and changed only by setCustomUrl, importLocalFile and
     * resetToDefault, after a successful load.
     */
    private val _sourceType = MutableStateFlow(EpgSourceType.DEFAULT)
    val sourceType: StateFlow<EpgSourceType> = _sourceType.asStateFlow()

    private val _sourceName = MutableStateFlow("EPG")
    val sourceName: StateFlow<String> = _sourceName.asStateFlow()

    private val _customUrl = MutableStateFlow("")
    val customUrl: StateFlow<String> = _customUrl.asStateFlow()

    private val _isLoaded = MutableStateFlow(false)
    val isLoaded: StateFlow<Boolean> = _isLoaded.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Holds the cache file's modification time, or the import time; a stale-cache fallback leaves
     * it unchanged.
     */
    private val _lastUpdatedTime = MutableStateFlow(0L)
    val lastUpdatedTime: StateFlow<Long> = _lastUpdatedTime.asStateFlow()

    private val _programCount = MutableStateFlow(0)
    val programCount: StateFlow<Int> = _programCount.asStateFlow()

    private val _channelCount = MutableStateFlow(0)
    val channelCount: StateFlow<Int> = _channelCount.asStateFlow()

    companion object {
        const val DEFAULT_EPG_URL = "http://bit.ly/epgsrmn"
        const val DEFAULT_EPG_FALLBACK_URL = "https://kutt.to/vnepg"
        
        // Downloads go to cacheDir, so the system may evict them, while an imported file lives in
        // filesDir and persists.
        private const val DEFAULT_CACHE_FILE = "default_epg.xml.gz"
        private const val CUSTOM_URL_CACHE_FILE = "custom_url_epg.dat"
        private const val CUSTOM_LOCAL_FILE = "custom_local_epg.dat"

        private const val PREFS_NAME = "tvstream_epg_prefs"
        private const val KEY_SOURCE_TYPE = "epg_source_type"
        private const val KEY_CUSTOM_URL = "epg_custom_url"
        private const val KEY_CUSTOM_FILE_NAME = "epg_custom_file_name"

        // Default cache validity duration (4 hours)
        private const val CACHE_VALIDITY_MS = 4 * 60 * 60 * 1000L
    }

    /**
     * Runs before any caller can observe the flows, so the first emitted source state already
     * reflects the saved preferences.
     */
    init {
        // 1. Initialize settings from SharedPreferences
        val savedTypeStr = prefs.getString(KEY_SOURCE_TYPE, EpgSourceType.DEFAULT.name) ?: EpgSourceType.DEFAULT.name
        val savedUrl = prefs.getString(KEY_CUSTOM_URL, "") ?: ""
        val savedFileName = prefs.getString(KEY_CUSTOM_FILE_NAME, "") ?: ""

        _customUrl.value = savedUrl

        // An unknown or corrupted stored type string falls into the else branch and behaves as
        // DEFAULT.
        when (savedTypeStr) {
            EpgSourceType.CUSTOM_URL.name -> {
                _sourceType.value = EpgSourceType.CUSTOM_URL
                _sourceName.value = if (savedUrl.isNotBlank()) savedUrl else "URL Mặc định"
            }
            EpgSourceType.LOCAL_FILE.name -> {
                _sourceType.value = EpgSourceType.LOCAL_FILE
                _sourceName.value = if (savedFileName.isNotBlank()) savedFileName else "File hệ thống"
            }
            else -> {
                _sourceType.value = EpgSourceType.DEFAULT
                _sourceName.value = "EPG"
            }
        }

        // 2. Load initial EPG data on startup
        epgScope.launch {
            // Fire-and-forget: construction returns immediately and isLoaded turns true later, if
            // the load succeeds.
            loadEpgData(forceRefresh = false)
        }
    }

    /**
     * Public method to refresh EPG
     */
    fun refreshEpg(force: Boolean = true) {
        // The default force value of true skips the freshness check and always attempts a download
        // first.
        epgScope.launch {
            loadEpgData(force)
        }
    }

    /**
     * Central method to coordinate loading based on chosen source type
     */
    private suspend fun loadEpgData(forceRefresh: Boolean) = withContext(loadDispatcher) {
        if (_isLoading.value) return@withContext // prevent concurrent loads
        _isLoading.value = true
        
        try {
            when (_sourceType.value) {
                EpgSourceType.DEFAULT -> {
                    loadDefaultEpg(forceRefresh)
                }
                EpgSourceType.CUSTOM_URL -> {
                    loadCustomUrlEpg(forceRefresh)
                }
                EpgSourceType.LOCAL_FILE -> {
                    loadLocalFileEpg()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Runs on success, early return and exception alike, so isLoading never stays stuck at
            // true after this method.
            _isLoading.value = false
        }
    }

    /**
     * Load Default EPG
     */
    private fun loadDefaultEpg(forceRefresh: Boolean) {
        // This file is loaded in any of three ways: as fresh cache, as a new download, or as stale
        // cache when no download could be parsed.
        val cacheFile = File(context.cacheDir, DEFAULT_CACHE_FILE)
        
        // Fresh means non-empty and younger than 14,400,000 ms; a file written 3 hours ago is
        // 10,800,000 ms old and is still reused.
        val isCacheFresh = cacheFile.exists() && 
                          cacheFile.length() > 0 && 
                          (System.currentTimeMillis() - cacheFile.lastModified() < CACHE_VALIDITY_MS)
                          
        if (isCacheFresh && !forceRefresh) {
            val parsed = parseFileWithAutoDetect(cacheFile)
            if (parsed) {
                _lastUpdatedTime.value = cacheFile.lastModified()
                _isLoaded.value = true
                return
            }
        }

        // Try downloading the default EPG; stop after the first successful download
        val urls = listOf(DEFAULT_EPG_URL, DEFAULT_EPG_FALLBACK_URL)
        // Tries each URL in order; a download that succeeds ends the loop whether or not it
        // parses.
        for (url in urls) {
            val success = downloadToFile(url, cacheFile)
            if (success) {
                val parsed = parseFileWithAutoDetect(cacheFile)
                if (parsed) {
                    _lastUpdatedTime.value = cacheFile.lastModified()
                    _isLoaded.value = true
                    return
                }
                // A downloaded file that fails to parse is not retried from the next URL; control
                // drops to the stale-cache attempt below.
                break
            }
        }

        // Fallback: if downloading failed but cache exists, try to load stale cache
        if (cacheFile.exists() && cacheFile.length() > 0) {
            // The stale path sets isLoaded but keeps the previous lastUpdatedTime.
            if (parseFileWithAutoDetect(cacheFile)) {
                _isLoaded.value = true
            }
        }
    }

    /**
     * Load custom URL EPG
     */
    private fun loadCustomUrlEpg(forceRefresh: Boolean) {
        // Reads the in-memory URL, which init restored from preferences and setCustomUrl updates.
        val urlStr = _customUrl.value.trim()
        // A blank URL serves the default EPG while sourceType stays CUSTOM_URL.
        if (urlStr.isBlank()) {
            loadDefaultEpg(forceRefresh)
            return
        }

        val cacheFile = File(context.cacheDir, CUSTOM_URL_CACHE_FILE)
        val isCacheFresh = cacheFile.exists() && 
                          cacheFile.length() > 0 && 
                          (System.currentTimeMillis() - cacheFile.lastModified() < CACHE_VALIDITY_MS)
                          
        // Uses the same 4-hour freshness rule and the same three-stage order as loadDefaultEpg,
        // but downloads from a single URL.
        if (isCacheFresh && !forceRefresh) {
            if (parseFileWithAutoDetect(cacheFile)) {
                _lastUpdatedTime.value = cacheFile.lastModified()
                _isLoaded.value = true
                return
            }
        }

        // downloadToFile only replaces cacheFile on success, so a failed download leaves the
        // previous cache in place for the fallback below.
        if (downloadToFile(urlStr, cacheFile)) {
            if (parseFileWithAutoDetect(cacheFile)) {
                _lastUpdatedTime.value = cacheFile.lastModified()
                _isLoaded.value = true
                return
            }
        }
        
        // Fallback to stale cache if exists
        if (cacheFile.exists() && cacheFile.length() > 0) {
            if (parseFileWithAutoDetect(cacheFile)) {
                _isLoaded.value = true
            }
        }
    }

    /**
     * Load local file EPG
     */
    private fun loadLocalFileEpg() {
        // Local files never expire: they are parsed on every load, with no freshness check.
        val localFile = File(context.filesDir, CUSTOM_LOCAL_FILE)
        // If the file is missing or unparsable, the default EPG is loaded without forcing, and
        // sourceType stays LOCAL_FILE.
        if (localFile.exists() && localFile.length() > 0) {
            if (parseFileWithAutoDetect(localFile)) {
                _lastUpdatedTime.value = localFile.lastModified()
                _isLoaded.value = true
                return
            }
        }
        
        // Fallback to default
        loadDefaultEpg(false)
    }

    /**
     * Set custom URL source
     */
    suspend fun setCustomUrl(url: String): Result<Int> = withContext(loadDispatcher) {
        // Blank input fails before any state changes, so isLoading is never set in that case.
        val cleanUrl = url.trim()
        if (cleanUrl.isBlank()) {
            return@withContext Result.failure(Exception("URL EPG tidak boleh kosong"))
        }

        // Sets the loading flag directly; loadDispatcher keeps any other load from running
        // meanwhile.
        _isLoading.value = true
        try {
            // Downloads into a side file that becomes the custom-URL cache, which loadCustomUrlEpg
            // reuses, only once the URL validates here.
            val tempDatFile = File(context.cacheDir, "$CUSTOM_URL_CACHE_FILE.new")
            val success = downloadToFile(cleanUrl, tempDatFile)
            
            if (!success) {
                _isLoading.value = false
                return@withContext Result.failure(Exception("Gagal mengunduh file EPG dari URL yang dimasukkan"))
            }

            val parsed = parseFileWithAutoDetect(tempDatFile)
            // A parse that succeeds but yields zero programmes is rejected, because
            // parseFileWithAutoDetect returns true for any well-formed file.
            if (parsed && _programCount.value != 0) {
                _sourceType.value = EpgSourceType.CUSTOM_URL
                _customUrl.value = cleanUrl
                _sourceName.value = cleanUrl
                tempDatFile.renameTo(File(context.cacheDir, CUSTOM_URL_CACHE_FILE))
                
                // Preferences are written only after validation; the chosen source survives
                // restarts through init.
                prefs.edit()
                    .putString(KEY_SOURCE_TYPE, EpgSourceType.CUSTOM_URL.name)
                    .putString(KEY_CUSTOM_URL, cleanUrl)
                    .apply()

                _lastUpdatedTime.value = System.currentTimeMillis()
                _isLoaded.value = true
                _isLoading.value = false
                return@withContext Result.success(_programCount.value)
            } else {
                tempDatFile.delete()
                _isLoading.value = false
                loadEpgData(forceRefresh = false) // the rejected parse replaced the guide in use
                return@withContext Result.failure(Exception("Format file EPG tidak valid atau tidak berisi jadwal XMLTV"))
            }
        } catch (e: Exception) {
            _isLoading.value = false
            return@withContext Result.failure(e)
        }
    }

    /**
     * Import from a local file given as an InputStream
     */
    suspend fun importLocalFile(inputStream: InputStream, displayName: String): Result<Int> = withContext(loadDispatcher) {
        // The caller owns inputStream and it is not closed here; importFromFilePath closes its own
        // stream through use.
        _isLoading.value = true
        try {
            // The copy is staged in a .tmp file so the previously imported file stays intact until
            // the new one validates.
            val datFile = File(context.filesDir, CUSTOM_LOCAL_FILE)
            val tempDatFile = File(context.filesDir, "custom_local_epg.dat.tmp")
            
            // Copy stream to temp file
            FileOutputStream(tempDatFile).use { out ->
                inputStream.copyTo(out)
            }

            // Anything under 50 bytes is rejected before parsing is attempted.
            if (tempDatFile.length() < 50) {
                tempDatFile.delete()
                _isLoading.value = false
                return@withContext Result.failure(Exception("File terlalu kecil atau kosong"))
            }

            // The parse loads the temp file into memory before the swap, so the live guide already
            // reflects the new data by the rename.
            val parsed = parseFileWithAutoDetect(tempDatFile)
            if (parsed && _programCount.value != 0) {
                // Swap temp to real file
                if (datFile.exists()) datFile.delete()
                // The in-memory data is already loaded, so later startups read datFile through
                // loadLocalFileEpg.
                tempDatFile.renameTo(datFile)
                
                val finalName = if (displayName.isBlank()) "File EPG Lokal" else displayName
                _sourceType.value = EpgSourceType.LOCAL_FILE
                _sourceName.value = finalName
                
                prefs.edit()
                    .putString(KEY_SOURCE_TYPE, EpgSourceType.LOCAL_FILE.name)
                    .putString(KEY_CUSTOM_FILE_NAME, finalName)
                    .apply()

                _lastUpdatedTime.value = System.currentTimeMillis()
                _isLoaded.value = true
                _isLoading.value = false
                return@withContext Result.success(_programCount.value)
            } else {
                tempDatFile.delete()
                _isLoading.value = false
                loadEpgData(forceRefresh = false) // the rejected parse replaced the guide in use
                return@withContext Result.failure(Exception("Format file EPG tidak valid atau tidak berisi jadwal XMLTV"))
            }
        } catch (e: Exception) {
            _isLoading.value = false
            return@withContext Result.failure(e)
        }
    }

    /**
     * Import directly from a file path
     */
    suspend fun importFromFilePath(filePath: String): Result<Int> = withContext(Dispatchers.IO) {
        // Surrounding whitespace is trimmed from the path; directories and unreadable files are
        // rejected up front.
        val file = File(filePath.trim())
        if (!file.exists() || !file.canRead() || file.isDirectory) {
            return@withContext Result.failure(Exception("File tidak ditemukan atau tidak dapat dibaca: $filePath"))
        }
        
        // The catch handles failures to open the file, because importLocalFile reports its own
        // errors as a Result.
        return@withContext try {
            FileInputStream(file).use { fis ->
                importLocalFile(fis, file.name)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Reset to default mode
     */
    suspend fun resetToDefault(): Result<Int> = withContext(loadDispatcher) {
        // No try block, so an exception from loadDefaultEpg propagates to the caller and leaves
        // isLoading true.
        _isLoading.value = true
        _sourceType.value = EpgSourceType.DEFAULT
        _sourceName.value = "EPG mặc định"
        
        // Only the type is rewritten; the stored custom URL and file name stay, so they are
        // restored if that type is chosen again.
        prefs.edit().putString(KEY_SOURCE_TYPE, EpgSourceType.DEFAULT.name).apply()
        
        // A forced refresh downloads again even when the cache is fresh, and falls back to stale
        // cache only if that fails.
        loadDefaultEpg(true)
        _isLoading.value = false
        return@withContext Result.success(_programCount.value)
    }

    /**
     * Download URL to file through a temporary file, with a smart-TV User-Agent header
     */
    private fun downloadToFile(urlStr: String, targetFile: File): Boolean {
        // Every exception becomes false, so callers see only success or failure, never the cause.
        return try {
            val request = Request.Builder()
                .url(urlStr)
                .header("User-Agent", "Mozilla/5.0 (SMART-TV; LINUX; Tizen 10.0) AppleWebKit/537.36 (KHTML, like Gecko) 130.0.6723.116/10.0 TV Safari/537.36")
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build()

            // execute() blocks the calling thread; every caller runs on Dispatchers.IO.
            val response = httpClient.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                return false
            }

            // FORCE_NETWORK above bypasses OkHttp's response cache, so each refresh really fetches
            // from the server.
            val body = response.body ?: return false
            body.byteStream().use { inputStream ->
                // Write stream to a temporary file first
                val tempFile = File(targetFile.parentFile ?: context.cacheDir, targetFile.name + ".tmp")
                FileOutputStream(tempFile).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
                
                // A body of 100 bytes or less counts as failure, which filters out empty or error
                // bodies, and the existing target is then kept.
                if (tempFile.exists() && tempFile.length() > 100) {
                    if (targetFile.exists()) targetFile.delete()
                    tempFile.renameTo(targetFile)
                    true
                } else {
                    false
                }
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Checks whether file is compressed GZIP using first bytes signature, then parses.
     */
    private fun parseFileWithAutoDetect(file: File): Boolean {
        // Files under 20 bytes are rejected without opening them.
        if (!file.exists() || file.length() < 20) return false
        
        return try {
            FileInputStream(file).use { fis ->
                val buffered = BufferedInputStream(fis)
                // mark and reset let the two signature bytes be read again, so the parser still
                // sees the stream from its first byte.
                buffered.mark(4)
                val signature = ByteArray(2)
                val read = buffered.read(signature, 0, 2)
                buffered.reset()

                // Check gzip signature (1f 8b)
                val isGzip = read >= 2 && 
                             signature[0] == 0x1f.toByte() && 
                             signature[1] == 0x8b.toByte()

                // 0x1f 0x8b is the standard GZIP magic number; any other start is parsed as plain
                // XML, whatever the file name says.
                val inputStream = if (isGzip) {
                    GZIPInputStream(buffered)
                } else {
                    buffered
                }

                // Closing the outer stream closes the buffered and file streams underneath it.
                inputStream.use { stream ->
                    parseXmltv(stream)
                }
            }
            // True only means no exception was thrown; a well-formed file with zero programmes
            // also returns true.
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Parse XMLTV using pull-parser streams efficiently
     */
    private fun parseXmltv(inputStream: InputStream) {
        // A new parser per call keeps concurrent parses from sharing parser state.
        val factory = XmlPullParserFactory.newInstance()
        factory.isNamespaceAware = false
        val parser = factory.newPullParser()
        parser.setInput(inputStream, "UTF-8")

        // Building into local maps means an exception partway through leaves the previously
        // published guide untouched.
        val tempChannels = HashMap<String, String>()
        val tempPrograms = HashMap<String, MutableList<EpgProgram>>()

        // One flat loop with state variables handles the nesting of channel, display-name,
        // programme, title and desc, instead of recursion.
        var eventType = parser.eventType
        var currentChannelId: String? = null
        var currentTitle = ""
        var currentDesc = ""
        var currentStartStr: String? = null
        var currentStopStr: String? = null
        var currentProgTvgId: String? = null
        // Remembers the innermost open tag so a TEXT event can be attributed to it; it is reset at
        // every end tag.
        var tagName = ""

        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    tagName = parser.name
                    when (tagName) {
                        "channel" -> {
                            // A channel without an id attribute yields null here, so its display
                            // names are ignored.
                            currentChannelId = parser.getAttributeValue(null, "id")
                        }
                        "programme" -> {
                            currentStartStr = parser.getAttributeValue(null, "start")
                            currentStopStr = parser.getAttributeValue(null, "stop")
                            currentProgTvgId = parser.getAttributeValue(null, "channel")
                            currentTitle = ""
                            currentDesc = ""
                        }
                    }
                }
                XmlPullParser.TEXT -> {
                    // Whitespace-only text between tags is skipped, so indentation never
                    // overwrites tagName-based values.
                    val text = parser.text?.trim() ?: ""
                    if (text.isNotEmpty()) {
                        when (tagName) {
                            "display-name" -> {
                                // The first display-name wins; later alternative names for the
                                // same channel id are ignored.
                                if (currentChannelId != null && !tempChannels.containsKey(currentChannelId)) {
                                    tempChannels[currentChannelId] = text
                                }
                            }
                            "title" -> {
                                // Title and desc count only inside a programme that has a channel
                                // attribute; if one programme has several titles, the last one
                                // wins.
                                if (currentProgTvgId != null) {
                                    currentTitle = text
                                }
                            }
                            "desc" -> {
                                if (currentProgTvgId != null) {
                                    currentDesc = text
                                }
                            }
                        }
                    }
                }
                // Only programme and channel end tags change per-element state; other end tags
                // just clear tagName.
                XmlPullParser.END_TAG -> {
                    val endTag = parser.name
                    if (endTag == "programme") {
                        val channelIdKey = currentProgTvgId
                        // A programme is dropped if it lacks a channel, a non-blank title or
                        // either time attribute.
                        if (channelIdKey != null && currentTitle.isNotBlank() && currentStartStr != null && currentStopStr != null) {
                            val startTime = parseXmltvDate(currentStartStr)
                            val endTime = parseXmltvDate(currentStopStr)

                            if (startTime != null && endTime != null) {
                                val program = EpgProgram(
                                    channelId = channelIdKey,
                                    title = currentTitle,
                                    description = currentDesc,
                                    startTimeEpoch = startTime,
                                    endTimeEpoch = endTime
                                )
                                // Programmes are grouped by the raw channel attribute, which must
                                // match a channel id for findEpgChannelId to resolve it.
                                tempPrograms.getOrPut(channelIdKey) { mutableListOf() }.add(program)
                            }
                        }
                        // The reset happens whether or not the programme was kept, so values never
                        // leak into the next programme.
                        currentTitle = ""
                        currentDesc = ""
                        currentStartStr = null
                        currentStopStr = null
                        currentProgTvgId = null
                    } else if (endTag == "channel") {
                        currentChannelId = null
                    }
                    // Text that follows a closed element is not attributed to it.
                    tagName = ""
                }
            }
            eventType = parser.next()
        }

        // Sort programs by start time and count them
        var totalPrograms = 0
        // Sorting by start time is what lets the query methods take the first match as the
        // earliest programme.
        val finalizedPrograms = HashMap<String, MutableList<EpgProgram>>()
        tempPrograms.forEach { (tvgId, progList) ->
            progList.sortBy { it.startTimeEpoch }
            finalizedPrograms[tvgId] = progList
            totalPrograms += progList.size
        }

        // Each parse fully replaces the old channels and programmes; nothing is merged between
        // sources.
        epgChannels.clear()
        epgChannels.putAll(tempChannels)

        epgPrograms.clear()
        epgPrograms.putAll(finalizedPrograms)

        // Cached ids may not exist in the new data, so keeping them would return stale matches.
        channelMappingCache.clear() // mappings must be rebuilt for the new data

        _channelCount.value = tempChannels.size
        _programCount.value = totalPrograms
    }

    /**
     * Returns epoch milliseconds, or null when neither format matches.
     */
    private fun parseXmltvDate(dateStr: String): Long? {
        val cleaned = dateStr.trim()
        return try {
            // Matches 14 digits, a space and a numeric offset such as +0700; a new formatter per
            // call avoids sharing a non-thread-safe SimpleDateFormat.
            val sdf = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
            val date = sdf.parse(cleaned)
            date?.time
        } catch (e: Exception) {
            try {
                // Try without timezone offset
                val sdf2 = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
                // Reached when the first parse throws; without an offset, the time is read in the
                // device's default time zone.
                val date = sdf2.parse(cleaned)
                date?.time
            } catch (e2: Exception) {
                null
            }
        }
    }

    /**
     * Finds the matching EPG Channel ID for a given Channel.
     * Prioritizes tvg-id, and enhances matching to any channel whose ID begins with "${tvgId}."
     */
    fun findEpgChannelId(channel: Channel): String? {
        // Channels in these categories never get EPG data, and they are not cached either.
        if (channel.category == "⚽ LIVE" || channel.category.contains("Bóng đá", ignoreCase = true)) {
            return null // Skip match for live sports category
        }

        // The key includes id, name and tvgId, so renaming a channel or changing its tvgId forces
        // a new lookup.
        val cacheKey = "${channel.id}_${channel.name}_${channel.tvgId}"
        val cachedResult = channelMappingCache[cacheKey]
        // Cache hits skip all four matching stages below.
        if (cachedResult != null) return cachedResult

        // Stages run from strictest to loosest, and the first hit wins; within a stage, ties
        // depend on map iteration order.
        val tvgId = channel.tvgId?.trim()?.lowercase() ?: ""
        val channelName = channel.name.trim()
        val cleanName = cleanName(channelName)

        // 1. Exact match or prefix match on tvgId (allows matching "162.api" with "162")
        if (tvgId.isNotBlank()) {
            // Matches tvgId "162" against EPG id "162" or "162.api", but not "1625".
            epgChannels.keys.forEach { epgChannelId ->
                if (epgChannelId.equals(tvgId, ignoreCase = true) || epgChannelId.lowercase().startsWith("${tvgId}.")) {
                    channelMappingCache[cacheKey] = epgChannelId
                    return epgChannelId
                }
            }
        }

        // 2. Exact name match on display names
        epgChannels.forEach { (epgId, displayName) ->
            if (displayName.equals(channelName, ignoreCase = true)) {
                channelMappingCache[cacheKey] = epgId
                return epgId
            }
        }

        // 3. Match cleaned names
        epgChannels.forEach { (epgId, displayName) ->
            val cleanEpgName = cleanName(displayName)
            // Two-way prefix match: cleaned "vtv1" matches cleaned EPG names "vtv1" or "vtv", and
            // a cleaned EPG name of "vtv1sd" would match a channel named "vtv".
            if (cleanEpgName.isNotEmpty() && cleanName.isNotEmpty() && (cleanEpgName == cleanName || cleanName.startsWith(cleanEpgName) || cleanEpgName.startsWith(cleanName))) {
                channelMappingCache[cacheKey] = epgId
                return epgId
            }
        }

        // 4. Contains check under cleaned names
        epgChannels.forEach { (epgId, displayName) ->
            val cleanEpgName = cleanName(displayName)
            // Requiring at least 3 characters keeps very short EPG names such as "k1" from
            // matching inside many channel names.
            if (cleanEpgName.length >= 3 && cleanName.contains(cleanEpgName)) {
                channelMappingCache[cacheKey] = epgId
                return epgId
            }
        }

        // No match returns null, and the null is not cached.
        return null
    }

    /**
     * Example: "VTV1 HD (backup)" becomes "vtv1 hd (backup)", then "vtv1 hd " without the
     * parentheses, then "vtv1  " without "hd", and finally "vtv1".
     */
    private fun cleanName(name: String): String {
        var result = name.lowercase()
        // The lazy patterns remove each bracketed or parenthesised group separately, rather than
        // everything from the first opening bracket to the last closing one.
        result = result.replace(Regex("\\[.*?\\]|\\(.*?\\)"), "") // Remove pairs of parentheses/brackets
        // Word boundaries mean "tv" is removed as a separate word but kept inside "vtv1".
        result = result.replace(Regex("\\b(fhd|hd|sd|4k|uhd|1080p|720p|hevc|vip|itz|play|indo|vietnam|tv)\\b"), "")
        // Spaces and punctuation go last, so the word-boundary step above still sees word
        // separators.
        result = result.replace(Regex("[^a-z0-9]"), "") // Retain alphanumeric chars only
        return result.trim()
    }

    /**
     * Get current program playing on channel
     */
    fun getCurrentProgram(channel: Channel): EpgProgram? {
        // Returns null both when no EPG channel matches and when the matched id has no programmes.
        val epgId = findEpgChannelId(channel) ?: return null
        val programs = epgPrograms[epgId] ?: return null
        val now = System.currentTimeMillis()
        
        // Prefers the programme covering now, with start inclusive and end exclusive; otherwise it
        // takes the first programme that isUpcoming reports true for.
        return programs.firstOrNull {
            now >= it.startTimeEpoch && now < it.endTimeEpoch
        } ?: programs.firstOrNull { it.isUpcoming() } // Next program if no current
    }

    /**
     * Get upcoming/next program
     */
    fun getNextProgram(channel: Channel): EpgProgram? {
        // Uses the same channel resolution as getCurrentProgram, so both always describe the same
        // EPG channel.
        val epgId = findEpgChannelId(channel) ?: return null
        val programs = epgPrograms[epgId] ?: return null
        val now = System.currentTimeMillis()
        
        // With A from 10:00 to 11:00 and B from 11:00 to 12:00, a time of 10:30 gives index 0 and
        // returns B.
        val currentIndex = programs.indexOfFirst { 
            now >= it.startTimeEpoch && now < it.endTimeEpoch 
        }
        
        // If nothing covers now, because of a gap or the end of the data, the first programme
        // starting after now is returned; if the current one is last, the search finds nothing
        // later and returns null.
        return if (currentIndex != -1 && currentIndex + 1 < programs.size) {
            programs[currentIndex + 1]
        } else {
            programs.firstOrNull { it.startTimeEpoch > now }
        }
    }

    /**
     * Get the schedule of channel EPG programs (filtered to past 6 hours + upcoming 24h)
     */
    fun getDailySchedule(channel: Channel): List<EpgProgram> {
        // An unmatched channel gets an empty list rather than null.
        val epgId = findEpgChannelId(channel) ?: return emptyList()
        val programs = epgPrograms[epgId] ?: return emptyList()
        val now = System.currentTimeMillis()
        // 21,600,000 ms back and 86,400,000 ms ahead of now.
        val past6h = now - (6 * 3600 * 1000L)
        val next24h = now + (24 * 3600 * 1000L)
        // An overlap test: a programme ending 5 hours ago is kept, while one starting 25 hours
        // ahead is dropped; the sorted order carries over from the stored list.
        return programs.filter { it.endTimeEpoch >= past6h && it.startTimeEpoch <= next24h }
    }
}
