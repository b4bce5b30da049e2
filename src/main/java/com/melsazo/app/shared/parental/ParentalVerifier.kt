/*
 * Holds the salt and hash that the codec stores as Base64.
 */
package com.melsazo.app.shared.parental

class ParentalVerifier(val salt: ByteArray, val hash: ByteArray)
