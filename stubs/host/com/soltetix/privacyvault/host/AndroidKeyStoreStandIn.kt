// Stand-in for the device's Android keystore on the Robolectric host, which has none: a
// java.security.Provider named "AndroidKeyStore" with the parts the app calls (a KeyStore with
// aliases, getKey, getCertificate, containsAlias and deleteEntry; an AES KeyGenerator and an RSA
// KeyPairGenerator initialised with KeyGenParameterSpec). Keys live in memory, one keystore per
// Application, so each Robolectric test starts on a fresh device. The keys are ordinary JVM keys
// that the JVM's own Cipher providers use. This is not a secure element: user authentication
// (setUserAuthenticationRequired) is not enforced, and the device has no StrongBox, so a spec that
// asks for one fails with StrongBoxUnavailableException. The host and the tests install it; the
// app never does.
package com.soltetix.privacyvault.host

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.RSAKeyGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.WeakHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERNull
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator
import org.robolectric.RuntimeEnvironment

object AndroidKeyStoreStandIn {
    private const val NAME = "AndroidKeyStore"

    private class Entry(val key: Key, val certificate: Certificate?, val created: Date = Date())

    private val devices = WeakHashMap<Any, MutableMap<String, Entry>>()

    /**
     * Adds the provider once per Robolectric sandbox (one left by another sandbox is replaced).
     * It goes last, as on a device, so "RSA" or "AES" asked for without a provider stay with the
     * JVM's own providers.
     */
    @Synchronized
    fun install() {
        val current = Security.getProvider(NAME)
        if (current is StandInProvider) return
        if (current != null) Security.removeProvider(NAME)
        Security.addProvider(StandInProvider())
    }

    /** Drops this Application's keys, as uninstalling the app does. */
    fun clear() = entries().clear()

    private fun entries(): MutableMap<String, Entry> = synchronized(devices) {
        devices.getOrPut(RuntimeEnvironment.getApplication()) {
            Collections.synchronizedMap(LinkedHashMap())
        }
    }

    private fun keySpec(params: AlgorithmParameterSpec?): KeyGenParameterSpec =
        params as? KeyGenParameterSpec
            ?: throw InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec")

    private fun checkNoStrongBox(spec: KeyGenParameterSpec) {
        if (spec.isStrongBoxBacked) throw StrongBoxUnavailableException("No StrongBox on this device")
    }

    private class StandInProvider : Provider(NAME, "1.0", "Robolectric host stand-in for AndroidKeyStore") {
        init {
            putService(Maker(this, "KeyStore", NAME) { Store() })
            putService(Maker(this, "KeyGenerator", "AES") { AesGenerator() })
            putService(Maker(this, "KeyPairGenerator", "RSA") { RsaGenerator() })
        }
    }

    private class Maker(provider: Provider, type: String, algorithm: String, val make: () -> Any) :
        Provider.Service(provider, type, algorithm, "$type.$algorithm", null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
    }

    private class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineAliases(): Enumeration<String> =
            Collections.enumeration(synchronized(entries()) { entries().keys.toList() })
        override fun engineContainsAlias(alias: String) = entries().containsKey(alias)
        override fun engineSize() = entries().size
        override fun engineDeleteEntry(alias: String) { entries().remove(alias) }
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries()[alias]?.key
        override fun engineGetCertificate(alias: String): Certificate? = entries()[alias]?.certificate
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCreationDate(alias: String): Date? = entries()[alias]?.created
        override fun engineIsKeyEntry(alias: String) = entries().containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false

        // Keys come only from the generators; the app stores none itself.
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException()
    }

    private class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = keySpec(params)
        }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "KeyGenerator not initialised" }
            checkNoStrongBox(spec)
            val key = KeyGenerator.getInstance("AES")
                .apply { init(spec.keySize.takeIf { it > 0 } ?: 128) }
                .generateKey()
            entries()[spec.keystoreAlias] = Entry(key, null)
            return key
        }
    }

    private class RsaGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = keySpec(params)
        }
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "KeyPairGenerator not initialised" }
            checkNoStrongBox(spec)
            val rsa = spec.algorithmParameterSpec as? RSAKeyGenParameterSpec
            val size = rsa?.keysize ?: spec.keySize.takeIf { it > 0 } ?: 2048
            val pair = KeyPairGenerator.getInstance("RSA")
                .apply { initialize(RSAKeyGenParameterSpec(size, rsa?.publicExponent ?: RSAKeyGenParameterSpec.F4)) }
                .generateKeyPair()
            entries()[spec.keystoreAlias] = Entry(pair.private, selfSigned(pair, spec))
            return pair
        }
    }

    /** A self-signed X.509 certificate with the subject, serial and validity that the spec names. */
    private fun selfSigned(pair: KeyPair, spec: KeyGenParameterSpec): Certificate {
        val algorithm = AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE)
        val name = X500Name.getInstance(spec.certificateSubject.encoded)
        val tbs = V3TBSCertificateGenerator().apply {
            setSerialNumber(ASN1Integer(spec.certificateSerialNumber))
            setIssuer(name)
            setSubject(name)
            setStartDate(Time(spec.certificateNotBefore))
            setEndDate(Time(spec.certificateNotAfter))
            setSignature(algorithm)
            setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.public.encoded))
        }.generateTBSCertificate()
        val signature = Signature.getInstance("SHA256withRSA").run {
            initSign(pair.private)
            update(tbs.encoded)
            sign()
        }
        val der = DERSequence(arrayOf(tbs, algorithm, DERBitString(signature))).encoded
        return CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream())
    }
}
