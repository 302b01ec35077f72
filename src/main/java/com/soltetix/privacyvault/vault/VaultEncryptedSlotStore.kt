/*
 * Keeps small per-user payloads (drafts, backup cache entries) as files in the app's private
 * files directory, one file per user, purpose and slot. Each write gets a fresh random key that
 * encrypts the payload; that key is sealed with the device write key through
 * VaultKeyManager.sealLocalWrite, bound to the owner, the purpose and the slot name.
 */
package com.soltetix.privacyvault.vault

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Every method is synchronized on this instance. Stores with different purposes do not block each
 * other, but they write different file names because the scope is part of each name.
 */
internal class VaultEncryptedSlotStore(
    context: Context,
    private val keyManager: VaultKeyManager,
    private val purpose: VaultSlotPurpose
) {
    private val directory = File(context.filesDir, "vault-slots")
    /**
     * The lowercase purpose name is used in the file name, in the AAD and in the key seal.
     * Renaming the enum constant therefore leaves existing slots unreadable under the new name.
     */
    private val scope = purpose.name.lowercase()

    private fun file(owner: String, slot: String): AtomicFile {
        // The slot is checked before it becomes part of a file name.
        require(purpose.accepts(slot)) { "存储位置无效" }
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IllegalStateException("无法创建加密存储目录")
        }
        // The owner appears in the file name only as 64 hex characters of its SHA-256, giving
        // names of the form hash.scope.slot; the AAD keeps the raw owner.
        val ownerHash = MessageDigest.getInstance("SHA-256")
            .digest(owner.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
        return AtomicFile(File(directory, "$ownerHash.$scope.$slot"))
    }

    private fun aad(owner: String, slot: String): ByteArray =
        "vault-slot:v1:$owner:$scope:$slot".toByteArray(Charsets.UTF_8)

    @Synchronized
    fun has(owner: String, slot: String): Boolean = file(owner, slot).baseFile.isFile

    @Synchronized
    fun read(owner: String, slot: String): String? {
        // A missing file means an empty slot and reads as null. AtomicFile falls back to its
        // backup copy if an earlier write was interrupted.
        val stored = try {
            JSONObject(file(owner, slot).readFully().toString(Charsets.UTF_8))
        } catch (_: FileNotFoundException) {
            return null
        }
        // The per-write key opens only under the same owner, scope and slot it was sealed with.
        val key = keyManager.openLocalWrite(
            owner,
            scope,
            slot,
            EncryptedPayload(stored.getString("keyCiphertext"), stored.getString("keyNonce"))
        )
        try {
            val payload = VaultCrypto.decrypt(
                key,
                EncryptedPayload(stored.getString("ciphertext"), stored.getString("nonce")),
                aad(owner, slot)
            )
            // Decrypted bytes and the key are zeroed once the string has been made, even if
            // decoding fails.
            try {
                return payload.toString(Charsets.UTF_8)
            } finally {
                payload.fill(0)
            }
        } finally {
            key.fill(0)
        }
    }

    @Synchronized
    fun write(owner: String, slot: String, payload: String) {
        val target = file(owner, slot)
        val key = VaultCrypto.randomKey()
        val plaintext = payload.toByteArray(Charsets.UTF_8)
        // Sealing and encryption finish before the file is touched, so a failure leaves the old
        // slot intact; the key and plaintext are zeroed either way.
        val stored = try {
            val sealedKey = keyManager.sealLocalWrite(owner, scope, slot, key)
            val encrypted = VaultCrypto.encrypt(key, plaintext, aad(owner, slot))
            JSONObject()
                .put("keyCiphertext", sealedKey.ciphertext)
                .put("keyNonce", sealedKey.nonce)
                .put("ciphertext", encrypted.ciphertext)
                .put("nonce", encrypted.nonce)
        } finally {
            key.fill(0)
            plaintext.fill(0)
        }
        // Readers see either the old or the new content. failWrite discards a partial write before
        // the error is rethrown.
        val output = target.startWrite()
        try {
            output.write(stored.toString().toByteArray(Charsets.UTF_8))
            target.finishWrite(output)
        } catch (error: Throwable) {
            target.failWrite(output)
            throw error
        }
    }

    @Synchronized
    fun clear(owner: String, slot: String) {
        // Deletes the slot together with any AtomicFile backup; clearing an empty slot is
        // harmless.
        file(owner, slot).delete()
    }
}
