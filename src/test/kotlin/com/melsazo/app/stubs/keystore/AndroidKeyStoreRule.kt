package com.melsazo.app.stubs.keystore

import org.junit.rules.ExternalResource

/**
 * Registers the AndroidKeyStore stand-in before each test: `@get:Rule val keyStore = AndroidKeyStoreRule()`.
 */
class AndroidKeyStoreRule : ExternalResource() {
    override fun before() = AndroidKeyStoreStandIn.install()
}
