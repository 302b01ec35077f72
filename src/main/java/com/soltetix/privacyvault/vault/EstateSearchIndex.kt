/*
 * Stores one encrypted text per recipient, sender and id in a file named by hashing those three.
 * Each file holds a version line, a nonce line and the ciphertext; read yields the text only when
 * the stored version matches and decryption succeeds, else null, while write replaces a file
 * atomically.
 */
package com.soltetix.privacyvault.vault

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.GeneralSecurityException
import java.security.MessageDigest

class EstateSearchIndex(private val directory: File) {
    // Each part is hashed as "<byte length>:<bytes>" so part boundaries are unambiguous.
    private fun digest(vararg parts: String): String {
        // For example parts "ab","c" feed 2:ab1:c while "a","bc" feed 1:a2:bc, so the two digests
        // differ.
        val digest = MessageDigest.getInstance("SHA-256")
        parts.forEach { part ->
            val bytes = part.toByteArray(Charsets.UTF_8)
            digest.update(bytes.size.toString().toByteArray(Charsets.US_ASCII))
            digest.update(':'.code.toByte())
            digest.update(bytes)
        }
        // 32 digest bytes become 64 lowercase hex characters, which is what versionPattern
        // accepts.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
    fun version(recipient: String, packageJson: String): String =
        digest(recipient, packageJson)
    private fun slot(recipient: String, sender: String, id: String) =
        File(directory, digest(recipient, sender, id))

    /**
     * Binding the slot name and version means a file copied to another slot, or read under another
     * version, is decrypted with different associated data than it was written with.
     */
    private fun aad(file: File, version: String) =
        "estate-search:v1:${file.name}:$version".toByteArray(Charsets.UTF_8)

    fun read(
        key: ByteArray,
        recipient: String,
        sender: String,
        id: String,
        version: String,
    ): String? {
        if (!version.matches(versionPattern)) return null
        val file = slot(recipient, sender, id)
        return try {
            file.bufferedReader(Charsets.UTF_8).use { reader ->
                if (reader.readLine() != version) return null
                val nonce = reader.readLine() ?: return null
                val ciphertext = reader.readLine() ?: return null
                val plain = VaultCrypto.decrypt(
                    key,
                    EncryptedPayload(nonce = nonce, ciphertext = ciphertext),
                    aad(file, version),
                )
                try {
                    String(plain, Charsets.UTF_8)
                } finally {
                    plain.fill(0)
                }
            }
        } catch (_: IOException) {
            // A missing slot file surfaces as an IOException and also yields null.
            null
        } catch (_: GeneralSecurityException) {
            null
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    fun write(
        key: ByteArray,
        recipient: String,
        sender: String,
        id: String,
        version: String,
        projection: String,
    ) {
        val file = slot(recipient, sender, id)
        val plain = projection.toByteArray(Charsets.UTF_8)
        val payload = try {
            VaultCrypto.encrypt(key, plain, aad(file, version))
        } finally {
            plain.fill(0)
        }
        Files.createDirectories(directory.toPath())
        val temporary = File.createTempFile("pending-", null, directory)
        try {
            temporary.bufferedWriter(Charsets.UTF_8).use { writer ->
                writer.appendLine(version)
                writer.appendLine(payload.nonce)
                writer.append(payload.ciphertext)
            }
            // Readers see either the old file or the complete new one; the finally block removes
            // the temporary file only if the move did not consume it.
            Files.move(
                temporary.toPath(),
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            temporary.delete()
        }
    }

    fun forget(recipient: String, sender: String, id: String) {
        slot(recipient, sender, id).delete()
    }

    companion object {
        private val versionPattern = Regex("[0-9a-f]{64}")
    }
}
