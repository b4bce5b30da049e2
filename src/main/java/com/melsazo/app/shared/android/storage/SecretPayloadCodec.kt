/*
 * Turns a connection's secret material into a JSON string and back. Encoding writes a "type" tag
 * and then the fields of the M3u or Xtream variant. Decoding checks that tag against the caller's
 * expected type, rebuilds the matching variant and re-validates URLs and credentials on the way.
 */
package com.melsazo.app.shared.android.storage

import com.melsazo.app.shared.domain.connection.ConnectionPassword
import com.melsazo.app.shared.domain.connection.ConnectionProfileValidator
import com.melsazo.app.shared.domain.connection.ConnectionSecretMaterial
import com.melsazo.app.shared.domain.connection.ConnectionType
import com.melsazo.app.shared.domain.connection.XtreamCredentials
import org.json.JSONObject

object SecretPayloadCodec {
    fun encode(secret: ConnectionSecretMaterial): String =
        JSONObject().apply {
            // The tag is written first so that decode can reject a payload stored for a different
            // connection type.
            put("type", secret.type.storageKey)
            when (secret) {
                is ConnectionSecretMaterial.M3u -> {
                    put("playlistUrl", secret.playlistUrl.value)
                    // In org.json, putting a null value removes the key, so a missing EPG URL is
                    // simply absent, and decode reads that back as blank.
                    put("epgUrl", secret.epgUrl?.value)
                }

                is ConnectionSecretMaterial.Xtream -> secret.credentials.password.useSecret { password ->
                    put("username", secret.credentials.username)
                    // The raw password is only available inside the useSecret lambda, so every
                    // field of this variant is written inside it.
                    put("password", password)
                    put("epgUrl", secret.epgUrl?.value)
                }
            }
        }.toString()

    fun decode(value: String, expectedType: ConnectionType): ConnectionSecretMaterial {
        val json = JSONObject(value)
        // A type mismatch throws IllegalArgumentException, and a missing "type" key throws
        // JSONException, before any fields are read.
        require(json.getString("type") == expectedType.storageKey)
        return when (expectedType) {
            // A playlist URL that fails normalization aborts decoding with IllegalStateException.
            // A blank EPG URL becomes null, and a non-blank one is passed through normalizeHttpUrl
            // without failing the decode.
            ConnectionType.M3u -> ConnectionSecretMaterial.M3u(
                playlistUrl = checkNotNull(ConnectionProfileValidator.normalizeHttpUrl(json.getString("playlistUrl"))) {
                    "Invalid secret payload"
                },
                epgUrl = json.optString("epgUrl").takeIf(String::isNotBlank)?.let(
                    ConnectionProfileValidator::normalizeHttpUrl
                ),
            )

            ConnectionType.Xtream -> ConnectionSecretMaterial.Xtream(
                credentials = XtreamCredentials(
                    username = checkNotNull(json.getString("username").trim().takeIf(String::isNotEmpty)) {
                        "Invalid secret payload"
                    },
                    password = ConnectionPassword.from(
                        checkNotNull(json.getString("password").takeIf(String::isNotBlank)) {
                            "Invalid secret payload"
                        },
                    ),
                ),
                epgUrl = json.optString("epgUrl").takeIf(String::isNotBlank)?.let(
                    ConnectionProfileValidator::normalizeHttpUrl
                ),
            )
        }
    }
}
