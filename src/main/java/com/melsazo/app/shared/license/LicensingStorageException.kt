/*
 * An exception with a fixed message saying licensing storage is unavailable.
 */
package com.melsazo.app.shared.license

class LicensingStorageException : Exception("Licensing storage is unavailable")
