package com.soltetix.privacyvault.vault

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256-GCM with a fresh 12-byte nonce per call. The 16-byte tag stays at the end of the
 * ciphertext, and both fields are Base64 without line breaks. A wrong key, nonce or AAD fails in
 * decrypt with AEADBadTagException, which is a BadPaddingException.
 */
object VaultCrypto {
    private val random = SecureRandom()

    fun randomKey(): ByteArray = randomBytes(32)

    fun randomBytes(size: Int): ByteArray = ByteArray(size).also(random::nextBytes)

    fun encrypt(key: ByteArray, plaintext: ByteArray, aad: ByteArray): EncryptedPayload {
        val nonce = randomBytes(12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(aad)
        return EncryptedPayload(
            ciphertext = Base64.encodeToString(cipher.doFinal(plaintext), Base64.NO_WRAP),
            nonce = Base64.encodeToString(nonce, Base64.NO_WRAP)
        )
    }

    fun decrypt(masterKey: ByteArray, payload: EncryptedPayload, aad: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(masterKey, "AES"),
            GCMParameterSpec(128, Base64.decode(payload.nonce, Base64.NO_WRAP))
        )
        cipher.updateAAD(aad)
        return cipher.doFinal(Base64.decode(payload.ciphertext, Base64.NO_WRAP))
    }
}
