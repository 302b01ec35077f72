/*
 * Protects the master key with a per-owner RSA key pair in Android Keystore whose private key
 * needs user authentication, in two synchronized steps. prepare creates the pair if needed and
 * wraps the master key with the public key, which needs no authentication. It then holds the
 * owner, the wrapped envelope and the method as pending state, and from API 30 also an initialized
 * decrypt cipher for the caller to authorize. After authentication, complete decrypts the
 * envelope, persists the envelope and method, and returns the 32-byte master key. cancel clears
 * the pending state; prepare calls it first and complete always calls it at the end.
 */
package com.soltetix.privacyvault.vault

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.spec.MGF1ParameterSpec
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

internal class SystemVaultProtection(context: Context) {
    private val preferences = context.getSharedPreferences(
        "vault_system_protection_v1",
        Context.MODE_PRIVATE
    )

    /**
     * Pending state links one prepare call to its matching complete call; only one unlock can be
     * pending at a time.
     */
    private var pendingOwner: String? = null
    private var pendingEnvelope: ByteArray? = null
    private var pendingCipher: Cipher? = null
    private var pendingMethod = "biometric"

    /**
     * The envelope is persisted only by a successful complete, so this stays false until
     * decryption has been proven to work once.
     */
    fun enabled(owner: String): Boolean = preferences.contains("$owner:envelope")

    fun method(owner: String): String =
        preferences.getString("$owner:method", "biometric") ?: "biometric"

    @Synchronized
    fun prepare(owner: String, master: ByteArray?, method: String): Cipher? {
        // Drops and zeroes any envelope left pending by an earlier prepare.
        cancel()
        require(method == "biometric" || method == "device")

        val name = "$KEY_PREFIX$owner"
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // A missing certificate means the key pair does not exist.
        var publicKey = store.getCertificate(name)?.publicKey

        if (publicKey == null) {
            // If the key pair is gone while an envelope is stored, a new pair could not open that
            // envelope, so this fails instead of generating one.
            check(!enabled(owner)) { "本机解锁密钥暂时不可用，请保留资料后重试或恢复账号" }
            val spec = KeyGenParameterSpec.Builder(
                name,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setKeySize(2048)
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(false)
                .apply {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // A timeout of 0 requires authentication for each use, so decryption must
                        // go through the cipher authorized by that authentication.
                        setUserAuthenticationParameters(
                            0,
                            KeyProperties.AUTH_BIOMETRIC_STRONG or
                                KeyProperties.AUTH_DEVICE_CREDENTIAL
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        setUserAuthenticationValidityDurationSeconds(30)
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                        // Allows SHA-1 for MGF1, which is what oaep() uses.
                        setMgf1Digests(KeyProperties.DIGEST_SHA1)
                    }
                }
                .build()
            val generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_RSA,
                "AndroidKeyStore"
            )
            generator.initialize(spec)
            publicKey = generator.generateKeyPair().public
        }

        // An existing envelope is reused and the master argument is ignored; master is needed only
        // the first time.
        val existingEnvelope = preferences.getString("$owner:envelope", null)
            ?.let { Base64.decode(it, Base64.NO_WRAP) }
        val envelope = existingEnvelope ?: run {
            checkNotNull(master) { "本机资料密钥需要恢复，已有资料不会被覆盖" }
            Cipher.getInstance(TRANSFORMATION).run {
                // RSA-2048 OAEP with SHA-256 can take up to 256 - 2·32 - 2 = 190 bytes, so the
                // 32-byte master key fits and the envelope is 256 bytes.
                init(Cipher.ENCRYPT_MODE, publicKey, oaep())
                doFinal(master)
            }
        }

        pendingOwner = owner
        pendingEnvelope = envelope
        pendingMethod = method
        // Before API 30 the decrypt cipher is created in complete() after authentication.
        pendingCipher = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // complete later checks that the cipher it receives is this same instance.
            decryptCipher(owner)
        } else {
            null
        }
        return pendingCipher
    }

    @Synchronized
    fun complete(owner: String, cipher: Cipher?): ByteArray {
        // After cancel, pendingOwner is null, so a complete call with no matching prepare fails
        // here.
        check(owner == pendingOwner) { "账号已切换，请重新验证" }
        val authorized = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Identity comparison rejects any cipher other than the one prepare handed out.
            check(cipher != null && cipher === pendingCipher) { "系统未返回本次认证密钥" }
            cipher
        } else {
            decryptCipher(owner)
        }
        val envelope = checkNotNull(pendingEnvelope)
        // Throws if the private key has not been authorized.
        val master = authorized.doFinal(envelope)
        try {
            // Checks run inside the try, so any failure zeroes the decrypted key before the error
            // is rethrown.
            check(master.size == 32)
            // The envelope is saved only after it has been decrypted successfully; rewriting an
            // envelope that is already stored leaves it unchanged.
            check(
                preferences.edit()
                    .putString("$owner:envelope", Base64.encodeToString(envelope, Base64.NO_WRAP))
                    .putString("$owner:method", pendingMethod)
                    .commit()
            ) { "无法保存手机解锁设置" }
            return master
        } catch (error: Throwable) {
            master.fill(0)
            throw error
        } finally {
            // Runs on both success and failure. The returned master array is not zeroed here; the
            // caller owns it.
            cancel()
        }
    }

    @Synchronized
    fun cancel() {
        pendingOwner = null
        pendingCipher = null
        pendingEnvelope?.fill(0)
        pendingEnvelope = null
    }

    private fun decryptCipher(owner: String): Cipher {
        // Before API 30, init only succeeds within the 30-second window after authentication.
        val key = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            .getKey("$KEY_PREFIX$owner", null) as? PrivateKey
            ?: error("手机解锁密钥不可用")
        return Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.DECRYPT_MODE, key, oaep())
        }
    }

    /**
     * The same OAEP parameters are passed for encryption and decryption so both sides agree on the
     * SHA-256 digest and the SHA-1 MGF1 digest.
     */
    private fun oaep(): OAEPParameterSpec =
        OAEPParameterSpec(
            "SHA-256",
            "MGF1",
            MGF1ParameterSpec.SHA1,
            PSource.PSpecified.DEFAULT
        )

    private companion object {
        const val KEY_PREFIX = "privacy_vault_system_v1_"
        const val TRANSFORMATION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding"
    }
}
