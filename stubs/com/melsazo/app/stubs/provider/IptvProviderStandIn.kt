/*
 * Stand-in for the user's IPTV provider, which can't be had here: a small local HTTP server used by
 * tests and tries. It plays an Xtream Codes server (player_api.php, xmltv.php, get.php and the
 * live, movie and series stream paths) and a plain M3U + XMLTV host (playlist.m3u, epg.xml), and it
 * computes every answer from the request and a data folder: catalog.json, the media file it names
 * and the images its items name by relative path.
 */
package com.melsazo.app.stubs.provider

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Clock
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * One request as the stand-in received it: [query] holds the decoded query parameters.
 */
data class ProviderRequest(
    val method: String,
    val path: String,
    val query: Map<String, String>,
)

/**
 * The provider stand-in. Only [username] and [password] are accepted; programme times in the data
 * are minutes from [clock]'s current minute, so the guide always has a programme on air.
 */
class IptvProviderStandIn(
    private val dataFolder: Path,
    val username: String = DEFAULT_USERNAME,
    val password: String = DEFAULT_PASSWORD,
    private val clock: Clock = Clock.systemUTC(),
) : Closeable {
    private val data: JsonObject =
        Json.parseToJsonElement(Files.readString(dataFolder.resolve("catalog.json"))).jsonObject
    private val log = CopyOnWriteArrayList<ProviderRequest>()
    private var server: HttpServer? = null
    private var threads: ExecutorService? = null

    /** The server URL a connection form takes, e.g. `http://127.0.0.1:41234`. */
    val baseUrl: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "not started" }.address.port}"

    /** A credential-free M3U playlist of the live channels, as a plain M3U provider serves it. */
    val playlistUrl: String
        get() = "$baseUrl/playlist.m3u"

    /** A credential-free XMLTV guide of the same channels. */
    val epgUrl: String
        get() = "$baseUrl/epg.xml"

    /** Every request received since the start or the last [clearRequests], in order. */
    val requests: List<ProviderRequest>
        get() = log.toList()

    fun clearRequests() {
        log.clear()
    }

    /**
     * Listens on a free loopback port.
     */
    fun start(): IptvProviderStandIn = apply {
        val pool = Executors.newFixedThreadPool(4) { task -> Thread(task, "iptv-provider").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            setExecutor(pool)
            createContext("/") { exchange ->
                try {
                    handle(exchange)
                } finally {
                    exchange.close()
                }
            }
            start()
        }
        threads = pool
    }

    override fun close() {
        server?.stop(0)
        threads?.shutdownNow()
        server = null
        threads = null
    }

    private fun handle(exchange: HttpExchange) {
        val uri = exchange.requestURI
        val query = uri.rawQuery.orEmpty().split('&').filter(String::isNotEmpty).associate { pair ->
            decode(pair.substringBefore('=')) to decode(pair.substringAfter('=', ""))
        }
        log += ProviderRequest(exchange.requestMethod, uri.path, query)
        val authorized = query["username"] == username && query["password"] == password
        val segments = uri.rawPath.removePrefix("/").split('/').map(::decode)
        val reply = when {
            uri.path == "/player_api.php" -> playerApi(authorized, query)
            uri.path == "/xmltv.php" -> if (authorized) xmltvReply() else Unauthorized
            // The type and output parameters that Xtream clients send to get.php (m3u or m3u_plus,
            // ts or m3u8) are not read. Every authorized call gets the same extended M3U with .ts
            // stream URLs, whereas an Xtream server changes the playlist format and the URL
            // extension to match those parameters.
            uri.path == "/get.php" -> if (authorized) m3uReply() else Unauthorized
            uri.path == "/playlist.m3u" -> m3uReply()
            uri.path == "/epg.xml" -> xmltvReply()
            segments.size == 4 && segments[0] in streamKinds -> stream(segments, exchange.requestHeaders.getFirst("Range"))
            else -> file(uri.path.removePrefix("/"))
        }
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.responseHeaders.add("Content-Type", reply.type)
        val head = exchange.requestMethod == "HEAD"
        exchange.sendResponseHeaders(reply.status, if (head) -1 else reply.body.size.toLong().takeIf { it > 0 } ?: -1)
        if (!head) exchange.responseBody.write(reply.body)
    }

    private fun playerApi(authorized: Boolean, query: Map<String, String>): Reply {
        val action = query["action"]
        // The account probe answers wrong credentials with auth 0, as Xtream servers do; the
        // catalog actions refuse them outright.
        if (action == null) return json(if (authorized) account() else buildJsonObject { put("user_info", buildJsonObject { put("auth", 0) }) })
        if (!authorized) return Unauthorized
        return json(
            when (action) {
                "get_live_categories" -> section("live_categories")
                "get_live_streams" -> listing("live_streams", "live")
                "get_vod_categories" -> section("vod_categories")
                "get_vod_streams" -> listing("vod_streams", "movie")
                "get_vod_info" -> vodInfo(query["vod_id"])
                "get_series_categories" -> section("series_categories")
                "get_series" -> listing("series", "series")
                "get_series_info" -> seriesInfo(query["series_id"])
                else -> JsonArray(emptyList())
            },
        )
    }

    private fun account(): JsonObject {
        val account = data.getValue("account").jsonObject
        val now = clock.instant().epochSecond
        val expiry = account.text("expires_in_days")?.toLongOrNull()?.let { now + it * 86_400 }
        return buildJsonObject {
            put(
                "user_info",
                buildJsonObject {
                    put("username", username)
                    put("password", password)
                    put("message", "")
                    put("auth", 1)
                    put("status", account.text("status"))
                    put("exp_date", expiry?.toString())
                    put("is_trial", "0")
                    put("active_cons", account.text("active_cons"))
                    put("created_at", (now - 86_400).toString())
                    put("max_connections", account.text("max_connections"))
                    put("allowed_output_formats", JsonArray(listOf(JsonPrimitive("ts"))))
                },
            )
            put(
                "server_info",
                buildJsonObject {
                    put("server_name", account.text("server_name"))
                    put("url", "127.0.0.1")
                    put("port", server?.address?.port?.toString())
                    put("server_protocol", "http")
                    put("timezone", "UTC")
                    put("timestamp_now", now)
                },
            )
        }
    }

    private fun vodInfo(vodId: String?): JsonObject {
        // An unknown id gets empty info and movie_data, as an Xtream server sends them.
        val movie = items("vod_streams").firstOrNull { it.text("stream_id") == vodId }
            ?: return buildJsonObject { put("info", JsonArray(emptyList())); put("movie_data", JsonArray(emptyList())) }
        val info = movie["info"]?.jsonObject.orEmpty() + mapOf(
            "name" to movie.getValue("name"),
            "cover_big" to JsonPrimitive(movie.text("stream_icon")),
            "movie_image" to JsonPrimitive(movie.text("stream_icon")),
            "year" to JsonPrimitive(movie.text("year")),
        )
        val movieData = movie.filterKeys { it in movieDataFields }
        return buildJsonObject { put("info", resolved(JsonObject(info))); put("movie_data", resolved(JsonObject(movieData))) }
    }

    private fun seriesInfo(seriesId: String?): JsonObject {
        val series = items("series").firstOrNull { it.text("series_id") == seriesId }
        val episodes = series?.get("episodes")?.jsonObject
            ?: return buildJsonObject { put("seasons", JsonArray(emptyList())); put("info", JsonArray(emptyList())); put("episodes", JsonArray(emptyList())) }
        val seasons = episodes.map { (season, list) ->
            buildJsonObject {
                put("season_number", season.toInt())
                put("name", "Season $season")
                put("episode_count", list.jsonArray.size)
            }
        }
        val info = series["info"]?.jsonObject.orEmpty() + series.filterKeys { it in seriesInfoFields }
        val seasonEpisodes = episodes.mapValues { (season, list) ->
            JsonArray(list.jsonArray.map { episode -> resolved(JsonObject(episode.jsonObject + ("season" to JsonPrimitive(season.toInt())))) })
        }
        return buildJsonObject {
            put("seasons", JsonArray(seasons))
            put("info", resolved(JsonObject(info)))
            put("episodes", JsonObject(seasonEpisodes))
        }
    }

    private fun m3uReply(): Reply {
        val groups = items("live_categories").associate { it.text("category_id") to it.text("category_name") }
        val playlist = buildString {
            append("#EXTM3U\n")
            items("live_streams").forEach { channel ->
                val logo = resolve(channel.text("stream_icon")).orEmpty()
                append("#EXTINF:-1 tvg-id=\"${channel.text("epg_channel_id").orEmpty()}\" tvg-name=\"${channel.text("name")}\" ")
                append("tvg-logo=\"$logo\" tvg-chno=\"${channel.text("num").orEmpty()}\" group-title=\"${groups[channel.text("category_id")].orEmpty()}\",${channel.text("name")}\n")
                append("$baseUrl/live/${encode(username)}/${encode(password)}/${channel.text("stream_id")}.ts\n")
            }
        }
        return Reply(200, "audio/x-mpegurl", playlist.encodeToByteArray())
    }

    private fun xmltvReply(): Reply {
        val now = clock.instant().truncatedTo(ChronoUnit.MINUTES)
        val guide = buildString {
            append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"provider stand-in\">\n")
            items("live_streams").filter { !it.text("epg_channel_id").isNullOrBlank() }.forEach { channel ->
                append("<channel id=\"${xml(channel.text("epg_channel_id"))}\"><display-name lang=\"en\">${xml(channel.text("name"))}</display-name>")
                resolve(channel.text("stream_icon"))?.let { append("<icon src=\"${xml(it)}\"/>") }
                append("</channel>\n")
            }
            data["programmes"]?.jsonObject.orEmpty().forEach { (channelId, programmes) ->
                programmes.jsonArray.map { it.jsonObject }.forEach { programme ->
                    val start = now.plus(programme.getValue("start").jsonPrimitive.int.toLong(), ChronoUnit.MINUTES)
                    val stop = start.plus(programme.getValue("minutes").jsonPrimitive.int.toLong(), ChronoUnit.MINUTES)
                    append("<programme start=\"${xmltvTime.format(start)} +0000\" stop=\"${xmltvTime.format(stop)} +0000\" channel=\"${xml(channelId)}\">")
                    append("<title lang=\"en\">${xml(programme.text("title"))}</title>")
                    programme.text("sub_title")?.let { append("<sub-title lang=\"en\">${xml(it)}</sub-title>") }
                    programme.text("desc")?.let { append("<desc lang=\"en\">${xml(it)}</desc>") }
                    programme.text("category")?.let { append("<category lang=\"en\">${xml(it)}</category>") }
                    append("</programme>\n")
                }
            }
            append("</tv>\n")
        }
        return Reply(200, "application/xml", guide.encodeToByteArray())
    }

    /**
     * Serves the data's media file for a known live stream, movie or episode id, whatever the
     * extension asked for; a `Range: bytes=first-[last]` header gets that part.
     */
    private fun stream(segments: List<String>, range: String?): Reply {
        if (segments[1] != username || segments[2] != password) return Unauthorized
        val id = segments[3].substringBefore('.')
        val known = when (segments[0]) {
            "live" -> items("live_streams").map { it.text("stream_id") }
            "movie" -> items("vod_streams").map { it.text("stream_id") }
            else -> items("series").flatMap { series ->
                series["episodes"]?.jsonObject?.values.orEmpty().flatMap { season -> season.jsonArray.map { it.jsonObject.text("id") } }
            }
        }
        if (id !in known) return NotFound
        val media = file(data.text("media").orEmpty())
        // Only a single range of the form bytes=first- or bytes=first-last is honoured. HTTP also
        // defines a suffix range, bytes=-N, and comma-separated lists of ranges. Neither form
        // matches this pattern, so such a request gets the whole file with status 200 instead of a
        // 206 partial reply.
        val match = Regex("""bytes=(\d+)-(\d*)""").matchEntire(range.orEmpty())
        if (media.status != 200 || match == null) return media
        val size = media.body.size
        val first = match.groupValues[1].toInt()
        val last = minOf(match.groupValues[2].toIntOrNull() ?: (size - 1), size - 1)
        if (first > last) return Reply(416, "text/plain", ByteArray(0), mapOf("Content-Range" to "bytes */$size"))
        return Reply(206, media.type, media.body.copyOfRange(first, last + 1), mapOf("Content-Range" to "bytes $first-$last/$size"))
    }

    private fun file(relative: String): Reply {
        val path = dataFolder.resolve(relative).normalize()
        if (!path.startsWith(dataFolder.normalize()) || !Files.isRegularFile(path)) return NotFound
        val type = contentTypes[relative.substringAfterLast('.').lowercase()] ?: "application/octet-stream"
        return Reply(200, type, Files.readAllBytes(path))
    }

    /**
     * An item as a list action shows it: without its detail sections, images as URLs on this server.
     */
    private fun listing(name: String, streamType: String): JsonArray =
        JsonArray(
            items(name).mapIndexed { index, item ->
                val listed = item.filterKeys { it != "info" && it != "episodes" } + ("stream_type" to JsonPrimitive(streamType))
                resolved(JsonObject(if ("num" in listed) listed else listed + ("num" to JsonPrimitive(index + 1))))
            },
        )

    private fun resolved(item: JsonObject): JsonObject =
        JsonObject(
            item.mapValues { (key, value) ->
                when {
                    key == "info" && value is JsonObject -> resolved(value)
                    key !in imageFields -> value
                    value is JsonArray -> JsonArray(value.map { JsonPrimitive(resolve((it as? JsonPrimitive)?.contentOrNull)) })
                    else -> JsonPrimitive(resolve((value as? JsonPrimitive)?.contentOrNull))
                }
            },
        )

    /** A relative image path in the data becomes a URL on this server; absolute ones stay. */
    private fun resolve(image: String?): String? =
        image?.takeIf(String::isNotBlank)?.let { if ("://" in it) it else "$baseUrl/$it" }

    private fun section(name: String): JsonArray = data[name]?.jsonArray ?: JsonArray(emptyList())

    private fun items(name: String): List<JsonObject> = section(name).map { it.jsonObject }

    private fun json(value: JsonElement) = Reply(200, "application/json", value.toString().encodeToByteArray())

    private class Reply(
        val status: Int,
        val type: String,
        val body: ByteArray,
        val headers: Map<String, String> = emptyMap(),
    )

    companion object {
        const val DEFAULT_USERNAME = "viewer"
        const val DEFAULT_PASSWORD = "tv-pass-123"

        /**
         * A stand-in reading its data from a folder on the class path, e.g. the tests' `provider`.
         */
        fun fromResources(
            folder: String = "provider",
            username: String = DEFAULT_USERNAME,
            password: String = DEFAULT_PASSWORD,
            clock: Clock = Clock.systemUTC(),
        ): IptvProviderStandIn {
            val loader = Thread.currentThread().contextClassLoader ?: IptvProviderStandIn::class.java.classLoader
            val url = checkNotNull(loader.getResource(folder)) { "no resource folder $folder" }
            return IptvProviderStandIn(Paths.get(url.toURI()), username, password, clock)
        }

        private val Unauthorized = Reply(401, "text/plain", "Unauthorized".encodeToByteArray())
        private val NotFound = Reply(404, "text/plain", "Not found".encodeToByteArray())
        private val streamKinds = setOf("live", "movie", "series")
        private val imageFields = setOf("stream_icon", "cover", "cover_big", "movie_image", "backdrop_path")
        private val movieDataFields = setOf("stream_id", "name", "added", "category_id", "container_extension", "rating", "stream_icon")
        private val seriesInfoFields = setOf("name", "cover", "category_id", "rating", "releaseDate", "last_modified")
        private val contentTypes = mapOf("png" to "image/png", "jpg" to "image/jpeg", "wav" to "audio/wav", "ts" to "video/mp2t", "mp4" to "video/mp4")
        private val xmltvTime = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC)

        private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

        private fun decode(value: String): String = URLDecoder.decode(value, Charsets.UTF_8)

        private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")

        private fun xml(value: String?): String =
            value.orEmpty().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    }
}
