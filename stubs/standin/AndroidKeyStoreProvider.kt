// Stand-in for Android's "AndroidKeyStore" security provider, which Robolectric lacks. Its KeyStore
// keeps entries in memory for as long as the provider is installed, and its KeyGenerator takes a
// KeyGenParameterSpec and makes the AES key under the spec's alias. Installed by the start and the
// tests, never by the app's code.
package standin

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
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "AndroidKeyStore stand-in") {
  private val secrets = ConcurrentHashMap<String, Key>()

  init {
    putService(object : Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) {
      override fun newInstance(parameter: Any?): Any = Store()
    })
    putService(object : Service(this, "KeyGenerator", "AES", Generator::class.java.name, null, null) {
      override fun newInstance(parameter: Any?): Any = Generator()
    })
  }

  inner class Store : KeyStoreSpi() {
    override fun engineGetKey(alias: String, password: CharArray?): Key? = secrets[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { secrets[alias] = key }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) { secrets.remove(alias) }
    override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(secrets.keys.toList())
    override fun engineContainsAlias(alias: String) = secrets.containsKey(alias)
    override fun engineSize() = secrets.size
    override fun engineIsKeyEntry(alias: String) = secrets.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    override fun engineLoad(stream: InputStream?, password: CharArray?) { require(stream == null) }
  }

  inner class Generator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random = SecureRandom()

    override fun engineInit(random: SecureRandom) = throw IllegalStateException("a KeyGenParameterSpec is required")
    override fun engineInit(keysize: Int, random: SecureRandom) = throw IllegalStateException("a KeyGenParameterSpec is required")
    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
      spec = params as KeyGenParameterSpec
      if (random != null) this.random = random
    }

    override fun engineGenerateKey(): SecretKey {
      val spec = checkNotNull(spec) { "not initialised" }
      val size = if (spec.keySize > 0) spec.keySize else 256
      // Keys made here are plain SecretKeySpec objects, whose getEncoded hands out the key bytes,
      // unlike Android's keystore, whose keys give null there. They also live only in this
      // provider object, so install() drops every key made before it.
      return SecretKeySpec(ByteArray(size / 8).also(random::nextBytes), "AES").also { secrets[spec.keystoreAlias] = it }
    }
  }

  companion object {
    /** Installs a fresh provider in place of any earlier one. */
    fun install() {
      Security.removeProvider("AndroidKeyStore")
      Security.addProvider(AndroidKeyStoreProvider())
    }
  }
}
