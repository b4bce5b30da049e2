/*
 * Wraps public key text held as a single PEM string.
 */
package com.melsazo.app.shared.license

data class PublicKeyMaterial(val pem: String)
