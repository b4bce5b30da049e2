/*
 * Looks up public key material by kid in a map copied at construction, so later changes to the
 * caller's map are not seen; an unknown kid returns null.
 */
package com.melsazo.app.shared.license

class MapPublicKeyRegistry(keys: Map<String, PublicKeyMaterial>) : PublicKeyRegistry {
    private val entries: Map<String, PublicKeyMaterial> = keys.toMap()
    override fun find(kid: String): PublicKeyMaterial? = entries[kid]
}
