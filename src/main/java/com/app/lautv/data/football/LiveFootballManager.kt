package com.app.lautv.data.football

import android.content.Context
import com.app.lautv.data.model.Channel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request

class LiveFootballManager(private val context: Context) {
    private val prefs = context.getSharedPreferences("live_football_prefs", Context.MODE_PRIVATE)
    private val scope = CoroutineScope(Dispatchers.IO)
    private val json = Json { 
        ignoreUnknownKeys = true
        isLenient = true
    }
    
    private val _liveChannels = MutableStateFlow<List<Channel>>(emptyList())
    val liveChannels: StateFlow<List<Channel>> = _liveChannels.asStateFlow()
    
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    private val _statusMessage = MutableStateFlow<String?>(null)
    val statusMessage: StateFlow<String?> = _statusMessage.asStateFlow()

    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .followRedirects(true)
            .followSslRedirects(true)
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    private var periodicJob: Job? = null

    init {
        // Drop any persisted match cache
        prefs.edit().remove("cached_matches_json").apply()
        
        // Forget a stored domain that points at a block page
        val activeDom = prefs.getString("xoilac_active_domain", null)
        if (activeDom != null) {
            val domainLower = activeDom.lowercase()
            if (domainLower.contains("starlink") || 
                domainLower.contains("blocked") || 
                domainLower.contains("365") || 
                domainLower.contains("positif")) {
                prefs.edit().remove("xoilac_active_domain").apply()
            }
        }
        
        // Show cached matches on startup if any remain
        val cachedMatches = loadCachedMatches()
        if (cachedMatches.isNotEmpty()) {
            _liveChannels.value = cachedMatches
        }
        
        // Start immediate synchronization of dynamic match schedule
        refreshLiveFootball()
        
        // Start Periodic Auto-Refresh mechanism
        startPeriodicRefresh()
    }

    private fun isMatchBlacklisted(text: String): Boolean {
        val lowerTitle = text.lowercase()
        for (regex in BLACKLIST_REGEX) {
            if (regex.matcher(lowerTitle).find()) {
                return true
            }
        }
        return false
    }

    fun getActiveDomain(): String {
        return prefs.getString("xoilac_active_domain", DEFAULT_XOILAC_DOMAIN) ?: DEFAULT_XOILAC_DOMAIN
    }

    private fun saveCachedMatches(matches: List<Channel>) {
        try {
            val filtered = matches.filter { !isMatchBlacklisted(it.name) }
            if (filtered.isNotEmpty()) {
                val encoded = json.encodeToString(ListSerializer(Channel.serializer()), filtered)
                prefs.edit().putString("cached_matches_json", encoded).apply()
            }
        } catch (e: Exception) {}
    }

