/*
 * Exception with a fixed message saying that connection storage is temporarily unavailable.
 */
package com.melsazo.app.shared.android.storage

class ConnectionPersistenceException : Exception("Connection storage is temporarily unavailable")
