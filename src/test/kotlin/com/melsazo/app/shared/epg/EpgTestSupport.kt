/*
 * Builds the fixtures that the guide tests share: a fixed time origin, one connection id, a
 * repository holding a single validated M3U profile for that id, and helpers that render XMLTV
 * text and gzip it. xmltv formats each programme's start and stop through xmltvTime. Callers
 * therefore pass millisecond values and get back guide text that a parser can read.
 */
package com.melsazo.app.shared.epg

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionProfile
import com.melsazo.app.shared.domain.connection.ConnectionProfileValidator
import com.melsazo.app.shared.domain.connection.ConnectionRepository
import com.melsazo.app.shared.domain.connection.ConnectionTimestamp
import com.melsazo.app.shared.domain.connection.ConnectionTimestamps
import com.melsazo.app.shared.domain.connection.ConnectionValidationResult
import com.melsazo.app.shared.domain.connection.M3uConnectionDraft
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

/**
 * One hour in milliseconds. Tests add multiples of it to NOW.
 */
internal const val HOUR = 3_600_000L

/** 2026-01-01T00:00Z, the tests' "now". */
internal const val NOW = 1_767_225_600_000L

/**
 * The !! throws when the class loads if from rejects the id.
 */
internal val epgConnection: ConnectionId = ConnectionId.from("c1")!!

/**
 * list and findById answer from one profile, and save and delete change nothing, so anything
 * written through this repository is lost.
 */
internal object OneProfileRepository : ConnectionRepository {
    /**
     * Validation runs once, on first use of the object. The cast throws ClassCastException if the
     * draft is ever judged invalid.
     */
    private val profile = (
        ConnectionProfileValidator.validateM3u(
            epgConnection,
            M3uConnectionDraft("List", "http://localhost:8080/tv.m3u", "http://localhost:8080/guide.xml.gz"),
            ConnectionTimestamps(ConnectionTimestamp(1L)),
        ) as ConnectionValidationResult.Valid
        ).value

    override suspend fun list(): List<ConnectionProfile> = listOf(profile)
    /**
     * Any other id gets null.
     */
    override suspend fun findById(id: ConnectionId): ConnectionProfile? = profile.takeIf { it.id == id }
    override suspend fun save(profile: ConnectionProfile) = Unit
    override suspend fun delete(id: ConnectionId) = Unit
}

/** XMLTV time for [millis] since epoch, in UTC. */
internal fun xmltvTime(millis: Long): String =
    java.text.SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.ROOT)
        .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
        .format(java.util.Date(millis)) + " +0000"

/** A guide with channels One.uk and two.UK; [programmes] are (channel, start, stop, title, category). */
internal fun xmltv(programmes: List<List<Any>>): String = buildString {
    // The first channel has a language-tagged name and an icon and the second has neither, so
    // parsing covers both shapes.
    append("""<?xml version="1.0"?><tv><channel id="One.uk"><display-name lang="en">One</display-name><icon src="http://img/1.png"/></channel>""")
    append("""<channel id="two.UK"><display-name>Two</display-name></channel>""")
    // Destructuring a List uses component1 to component5, so each row needs at least five items.
    // start and stop must be Long, because the casts below throw on an Int.
    programmes.forEach { (channel, start, stop, title, category) ->
        append("""<programme channel="$channel" start="${xmltvTime(start as Long)}" stop="${xmltvTime(stop as Long)}">""")
        append("<title>$title</title><desc>About $title</desc><category>$category</category></programme>")
    }
    append("</tv>")
}

/**
 * use closes the GZIPOutputStream, which writes the gzip trailer, before the outer toByteArray
 * reads the buffer. toByteArray encodes the text as UTF-8.
 */
internal fun gzip(text: String): ByteArray =
    ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(text.toByteArray()) } }.toByteArray()
