/*
 * Lookup contract returning key material for a kid, or null when absent.
 */
package com.melsazo.app.shared.license

interface PublicKeyRegistry { fun find(kid: String): PublicKeyMaterial? }