    private fun loadCachedMatches(): List<Channel> {
        return try {
            val encoded = prefs.getString("cached_matches_json", null)
            if (!encoded.isNullOrBlank()) {
                val list = json.decodeFromString(ListSerializer(Channel.serializer()), encoded)
                list.filter { !isMatchBlacklisted(it.name) }
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun saveActiveDomain(domain: String) {
        val cleanDomain = domain.trim().removeSuffix("/")
        val lowerDomain = cleanDomain.lowercase()
        
        if (cleanDomain.isNotBlank() && 
            !lowerDomain.contains("blocked") && 
            !lowerDomain.contains("starlink") &&
            !lowerDomain.contains("positif") &&
            !lowerDomain.contains("mercusuar")) {
            prefs.edit().putString("xoilac_active_domain", cleanDomain).apply()
        }
    }

    private fun startPeriodicRefresh() {
        periodicJob?.cancel()
        periodicJob = scope.launch {
            // Refresh silently every 75 seconds
            while (isActive) {
                delay(75_000L) // 75 Seconds Interval
                fetchOnlineLiveMatches(true)
            }
        }
    }

    fun updatePlaylistSportsChannels(channels: List<Channel>) {
        // Intentionally does nothing.
    }

    fun refreshLiveFootball() {
        scope.launch {
            fetchOnlineLiveMatches(false)
        }
    }

    private suspend fun fetchOnlineLiveMatches(isSilent: Boolean) {
        if (!isSilent) {
            _isLoading.value = true
            _statusMessage.value = "Đang cập nhật lịch & phát sóng trực tiếp bóng đá..."
        }
        
        try {
            fetchFromXoilacEngine()
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                if (_liveChannels.value.isEmpty()) {
                    val cached = loadCachedMatches()
                    if (cached.isNotEmpty()) {
                        _liveChannels.value = cached
                    }
                }
                _isLoading.value = false
                if (!isSilent) {
                    _statusMessage.value = "Koneksi siaran bola: ${e.localizedMessage}"
                }
            }
        }
    }

    private suspend fun fetchFromXoilacEngine() {
        withContext(Dispatchers.IO) {
            val currentDomain = getActiveDomain()
            val allDomains = mutableListOf(currentDomain)
            DOMAIN_MIRRORS.forEach { if (!allDomains.contains(it)) allDomains.add(it) }

            var activeWorkingDomain: String? = null
            val htmlList = mutableListOf<String>()

            for (domain in allDomains) {
                try {
                    val request = Request.Builder()
                        .url(domain)
                        .header("User-Agent", "Mozilla/5.0 (SMART-TV; LINUX; Tizen 10.0) AppleWebKit/537.36 (KHTML, like Gecko) 130.0.6723.116/10.0 TV Safari/537.36")
                        .header("Accept-Language", "vi,en-US;q=0.9,en;q=0.8")
                        // CACHE AVOIDANCE OVERRIDES
                        .cacheControl(CacheControl.FORCE_NETWORK)
                        .header("Cache-Control", "no-cache, no-store, must-revalidate")
                        .header("Pragma", "no-cache")
                        .build()

                    val response = okHttpClient.newCall(request).execute()
                    if (response.isSuccessful) {
                        val finalUrl = response.request.url.toString().lowercase()
                        
                        // Skip responses that ended up on a block page
                        if (finalUrl.contains("blocked") || finalUrl.contains("starlink") || finalUrl.contains("positif") || finalUrl.contains("mercusuar")) {
                            response.close()
                            continue
                        }

                        val bodyString = response.body?.string() ?: ""
                        if (bodyString.contains("match-child") || bodyString.contains("grid-match")) {
                            activeWorkingDomain = response.request.url.scheme + "://" + response.request.url.host
                            saveActiveDomain(activeWorkingDomain)
                            break
                        }
                    } else response.close()
                } catch (e: Exception) {
                    // Try next mirror
                }
            }

            val workingBase = activeWorkingDomain ?: currentDomain
            
            if (activeWorkingDomain != null) {
                // Fetch the listing pages concurrently
                val pagesToScan = 1..1

                val deferredResponses = pagesToScan.map { page ->
                    async {
                        fetchPageResults(workingBase, page)
                    }
                }
                
                val successfulPages = deferredResponses.awaitAll().filterNotNull()
                htmlList.addAll(successfulPages)
            }

            val parsedItems = parseAndFilterXoilacHtml(htmlList, workingBase)

            if (parsedItems.isNotEmpty()) {
                // Publish the schedule before the stream URLs are resolved
                val instantChannels = parsedItems.map { item ->
                    val name = if (item.isLive) "${item.home} vs ${item.away}" else "${item.formattedTime} | ${item.home} vs ${item.away}"

                    if (isMatchBlacklisted(name) || isMatchBlacklisted(item.league)) return@map null

                    Channel(
                        id = "xoilac_${item.mid}",
                        name = name,
                        streamUrl = item.detailUrl,
                        candidateUrls = if (item.detailUrl.isNotBlank()) listOf(item.detailUrl) else emptyList(),
                        logoUrl = item.compLogo,
                        category = "⚽ LIVE",
                        userAgent = "Mozilla/5.0 (SMART-TV; LINUX; Tizen 10.0) AppleWebKit/537.36 (KHTML, like Gecko) 130.0.6723.116/10.0 TV Safari/537.36",
                        referer = "${workingBase}/"
                    )
                }.filterNotNull()
                
                withContext(Dispatchers.Main) {
                    _liveChannels.value = instantChannels
                }
            }

            // Resolve the stream URLs of the parsed matches
            val resolvedChannels = preResolveLiveStreams(parsedItems, workingBase)
            
            withContext(Dispatchers.Main) {
                if (resolvedChannels.isNotEmpty()) {
                    _liveChannels.value = resolvedChannels
                    saveCachedMatches(resolvedChannels)
                }
                _isLoading.value = false
            }
        }
    }

    private suspend fun preResolveLiveStreams(items: List<ParsedMatchItem>, baseDomain: String): List<Channel> {
        return withContext(Dispatchers.IO) {
            items.map { item ->
                async {
                    val name = if (item.isLive) "${item.home} vs ${item.away}" else "${item.formattedTime} | ${item.home} vs ${item.away}"
                    if (isMatchBlacklisted(name) || isMatchBlacklisted(item.league)) return@async null

                    val resolved = if (item.detailUrl.isNotBlank()) resolveXoilacStreamUrl(item.detailUrl, baseDomain) else null
                    val streamUrl = resolved?.first ?: item.detailUrl

                    Channel(
                        id = "xoilac_${item.mid}",
                        name = name,
                        streamUrl = streamUrl,
                        candidateUrls = if (streamUrl.isNotBlank()) listOf(streamUrl) else emptyList(),
                        logoUrl = item.compLogo,
                        category = "⚽ LIVE",
                        userAgent = "Mozilla/5.0 (SMART-TV; LINUX; Tizen 10.0) AppleWebKit/537.36 (KHTML, like Gecko) 130.0.6723.116/10.0 TV Safari/537.36",
                        referer = resolved?.second ?: "${baseDomain}/"
                    )
                }
            }.awaitAll().filterNotNull()
        }
    }

    private data class ParsedMatchItem(
        val mid: String,
        val isLive: Boolean,
        val isHot: Boolean,
        val status: Int,
        val runtime: Long,
        val league: String,
        val home: String,
        val away: String,
        val formattedTime: String,
        val detailUrl: String,
        val compLogo: String?
    )

    private fun parseAndFilterXoilacHtml(htmlList: List<String>, baseDomain: String): List<ParsedMatchItem> {
        val startTagPattern = Pattern.compile(
            "id=\"match-child-([a-zA-Z0-9_\\-]+)\"([^>]*?)>(.*?)(?=(?:id=\"match-child-|\\Z))",
            Pattern.DOTALL or Pattern.MULTILINE
        )
        
        val uniqueUids = mutableSetOf<String>()
        val resultItems = mutableListOf<ParsedMatchItem>()

        val currentUnixTs = System.currentTimeMillis() / 1000L

        val idFormat = SimpleDateFormat("HH:mm - dd/MM", Locale.forLanguageTag("id-ID"))
        idFormat.timeZone = TimeZone.getDefault()

        htmlList.forEach { html ->
            val startMatcher = startTagPattern.matcher(html)
            while (startMatcher.find()) {
                val uid = startMatcher.group(1) ?: continue
                if (uid in uniqueUids) continue
                uniqueUids.add(uid)

                val attrsString = startMatcher.group(2) ?: ""
                val innerHtml = startMatcher.group(3) ?: ""

                // 1. STATUS ATTRIBUTE: parsed, but not used for filtering.
                val statusPattern = Pattern.compile("data-status=\"(\\d+)\"", Pattern.DOTALL or Pattern.CASE_INSENSITIVE)
                val statusMatcher = statusPattern.matcher(attrsString)
                if (statusMatcher.find()) {
                    statusMatcher.group(1)?.toInt()
                }

                // 2. STRICT SPORT FILTER: Must be football.
                val isFootball = attrsString.contains("data-sport=\"football\"") || innerHtml.contains("grid-match-football")
                if (!isFootball) continue

                // 3. HOT FLAG
                val isHot = Regex("data-hot=\"0*[1-9]").containsMatchIn(attrsString) || Regex("(?<![\\w-])hot(?![\\w-])").containsMatchIn(attrsString.lowercase())

                // 4. The start time is not extracted, so no time-based formatting or filtering applies
                val matchUnixTime = 0L

                // 5. DOM PARSING OF TITLE, LEAGUE, TEAMS
                // League Extraction: Parse container parent div and then read inside the inner span
                val leaguePattern = Pattern.compile("<div[^>]*class=\"[^\"]*grid-match__league[^\"]*\"[^>]*>(.*?)</div>", Pattern.DOTALL)
                val leagueMatcher = leaguePattern.matcher(innerHtml)
                val leagueInnerHtml = if (leagueMatcher.find()) leagueMatcher.group(1) ?: "" else ""
                val spanPattern = Pattern.compile("<span[^>]*>(.*?)</span>", Pattern.DOTALL)
                val spanMatcher = spanPattern.matcher(leagueInnerHtml)
                val spanFound = spanMatcher.find()
                val leagueValue = if (spanFound) spanMatcher.group(1)?.trim() ?: "" else ""

                val homePattern = Pattern.compile("grid-match__team--home-name\">([^<]+)<")
                val homeMatcher = homePattern.matcher(innerHtml)
                val homeTeam = if (homeMatcher.find()) homeMatcher.group(1)?.trim() ?: "" else ""

                val awayPattern = Pattern.compile("grid-match__team--away-name\">([^<]+)<")
                val awayMatcher = awayPattern.matcher(innerHtml)
                val awayTeam = if (awayMatcher.find()) awayMatcher.group(1)?.trim() ?: "" else ""

                if (homeTeam.isBlank() || awayTeam.isBlank()) continue

                val fullMatchStr = "$leagueValue $homeTeam $awayTeam".lowercase()

                // 6. APPLY BLACKLIST/WHITELIST VALIDATIONS
                var isBlocked = false
                for (regex in BLACKLIST_REGEX) {
                    if (regex.matcher(fullMatchStr).find()) {
                        isBlocked = true
                        break
                    }
                }
                if (isBlocked) continue

                var isVietnamOrInternational = false
                for (regex in WHITELIST_REGEX) {
                    if (regex.matcher(fullMatchStr).find()) {
                        isVietnamOrInternational = true
                        break
                    }
                }
                if (!isVietnamOrInternational) continue

                // 7. EXTRACT COMPETITION LOGO FROM LEAGUE CELL FIRST, THEN FALLBACK
                var compLogo: String? = null
                val compImgPattern = Pattern.compile("<img[^>]+src=['\"]([^'\"]+)['\"]")
                val compImgMatcher = compImgPattern.matcher(leagueInnerHtml)
                if (compImgMatcher.find()) {
                    compLogo = compImgMatcher.group(1)?.trim()
                }

                if (compLogo.isNullOrBlank()) {
                    val logoPattern = Pattern.compile("https?://[^\"'\\s]+\\/football\\/competition\\/[^\"'\\s]+\\/image\\/small")
                    val logoMatcher = logoPattern.matcher(innerHtml)
                    if (logoMatcher.find()) {
                        compLogo = logoMatcher.group(0)
                    }
                }

                if (compLogo.isNullOrBlank()) {
                    compLogo = getOfficialLeagueLogo(leagueValue)
                }

                // 8. FORMAT DATE AND TIME
                val scheduleTimePattern = Pattern.compile("<div class=\"grid-match__date\">([^<]+)</div>")
                val schedMatcher = scheduleTimePattern.matcher(innerHtml)
                val timeRawStr = if (schedMatcher.find()) schedMatcher.group(1)?.trim() ?: "" else ""
                
                var formattedDisplay = timeRawStr.replace(".", "/")

                if (matchUnixTime > 0L) {
                    try {
                        formattedDisplay = idFormat.format(Date(matchUnixTime * 1000L))
                    } catch (e: Exception) {}
                }

                // 9. EXTRACT MATCH HYPERLINK DETAIL URL (from the commentator link)
                var detailUrl = ""
                // Regex targets: <a ... href="(link)" ... class="... commentator ..."> where link contains truc-tiep
                val commPattern = Pattern.compile(
                    "<a\\s+[^>]*href=\"([^\"]*truc-tiep[^\"]*)\"[^>]*class=\"[^\"]*\\bcommentator\\b[^\"]*\""
                )
                val commMatcher = commPattern.matcher(innerHtml)
                if (commMatcher.find()) {
                    val rawHref = commMatcher.group(1)?.trim() ?: ""
                    detailUrl = if (rawHref.startsWith("http://") || rawHref.startsWith("https://")) {
                        rawHref
                    } else if (rawHref.isNotBlank()) {
                        val cleanBase = baseDomain.removeSuffix("/")
                        val cleanPath = rawHref.removePrefix("/")
                        "$cleanBase/$cleanPath"
                    } else ""
                } else {
                    // Skip matches that do not have a commentator link
                    continue
                }

                resultItems.add(
                    ParsedMatchItem(
                        mid = uid,
                        isLive = true,
                        isHot = isHot,
                        // status carries whether a league label span was found
                        status = if (spanFound) 1 else 0,
                        runtime = matchUnixTime,
                        league = leagueValue,
                        home = homeTeam,
                        away = awayTeam,
                        formattedTime = formattedDisplay,
                        detailUrl = detailUrl,
                        compLogo = compLogo
                    )
                )
            }
        }

        // Hot matches first, then by displayed time
        resultItems.sortWith(compareBy<ParsedMatchItem> { !it.isHot }.thenBy { it.formattedTime })
        return resultItems
    }

    fun resolveXoilacStreamUrl(detailUrl: String, baseDomain: String): Pair<String, String>? {
        try {
            // Step 1: Fetch match details page to extract direct xpost live feed endpoint
            val req1 = Request.Builder()
                .url(detailUrl)
                .header("User-Agent", "Mozilla/5.0 (SMART-TV; LINUX; Tizen 10.0) AppleWebKit/537.36 (KHTML, like Gecko) 130.0.6723.116/10.0 TV Safari/537.36")
                .header("Referer", "${baseDomain}/")
                .build()
            val res1 = okHttpClient.newCall(req1).execute()
            if (res1.isSuccessful) {
                val html = res1.body?.string() ?: ""
                val ajaxRegex = "https?://[^\"'\\s,\\]]+/ajax/chanel/[^\"'\\s,\\]]*"
                val matcher = Pattern.compile(ajaxRegex).matcher(html.replace("\\/", "/"))
                if (matcher.find()) {
                    val xpostUrlString = matcher.group(0)!!
                    
                    // Step 2: Execute GET query to fetch stream endpoint
                    val xpostRequest = Request.Builder()
                        .url(xpostUrlString)
                        .header("User-Agent", "Mozilla/5.0 (SMART-TV; LINUX; Tizen 10.0) AppleWebKit/537.36 (KHTML, like Gecko) 130.0.6723.116/10.0 TV Safari/537.36")
                        .header("Referer", detailUrl)
                        .build()

                    val resX = okHttpClient.newCall(xpostRequest).execute()
                    if (resX.isSuccessful) {
                        val scriptText = resX.body?.string() ?: ""
                        // Extract var urlStream="..."
                        val streamVarRegex = "var\\s+urlStream\\s*=\\s*[\"']([^\"']+)[\"']"
                        val vMatcher = Pattern.compile(streamVarRegex).matcher(scriptText.replace("\\/", "/"))
                        if (vMatcher.find()) {
                            val rawStreamUrl = vMatcher.group(1)!!.trim()
                            // Swap an .flv stream for its .m3u8 counterpart
                            val mappedUrl = if (rawStreamUrl.contains(".flv", ignoreCase = true)) {
                                rawStreamUrl.replace(".flv", ".m3u8", ignoreCase = true)
                            } else {
                                rawStreamUrl
                            }
                            return Pair(mappedUrl, xpostUrlString)
                        }
                    } else resX.close()
                }
            } else res1.close()
        } catch (e: Exception) {
            return null
        }
        return null
    }

    private suspend fun fetchPageResults(baseDomain: String, page: Int): String? {
        return try {
            val directLiveUrl = "${baseDomain.removeSuffix("/")}/home/live.html?page=$page"
            
            val req = Request.Builder()
                .url(directLiveUrl)
                .header("User-Agent", "Mozilla/5.0 (SMART-TV; LINUX; Tizen 10.0) AppleWebKit/537.36 (KHTML, like Gecko) 130.0.6723.116/10.0 TV Safari/537.36")
                .build()

            val res = okHttpClient.newCall(req).execute()
            if (res.isSuccessful) {
                res.body?.string()
            } else {
                res.close()
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        const val DEFAULT_XOILAC_DOMAIN = "https://xoilacz.io"
        
        private val DOMAIN_MIRRORS = listOf(
            "https://xoilacz.io",
            "https://xoilacz.co",
            "https://xoilacz.vip",
            "https://xoilacz.com",
            "https://xoilacz.tv",
            "https://xoilacz.live",
            "https://xoilacz.net",
            "https://xoilacz.store",
            "https://xoilacz.buzz",
            "https://xoilacz.fun",
            "https://xoilacz.tech",
            "https://xoilacz.biz"
        )

        private val WHITELIST_REGEX = listOf(
            Pattern.compile(".*", Pattern.CASE_INSENSITIVE),
            Pattern.compile(".*", Pattern.CASE_INSENSITIVE),
            Pattern.compile(".*", Pattern.CASE_INSENSITIVE),
            Pattern.compile(".*", Pattern.CASE_INSENSITIVE),
            Pattern.compile(".*", Pattern.CASE_INSENSITIVE),
            Pattern.compile(".*", Pattern.CASE_INSENSITIVE),
            Pattern.compile(".*", Pattern.CASE_INSENSITIVE),
            Pattern.compile(".*", Pattern.CASE_INSENSITIVE),
            Pattern.compile(".*", Pattern.CASE_INSENSITIVE),
            Pattern.compile(".*", Pattern.CASE_INSENSITIVE),
            Pattern.compile(".*", Pattern.CASE_INSENSITIVE)
        )

        private val BLACKLIST_REGEX = listOf(
            Pattern.compile("a^", Pattern.CASE_INSENSITIVE),
            Pattern.compile("a^", Pattern.CASE_INSENSITIVE),
            Pattern.compile("a^", Pattern.CASE_INSENSITIVE),
            Pattern.compile("a^", Pattern.CASE_INSENSITIVE),
            Pattern.compile("a^", Pattern.CASE_INSENSITIVE)
        )

        fun translateVietnameseToIndonesian(text: String): String {
            if (text.isBlank()) return text
            var id = text.trim()

            // 0. Strip a leading "CLB" prefix
            id = id.replace(Regex("(?i)^clb\\s+"), "") // "CLB Thụy Điển" -> "Thụy Điển"

            // 1. National Teams & Countries Mapping
            val countryNames = listOf(
                "Bồ Đào Nha" to "Portugal",
                "Xứ Wales" to "Wales",
                "Hà Lan" to "Belanda",
                "Đức" to "Jerman",
                "Na Uy" to "Norwegia",
                "Đan Mạch" to "Denmark",
                "Tây Ban Nha" to "Spanyol",
                "Ý" to "Italia",
                "Pháp" to "Prancis",
                "Anh" to "Inggris",
                "Thụy Điển" to "Swedia",
                "Thụy Sĩ" to "Swiss",
                "Bỉ" to "Belgia",
                "Áo" to "Austria",
                "Ba Lan" to "Polandia",
                "Croatia" to "Kroasia",
                "Cộng hòa Séc" to "Ceko",
                "Séc" to "Ceko",
                "Hy Lạp" to "Yunani",
                "Thổ Nhĩ Kỳ" to "Turki",
                "Nga" to "Rusia",
                "Ukraina" to "Ukraina",
                "Ukraine" to "Ukraina",
                "Lào" to "Laos",
                "Brunei" to "Brunei",
                "Myanmar" to "Myanmar",
                "Timor Leste" to "Timor Leste",
                "Đông Timor" to "Timor Leste",
                "Việt Nam" to "Vietnam",
                "Thái Lan" to "Thailand",
                "Mã Lai" to "Malaysia",
                "Campuchia" to "Kamboja",
                "Singapore" to "Singapura",
                "Philippines" to "Filipina",
                "Indonesia" to "Indonesia",
                "Nhật Bản" to "Jepang",
                "Hàn Quốc" to "Korea Selatan",
                "Triều Tiên" to "Korea Utara",
                "Trung Quốc" to "China",
                "Đài Loan" to "Taiwan",
                "Hồng Kông" to "Hong Kong",
                "Úc" to "Australia",
                "Các Tiểu vương quốc Ả Rập Thống nhất" to "UEA",
                "Ả Rập Xê Út" to "Arab Saudi",
                "Ả Rập Saudi" to "Arab Saudi",
                "Ả Rập" to "Arab Saudi",
                "Mỹ" to "Amerika Serikat",
                "Hoa Kỳ" to "Amerika Serikat",
                "Nam Phi" to "Afrika Selatan",
                "Ai Cập" to "Mesir",
                "Ma Rốc" to "Maroko",
                "Morocco" to "Maroko",
                "Sénégal" to "Senegal",
                "Cameroon" to "Kamerun",
                "Bờ Biển Ngà" to "Pantai Gading",
                "Algérie" to "Aljazair",
                "Uruguay" to "Uruguay",
                "Paraguay" to "Paraguay",
                "Colombia" to "Kolombia",
                "Ecuador" to "Ekuador",
                "Chile" to "Chili",
                "Peru" to "Peru",
                "Bolivia" to "Bolivia",
                "Venezuela" to "Venezuela",
                "Mexico" to "Meksiko",
                "Canada" to "Kanada",
                "Costa Rica" to "Kosta Rika",
                "Panama" to "Panama",
                "Honduras" to "Honduras",
                "Jamaica" to "Jamaika",
                "New Zealand" to "Selandia Baru",
                "Bắc Ireland" to "Irlandia Utara",
                "Bắc Ailen" to "Irlandia Utara",
                "Ireland" to "Irlandia",
                "Ailen" to "Irlandia",
                "Scotland" to "Skotlandia",
                "Hungary" to "Hungaria",
                "Romania" to "Rumania",
                "Slovakia" to "Slowakia",
                "Slovenia" to "Slovenia",
                "Serbia" to "Serbia",
                "Bosnia & Herzegovina" to "Bosnia",
                "Bosnia" to "Bosnia",
                "Montenegro" to "Montenegro",
                "Bắc Macedonia" to "Makedonia Utara",
                "North Macedonia" to "Makedonia Utara",
                "Macedonia" to "Makedonia",
                "Albania" to "Albania",
                "Bulgaria" to "Bulgaria",
                "Georgia" to "Georgia",
                "Armenia" to "Armenia",
                "Azerbaijan" to "Azerbaijan",
                "Kazakhstan" to "Kazakhstan",
                "Uzbekistan" to "Uzbekistan",
                "Tajikistan" to "Tajikistan",
                "Kyrgyzstan" to "Kirgizstan",
                "Turkmenistan" to "Turkmenistan",
                "Irak" to "Irak",
                "Iraq" to "Irak",
                "Iran" to "Iran",
                "Jordan" to "Yordania",
                "Lebanon" to "Lebanon",
                "Li-băng" to "Lebanon",
                "Syria" to "Suriah",
                "Palestine" to "Palestina",
                "Qatar" to "Qatar",
                "Kuwait" to "Kuwait",
                "Bahrain" to "Bahrain",
                "Oman" to "Oman",
                "Yemen" to "Yaman"
            )

            for ((vi, idn) in countryNames) {
                id = id.replace(Regex("(?i)\\b$vi\\b"), idn)
            }

            // 2. Move a leading age group (U15 to U23) to the end (e.g., "U19 Serbia" -> "Serbia U19")
            val uPattern = Pattern.compile("(?i)^(u-?1[5-9]|u-?2[0-3])\\s+(.+)$")
            val uMatcher = uPattern.matcher(id)
            if (uMatcher.find()) {
                val ageGroup = uMatcher.group(1)?.uppercase() ?: ""
                val clubName = uMatcher.group(2)?.trim() ?: ""
                id = "$clubName $ageGroup"
            }

            return id
        }

        fun translateLeagueToIndonesian(text: String): String {
            if (text.isBlank()) return text
            var id = text.trim()

            val leagueTerms = listOf(
                "Ngoại Hạng Anh" to "Premier League",
                "VĐQG Anh" to "Premier League",
                "VĐQG Tây Ban Nha" to "La Liga",
                "VĐQG Ý" to "Serie A",
                "VĐQG Đức" to "Bundesliga",
                "VĐQG Pháp" to "Ligue 1",
                "VĐQG Hà Lan" to "Eredivisie",
                "VĐQG Bồ Đào Nha" to "Primeira Liga",
                "VĐQG Thổ Nhĩ Kỳ" to "Süper Lig",
                "VĐQG Saudi Arabia" to "Saudi Pro League",
                "VĐQG Saudi" to "Saudi Pro League",
                "VĐQG Indonesia" to "Liga 1 Indonesia",
                "Cúp C1 Châu Âu" to "UEFA Champions League",
                "Cúp C1" to "UEFA Champions League",
                "Cúp C2 Châu Âu" to "UEFA Europa League",
                "Cúp C2" to "UEFA Europa League",
                "Cúp C3 Châu Âu" to "UEFA Conference League",
                "Cúp C3" to "UEFA Conference League",
                "Cúp C1 Châu Á" to "AFC Champions League Elite",
                "Cúp C2 Châu Á" to "AFC Champions League Two",
                "Cúp FA" to "FA Cup",
                "Cúp Liên đoàn Anh" to "Carabao Cup",
                "Cúp Liên đoàn" to "League Cup",
                "Cúp Nhà vua Tây Ban Nha" to "Copa del Rey",
                "Cúp Nhà vua" to "Copa del Rey",
                "Cúp Nhà Vua" to "Copa del Rey",
                "Cúp Ý" to "Coppa Italia",
                "Cúp Quốc gia Đức" to "DFB-Pokal",
                "Cúp Đức" to "DFB-Pokal",
                "Cúp Quốc gia Pháp" to "Coupe de France",
                "Cúp Pháp" to "Coupe de France",
                "Siêu Cúp Tây Ban Nha" to "Supercopa de España",
                "Siêu Cúp Ý" to "Supercoppa Italiana",
                "Siêu Cúp Châu Âu" to "UEFA Super Cup",
                "Giao hữu quốc tế" to "Laga Persahabatan Internasional",
                "Giao hữu câu lạc bộ" to "Laga Persahabatan Klub",
                "Giao hữu CLB" to "Laga Persahabatan Klub",
                "Vòng loại World Cup" to "Kualifikasi Piala Dunia",
                "Vòng loại Asian Cup" to "Kualifikasi Piala Asia",
                "Vòng loại Euro" to "Kualifikasi Euro",
                "Giải VĐQG" to "Liga",
                "Hạng nhất Anh" to "Championship",
                "Hạng 2 Tây Ban Nha" to "La Liga 2",
                "Hạng 2 Đức" to "2. Bundesliga",
                "Hạng 2 Ý" to "Serie B",
                "Hạng 2 Pháp" to "Ligue 2",
                "Nhà nghề Mỹ" to "Major League Soccer (MLS)",
                "Giải nhà nghề Mỹ" to "Major League Soccer (MLS)"
            )

            for ((vi, idn) in leagueTerms) {
                id = id.replace(Regex("(?i)\\b$vi\\b"), idn)
            }

            return id
        }

        fun getOfficialLeagueLogo(league: String): String? {
            val lc = league.lowercase()
            return when {
                lc.contains("premier league") || lc.contains("ngoại hạng anh") || lc.contains("vđqg anh") ->
                    "https://media.api-sports.io/football/leagues/39.png"
                lc.contains("champions league") || lc.contains("cúp c1") ->
                    "https://media.api-sports.io/football/leagues/2.png"
                lc.contains("europa league") || lc.contains("cúp c2") ->
                    "https://media.api-sports.io/football/leagues/3.png"
                lc.contains("conference league") || lc.contains("cúp c3") ->
                    "https://media.api-sports.io/football/leagues/848.png"
                lc.contains("la liga") || lc.contains("tây ban nha") ->
                    "https://media.api-sports.io/football/leagues/140.png"
                lc.contains("serie a") || lc.contains("ý") ->
                    "https://media.api-sports.io/football/leagues/135.png"
                lc.contains("bundesliga") || lc.contains("đức") ->
                    "https://media.api-sports.io/football/leagues/78.png"
                lc.contains("ligue 1") || lc.contains("pháp") ->
                    "https://media.api-sports.io/football/leagues/61.png"
                lc.contains("liga 1") || lc.contains("indonesia") ->
                    "https://media.api-sports.io/football/leagues/274.png"
                lc.contains("liga 2") || lc.contains("pegadaian") ->
                    "https://media.api-sports.io/football/leagues/275.png"
                lc.contains("asean cup") || lc.contains("aff") || lc.contains("mitsubishi") || lc.contains("piala asean") ->
                    "https://media.api-sports.io/football/leagues/384.png"
                lc.contains("shopee cup") || lc.contains("asean club") ->
                    "https://media.api-sports.io/football/leagues/1110.png"
                lc.contains("nations league") ->
                    "https://media.api-sports.io/football/leagues/5.png"
                lc.contains("asian games") || lc.contains("asiad") ->
                    "https://media.api-sports.io/football/leagues/7.png"
                lc.contains("mls") || lc.contains("major league soccer") || lc.contains("nhà nghề mỹ") ->
                    "https://media.api-sports.io/football/leagues/253.png"
                lc.contains("afc") || lc.contains("acl") ->
                    "https://media.api-sports.io/football/leagues/17.png"
                lc.contains("saudi") || lc.contains("roshn") ->
                    "https://media.api-sports.io/football/leagues/307.png"
                lc.contains("süper lig") || lc.contains("super lig") || lc.contains("thổ nhĩ kỳ") ->
                    "https://media.api-sports.io/football/leagues/203.png"
                lc.contains("eredivisie") || lc.contains("hà lan") ->
                    "https://media.api-sports.io/football/leagues/88.png"
                lc.contains("primeira liga") || lc.contains("bồ đào nha") ->
                    "https://media.api-sports.io/football/leagues/94.png"
                lc.contains("libertadores") || lc.contains("nam mỹ") ->
                    "https://media.api-sports.io/football/leagues/13.png"
                lc.contains("sudamericana") ->
                    "https://media.api-sports.io/football/leagues/11.png"
                lc.contains("world cup") || lc.contains("piala dunia") ->
                    "https://media.api-sports.io/football/leagues/1.png"
                lc.contains("asian cup") || lc.contains("piala asia") ->
                    "https://media.api-sports.io/football/leagues/7.png"
                lc.contains("euro") ->
                    "https://media.api-sports.io/football/leagues/4.png"
                lc.contains("copa america") ->
                    "https://media.api-sports.io/football/leagues/9.png"
                else -> null
            }
        }
    }
}
