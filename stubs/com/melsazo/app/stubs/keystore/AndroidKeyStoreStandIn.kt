/*
 * Stand-in for the Android keystore on the JVM host. Robolectric, the host this project runs on,
 * has no "AndroidKeyStore" JCA provider, so this small provider takes its name. It generates AES
 * keys from a KeyGenParameterSpec and keeps them by alias for the life of the process, with only
 * the operations the app calls: KeyStore load, getKey, containsAlias and deleteEntry, and
 * KeyGenerator "AES" init(KeyGenParameterSpec) and generateKey. Encryption stays with the JDK's
 * AES/GCM. The host registers it (tests and the start command); the app's own code never does.
 */
package com.melsazo.app.stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "AndroidKeyStore stand-in for the JVM host") {
    init {
        put("KeyStore.$NAME", KeyStoreStandIn::class.java.name)
        put("KeyGenerator.AES", AesKeyGeneratorStandIn::class.java.name)
    }

    /**
     * The keys by alias. load does nothing, since the keys live only in this process.
     */
    class KeyStoreStandIn : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit

        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]

        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)

        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }

        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = unsupported()
        override fun engineGetCertificate(alias: String): Certificate? = unsupported()
        override fun engineGetCreationDate(alias: String): Date? = unsupported()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineAliases(): Enumeration<String> = unsupported()
        override fun engineSize(): Int = unsupported()
        override fun engineIsKeyEntry(alias: String): Boolean = unsupported()
        override fun engineIsCertificateEntry(alias: String): Boolean = unsupported()
        override fun engineGetCertificateAlias(cert: Certificate): String? = unsupported()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
    }

    /**
     * Takes the alias and size from the spec (256 bits when the spec names none) and keeps the
     * new key under that alias, replacing any key it had.
     */
    class AesKeyGeneratorStandIn : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            random?.let { this.random = it }
        }

        override fun engineInit(random: SecureRandom?) = unsupported()
        override fun engineInit(keysize: Int, random: SecureRandom?) = unsupported()

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec)
            val bits = spec.keySize.takeIf { it > 0 } ?: 256
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            keys[spec.keystoreAlias] = key
            return key
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val keys = ConcurrentHashMap<String, SecretKey>()

        private fun unsupported(): Nothing = throw UnsupportedOperationException("not used by the app")

        /**
         * Registers the stand-in unless this class already is. A stand-in left by another class
         * loader (Robolectric gives each sandbox its own) is replaced, so its KeyGenParameterSpec
         * is the caller's.
         */
        fun install() {
            val present = Security.getProvider(NAME)
            if (present?.javaClass === AndroidKeyStoreStandIn::class.java) return
            if (present?.javaClass?.name == AndroidKeyStoreStandIn::class.java.name) Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
