/*
 * Converts one connection's parental state to and from a versioned JSON string. encode writes
 * version, connectionId and status; for Enabled it also writes the two verifiers as Base64
 * salt/hash, the two attempt counters and the locked ids for each catalog. decode reverses this
 * and rejects any unexpected shape, type, version or connection id through invalidRecord. A
 * missing (null) record stands for Unconfigured, so encode refuses that state.
 */
package com.melsazo.app.shared.parental

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import kotlin.io.encoding.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

internal object ParentalStateCodec {
    /**
     * decode rejects any record whose version differs, so changing this makes every existing
     * record unreadable.
     */
    private const val VERSION = 1

    fun encode(connectionId: ConnectionId, state: ParentalState): String =
        buildJsonObject {
            put("version", VERSION)
            put("connectionId", connectionId.value)
            when (state) {
                // decode maps a null raw string to Unconfigured, so this state is never written.
                ParentalState.Unconfigured -> error("Unconfigured is represented by an absent record.")
                ParentalState.Disabled -> put("status", "disabled")
                is ParentalState.Enabled -> {
                    put("status", "enabled")
                    put("pin", state.pin.encode())
                    put("recovery", state.recovery.encode())
                    put("pinAttempts", state.pinAttempts.encode())
                    put("recoveryAttempts", state.recoveryAttempts.encode())
                    put("locks", buildJsonObject {
                        state.locks.forEach { (catalog, ids) ->
                            put(catalog.storageKey, JsonArray(ids.sorted().map { JsonPrimitive(it) }))
                        }
                    })
                }
            }
        }.toString()

    fun decode(connectionId: ConnectionId, raw: String?): ParentalState {
        if (raw == null) return ParentalState.Unconfigured
        val root = (Json.parseToJsonElement(raw) as? JsonObject) ?: invalidRecord()
        // A record copied from another connection fails here, even when it is otherwise well
        // formed.
        if (root.integer("version") != VERSION || root.text("connectionId") != connectionId.value) invalidRecord()
        return when (root.text("status")) {
            "disabled" -> {
                // A disabled record must have exactly these three keys; any extra field makes it
                // unreadable.
                if (root.keys != setOf("version", "connectionId", "status")) invalidRecord()
                ParentalState.Disabled
            }
            "enabled" -> {
                val pin = root.verifier("pin")
                val recovery = root.verifier("recovery")
                val locks = root.obj("locks").entries.associate { (catalogKey, value) ->
                    val catalog = CategoryCatalog.entries.firstOrNull { it.storageKey == catalogKey } ?: invalidRecord()
                    val ids = (value as? JsonArray)?.map {
                        (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content?.takeIf(String::isNotBlank)
                            ?: invalidRecord()
                    } ?: invalidRecord()
                    val uniqueIds = ids.toSet()
                    // Duplicates and empty lists are both rejected: for example, ["a","a"] gives a
                    // set of size 1 against a list of size 2.
                    if (uniqueIds.size != ids.size || uniqueIds.isEmpty()) invalidRecord()
                    catalog to uniqueIds
                }
                ParentalState.Enabled(
                    pin = pin,
                    recovery = recovery,
                    locks = locks,
                    pinAttempts = root.attempts("pinAttempts"),
                    recoveryAttempts = root.attempts("recoveryAttempts"),
                )
            }
            else -> invalidRecord()
        }
    }

    private fun ParentalVerifier.encode() = buildJsonObject {
        put("salt", Base64.Default.encode(salt))
        put("hash", Base64.Default.encode(hash))
    }

    private fun ParentalAttempts.encode() = buildJsonObject {
        put("failures", failures)
        put("untilMillis", untilMillis)
    }

    private fun JsonObject.verifier(key: String): ParentalVerifier {
        val value = obj(key)
        val salt = Base64.Default.decode(value.text("salt"))
        val hash = Base64.Default.decode(value.text("hash"))
        // Malformed Base64 already throws in decode above. Here the salt must be exactly 16 bytes
        // and the hash exactly 32.
        if (salt.size != 16 || hash.size != 32) invalidRecord()
        return ParentalVerifier(
            salt = salt,
            hash = hash,
        )
    }

    private fun JsonObject.attempts(key: String): ParentalAttempts {
        val value = obj(key)
        val failures = value.integer("failures")
        val until = value.number("untilMillis").longOrNull ?: invalidRecord()
        // A lockout deadline must be set exactly when the failure count has reached 5.
        if (failures !in 0..<12 || until < 0L || (failures < 5) == (until != 0L)) invalidRecord()
        return ParentalAttempts(failures, until)
    }

    private fun JsonObject.text(key: String): String =
        (this[key] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content ?: invalidRecord()

    private fun JsonObject.integer(key: String): Int =
        number(key).intOrNull ?: invalidRecord()

    /**
     * JsonNull is a non-string primitive and passes this check, but intOrNull and longOrNull then
     * return null, so it is still rejected.
     */
    private fun JsonObject.number(key: String): JsonPrimitive =
        (this[key] as? JsonPrimitive)?.takeIf { !it.isString } ?: invalidRecord()

    private fun JsonObject.obj(key: String): JsonObject =
        this[key] as? JsonObject ?: invalidRecord()

    /**
     * Invalid structure throws IllegalStateException. Malformed JSON text throws earlier, inside
     * parseToJsonElement.
     */
    private fun invalidRecord(): Nothing = error("Unreadable parental state.")
}
