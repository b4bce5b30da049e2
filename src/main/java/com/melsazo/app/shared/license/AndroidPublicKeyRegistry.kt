/*
 * Builds a public key registry holding a single key, read as UTF-8 PEM text from a raw resource
 * and registered under a fixed key id, with every lookup delegated to MapPublicKeyRegistry.
 */
package com.melsazo.app.shared.license

import android.content.Context
import com.melsazo.app.shared.R
import kotlin.text.Charsets

class AndroidPublicKeyRegistry private constructor(
    private val delegate: PublicKeyRegistry
) : PublicKeyRegistry by delegate {
    companion object {
        fun create(context: Context): AndroidPublicKeyRegistry {
            return try {
                val pem = context.applicationContext.resources
                    .openRawResource(R.raw.forge_es256_2026_01_public)
                    .use { it.bufferedReader(Charsets.UTF_8).readText() }
                val material = PublicKeyMaterial(pem)
                // The parse result is discarded; the call only rejects malformed material before
                // it is registered.
                parseP256PublicKey(material)
                AndroidPublicKeyRegistry(
                    MapPublicKeyRegistry(mapOf("forge-es256-2026-01" to material))
                )
            } catch (_: Exception) {
                // Read and parse failures alike are reported as LicensingPublicKeyException.
                throw LicensingPublicKeyException()
            }
        }
    }

}
