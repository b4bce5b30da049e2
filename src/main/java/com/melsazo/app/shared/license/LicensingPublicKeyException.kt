/*
 * An exception with a fixed message saying the licensing public key is unavailable.
 */
package com.melsazo.app.shared.license

class LicensingPublicKeyException : Exception("Licensing public key is unavailable")
