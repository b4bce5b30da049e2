/*
 * Implements CatalogLoadLogger with a debug method that discards every message.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.CatalogLoadLogger

object AndroidCatalogLoadLogger : CatalogLoadLogger {
    override fun debug(message: String) {
    }
}
