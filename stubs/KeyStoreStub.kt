/*
 * Stand-in for Android's AndroidKeyStore: a JCA provider of that name that keeps EC key pairs in
 * memory, with only what the app calls. Keys are plain software keys, so getKeySpec finds no
 * KeyInfo. Registered by the tests and the start only.
 */
package cz.brivotra.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.*
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration

object KeyStoreStub {
    val keys = HashMap<String, KeyPair>()
    fun install() { keys.clear(); Security.removeProvider("AndroidKeyStore"); Security.addProvider(Vault()) }
}

class Vault : Provider("AndroidKeyStore", "1.0", "in-memory stand-in") {
    init { put("KeyStore.AndroidKeyStore", Store::class.java.name); put("KeyPairGenerator.EC", Generator::class.java.name); put("KeyFactory.EC", Factory::class.java.name) }
}

class Held(private val key: PublicKey) : Certificate("X.509") {
    override fun getPublicKey() = key
    override fun getEncoded() = key.encoded
    /**
     * Accepts any key, unlike a real certificate, whose verify throws when that key did not sign
     * it.
     */
    override fun verify(key: PublicKey) = Unit
    override fun verify(key: PublicKey, sigProvider: String) = Unit
    override fun toString() = "stand-in certificate"
}

class Store : KeyStoreSpi() {
    private val keys get() = KeyStoreStub.keys
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    override fun engineContainsAlias(alias: String) = alias in keys
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.private
    override fun engineGetCertificate(alias: String): Certificate? = keys[alias]?.let { Held(it.public) }
    override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }
    /**
     * Returns the current time on every call, even for a missing alias, where AndroidKeyStore
     * returns the stored creation date or null.
     */
    override fun engineGetCreationDate(alias: String) = Date()
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw KeyStoreException("keys are generated only")
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw KeyStoreException("keys are generated only")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw KeyStoreException("keys are generated only")
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = alias in keys
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate) = keys.entries.firstOrNull { it.value.public == cert.publicKey }?.key
    override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
}

class Generator : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    override fun initialize(keysize: Int, random: SecureRandom?) = throw InvalidAlgorithmParameterException("KeyGenParameterSpec needed")
    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec needed") }
    /**
     * Uses only the spec's alias and curve, so signing never needs user authentication, which
     * AndroidKeyStore enforces when the spec asks for it.
     */
    override fun generateKeyPair(): KeyPair {
        val spec = spec ?: throw IllegalStateException("not initialised")
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(spec.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        KeyStoreStub.keys[spec.keystoreAlias] = pair
        return pair
    }
}

class Factory : KeyFactorySpi() {
    override fun engineGeneratePublic(spec: KeySpec?) = throw InvalidKeySpecException("not supported")
    override fun engineGeneratePrivate(spec: KeySpec?) = throw InvalidKeySpecException("not supported")
    override fun <T : KeySpec?> engineGetKeySpec(key: Key?, spec: Class<T>?): T = throw InvalidKeySpecException("software key: no KeyInfo")
    override fun engineTranslateKey(key: Key?) = key
}
