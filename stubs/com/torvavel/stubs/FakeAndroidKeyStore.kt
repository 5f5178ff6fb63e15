// STAND-IN for the phone's AndroidKeyStore, which Robolectric does not have: an in-memory JCA
// provider under that name, so TokenStore opens EncryptedSharedPreferences as on a phone.
package com.torvavel.stubs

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
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/** Keeps AES keys in memory, which is all MasterKey + EncryptedSharedPreferences (Tink) need. */
object FakeAndroidKeyStore {
    const val NAME = "AndroidKeyStore"
    internal val keys = HashMap<String, Key>()

    fun install() {
        if (Security.getProvider(NAME) != null) return
        Security.addProvider(object : Provider(NAME, 1.0, "in-memory AndroidKeyStore for JVM tests") {
            init {
                put("KeyStore.$NAME", Store::class.java.name)
                put("KeyGenerator.AES", AesGenerator::class.java.name)
            }
        })
    }

    fun uninstall() {
        Security.removeProvider(NAME)
        keys.clear()
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Gives the current time for any alias, even one never stored, unlike AndroidKeyStore,
         * which gives the entry's own creation date and null for an unknown alias.
         */
        override fun engineGetCreationDate(alias: String): Date = Date()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class AesGenerator : KeyGeneratorSpi() {
        private val delegate = KeyGenerator.getInstance("AES", "SunJCE")
        private var spec: KeyGenParameterSpec? = null
        /**
         * Without a KeyGenParameterSpec this stub makes a 256-bit key that is never stored,
         * whereas AndroidKeyStore refuses to initialize.
         */
        override fun engineInit(random: SecureRandom?) = delegate.init(256, random)
        override fun engineInit(keysize: Int, random: SecureRandom?) = delegate.init(keysize, random)
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
            delegate.init(spec!!.keySize.takeIf { it > 0 } ?: 256, random)
        }
        override fun engineGenerateKey(): SecretKey =
            delegate.generateKey().also { key -> spec?.let { keys[it.keystoreAlias] = key } }
    }
}
