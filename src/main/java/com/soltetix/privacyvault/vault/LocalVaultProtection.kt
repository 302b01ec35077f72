/*
 * Wraps a 32-byte master key with a per-owner AES-GCM key kept in Android Keystore and stores the
 * result in private shared preferences under "owner:ciphertext" and "owner:nonce"; read reverses
 * this. A second Keystore key, under its own alias prefix, seals record keys bound to owner,
 * purpose and id, and returns the payload for the caller to store. A per-owner notice flag lives
 * in the same preferences. Both kinds of key come from key(), which can refuse to create a missing
 * key.
 */
package com.soltetix.privacyvault.vault

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.security.KeyStoreException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal class LocalVaultProtection(context: Context) {
    private val preferences = context.getSharedPreferences(
        "vault_local_protection_v1",
        Context.MODE_PRIVATE
    )

    /**
     * Only the ciphertext entry is checked here; read checks the nonce separately.
     */
    fun enabled(owner: String): Boolean =
        preferences.contains("$owner:ciphertext")

    fun noticeAccepted(owner: String): Boolean =
        preferences.getBoolean("$owner:notice", false)

    fun acceptNotice(owner: String) {
        // commit writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException.
        check(preferences.edit().putBoolean("$owner:notice", true).commit()) {
            "无法保存提示状态"
        }
    }

    fun resetNotice(owner: String) {
        // When no flag is stored, nothing is written.
        if (!noticeAccepted(owner)) return
        check(preferences.edit().remove("$owner:notice").commit()) {
            "无法保存提示状态"
        }
    }

    /**
     * A new key may be created only when replacing or when no ciphertext exists yet. Otherwise a
     * missing Keystore key throws instead of being regenerated, since a new key could never open
     * the stored ciphertext. An existing key is reused in both cases.
     */
    fun save(owner: String, master: ByteArray, replace: Boolean = false) {
        require(master.size == 32)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed because Keystore keys use randomized encryption by default, so the
        // provider picks the nonce; it is read back from cipher.iv and saved.
        cipher.init(
            Cipher.ENCRYPT_MODE,
            key(owner, replace || !enabled(owner))
        )
        // The owner is used as associated data, so read must supply the same bytes or doFinal
        // fails its tag check.
        cipher.updateAAD(owner.toByteArray(Charsets.UTF_8))
        val encrypted = cipher.doFinal(master)
        // Ciphertext and nonce go in one commit, so they are written together.
        check(
            preferences.edit()
                .putString("$owner:ciphertext", encode(encrypted))
                .putString("$owner:nonce", encode(cipher.iv))
                .commit()
        ) {
            "无法保存本机加密密钥"
        }
    }

    fun read(owner: String): ByteArray {
        check(enabled(owner)) { "原资料密钥需要恢复，请保留本机资料并联系支持" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val nonce = checkNotNull(
            preferences.getString("$owner:nonce", null)
        ) { "本机密钥不完整" }
        val iv = Base64.decode(nonce, Base64.NO_WRAP)
        // With create = false, a lost key throws KeyStoreException rather than being silently
        // replaced.
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(owner, create = false),
            GCMParameterSpec(128, iv)
        )
        cipher.updateAAD(owner.toByteArray(Charsets.UTF_8))
        val encrypted = Base64.decode(
            preferences.getString("$owner:ciphertext", null),
            Base64.NO_WRAP
        )
        // doFinal checks the GCM tag, so tampered data or a different owner throws here, before
        // the length check runs.
        return cipher.doFinal(encrypted).also { check(it.size == 32) { "本机密钥无效" } }
    }

    /**
     * Nothing is persisted here. The owner, purpose and id become associated data, so openWrite
     * must be called with the same three values.
     */
    fun sealWrite(owner: String, purpose: String, id: String, recordKey: ByteArray): EncryptedPayload {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(owner, create = true, prefix = WRITE_PREFIX))
        // For example, owner "a", purpose "p" and id "7" give the associated data
        // "local-write:v1:a:p:7".
        cipher.updateAAD("local-write:v1:$owner:$purpose:$id".toByteArray(Charsets.UTF_8))
        return EncryptedPayload(
            ciphertext = encode(cipher.doFinal(recordKey)),
            nonce = encode(cipher.iv)
        )
    }

    fun openWrite(owner: String, purpose: String, id: String, box: EncryptedPayload): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(owner, create = false, prefix = WRITE_PREFIX),
            GCMParameterSpec(128, Base64.decode(box.nonce, Base64.NO_WRAP))
        )
        cipher.updateAAD("local-write:v1:$owner:$purpose:$id".toByteArray(Charsets.UTF_8))
        // Any change to owner, purpose, id, nonce or ciphertext makes doFinal throw.
        return cipher.doFinal(Base64.decode(box.ciphertext, Base64.NO_WRAP))
    }

    private fun key(
        owner: String,
        create: Boolean,
        prefix: String = "privacy_vault_local_v1_"
    ): SecretKey {
        // With the default prefix and owner "a", the alias is "privacy_vault_local_v1_a".
        val name = "$prefix$owner"
        val store = KeyStore.getInstance("AndroidKeyStore")
        // An AndroidKeyStore instance must be loaded before it can be queried.
        store.load(null)
        val existing = store.getKey(name, null) as? SecretKey
        if (existing != null) return existing
        if (!create) throw KeyStoreException("本机密钥不可用，请保留资料并联系支持")
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        )
        // Creates a 256-bit AES key for GCM without padding that can be used without user
        // authentication.
        generator.init(
            KeyGenParameterSpec.Builder(
                name,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(false)
                .build()
        )
        return generator.generateKey()
    }

    private fun encode(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.NO_WRAP)

    private companion object {
        const val WRITE_PREFIX = "privacy_vault_write_v1_"
    }
}
