package com.soltetix.privacyvault.vault

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import android.util.AtomicFile
import android.util.Base64
import android.util.Log
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class VaultDatabase(
    context: Context,
    name: String?,
    version: Int,
    private val keyManager: VaultKeyManager,
    private val receivedCache: File,
) : SQLiteOpenHelper(context.applicationContext, name, null, version) {
    private companion object {
        const val PROOF_MAX = 5 * 1024 * 1024
        const val RECEIVED_CACHE_RECORD_LIMIT = 256
        val ID_PATTERN = Regex("[A-Za-z0-9._:-]{1,160}")
        val RECORD_COLUMNS = arrayOf("id", "owner_id", "record_type", "title", "display_title", "masked_summary", "sensitivity", "allow_estate_transfer", "record_key_ciphertext", "record_key_nonce", "created_at", "updated_at", "original_text", "catalogue_titles")
        fun Byte.hex(): String = "%02x".format(this)
    }

    /**
     * Cache lookups, writes and trimming share one directory, so calls on the same instance are
     * serialized to keep one call from deleting a file another is reading or writing.
     */
    fun decryptReceivedRecord(input: JSONObject, previewOnly: Boolean): JSONObject = synchronized(this) {
        val active = requireActiveUser()
        // The cache file name is a hex SHA-256 of the active user plus the full input JSON text,
        // so the same input seen by another user, or with any changed field, misses the cache.
        val cacheKey = MessageDigest.getInstance("SHA-256")
            .digest("$active:$input".toByteArray(Charsets.UTF_8))
            .joinToString("") { it.hex() }
        val cacheFile = AtomicFile(File(receivedCache, cacheKey))
        val masterKey = keyManager.requireMasterKey()
        // Binding the cache entry to the user and file name makes a cache file that was copied or
        // renamed fail decryption instead of being returned.
        val cacheAdditionalData = "received-cache:v1:$active:$cacheKey".toByteArray(Charsets.UTF_8)
        try {
            if (cacheFile.baseFile.exists()) {
                try {
                    val encrypted = cacheFile.openRead().use { String(it.readBytes(), Charsets.UTF_8) }
                    val envelope = JSONObject(encrypted)
                    val plaintext = VaultCrypto.decrypt(
                        masterKey,
                        EncryptedPayload(
                            envelope.getString("ciphertext"),
                            envelope.getString("nonce"),
                        ),
                        cacheAdditionalData,
                    )
                    try {
                        val cached = JSONObject(String(plaintext, Charsets.UTF_8))
                            .put("sharedOwnerUserId", input.getString("ownerUserId"))
                            .put("readOnly", true)
                        // Both finally blocks still run on this early return, so the plaintext and
                        // the master key are zeroed before the record leaves.
                        return@synchronized previewRecord(previewOnly, cached)
                    } finally {
                        plaintext.fill(0)
                    }
                } catch (_: Exception) {
                    // Any unreadable, tampered or stale entry is dropped and the call falls
                    // through to a full decryption from the input.
                    cacheFile.delete()
                }
            }
        } finally {
            // The master key is zeroed after the cache attempt, so the write below fetches a fresh
            // copy.
            masterKey.fill(0)
        }
        val ownerUserId = input.requiredString("ownerUserId", 128)
        val sharedObject = input.optJSONObject("object")
            ?: error("共享资料密文不存在")
        val keyEnvelope = input.optJSONObject("keyEnvelope")
            ?: error("共享资料密钥不存在")
        val recordId = sharedObject.requiredString("objectId", 160)
        require(sharedObject.optString("objectType") == "record") { "共享资料类型无效" }
        require(sharedObject.optInt("schemaVersion", 0) == 1) { "共享资料版本不受支持" }
        val recordKey = receivedRecordKey(
            keyEnvelope,
            ownerUserId,
            active,
            recordId,
            input.optString("authorizationId", "estate"),
        )
        val plaintext = try {
            VaultCrypto.decrypt(
                recordKey,
                EncryptedPayload(
                    sharedObject.requiredString("ciphertext", 24 * 1024 * 1024),
                    sharedObject.requiredString("nonce", 256),
                ),
                sharedRecordAad(ownerUserId, recordId),
            )
        } finally {
            recordKey.fill(0)
        }
        try {
            val record = JSONObject(String(plaintext, Charsets.UTF_8))
            // The authenticated data already binds owner and record id; this also rejects a
            // payload whose inner id differs from the one it was shared under.
            require(record.optString("id") == recordId) { "共享资料标识不一致" }
            val cacheMasterKey = keyManager.requireMasterKey()
            try {
                try {
                    val encrypted = VaultCrypto.encrypt(cacheMasterKey, plaintext, cacheAdditionalData)
                    check(receivedCache.isDirectory || receivedCache.mkdirs())
                    val output = cacheFile.startWrite()
                    try {
                        output.write(
                            JSONObject()
                                .put("ciphertext", encrypted.ciphertext)
                                .put("nonce", encrypted.nonce)
                                .toString()
                                .toByteArray(Charsets.UTF_8),
                        )
                        cacheFile.finishWrite(output)
                    } catch (exception: Throwable) {
                        cacheFile.failWrite(output)
                        throw exception
                    }
                    // Keep only the newest cached records.
                    val cachedFiles = receivedCache.listFiles()?.sortedBy { it.lastModified() } ?: emptyList()
                    cachedFiles
                        .take((cachedFiles.size - RECEIVED_CACHE_RECORD_LIMIT).coerceAtLeast(0))
                        .forEach { it.delete() }
                } catch (_: Exception) {
                    // A failed cache write never fails the call; the decrypted record is still
                    // returned.
                    Log.w("VaultCache", "Received record cache write unavailable")
                }
            } finally {
                cacheMasterKey.fill(0)
            }
            previewRecord(previewOnly, record.put("sharedOwnerUserId", ownerUserId).put("readOnly", true))
        } finally {
            plaintext.fill(0)
        }
    }

    fun encryptEstateProof(
        proofId: String,
        targetOwnerUserId: String,
        encodedFile: String,
        mimeType: String,
        reviewerPublicKey: String,
        reviewerKeyId: String,
    ): JSONObject = synchronized(this) {
        val activeUser = requireActiveUser()
        require(ID_PATTERN.matches(proofId)) { "证明材料标识无效" }
        require(targetOwnerUserId.isNotBlank() && targetOwnerUserId != activeUser) { "接管目标无效" }
        // Confirms the vault is unlocked before the proof is processed.
        val key = keyManager.requireMasterKey()
        key.fill(0)
        val bytes = try {
            Base64.decode(encodedFile, Base64.DEFAULT)
        } catch (_: Throwable) {
            error("证明材料编码无效")
        }
        // PROOF_MAX is 5 * 1024 * 1024 = 5,242,880 decoded bytes, checked after Base64 decoding.
        require(bytes.isNotEmpty() && bytes.size <= PROOF_MAX) { "证明材料不能为空且不能超过5MB" }
        // Each proof gets a fresh random key that reaches the reviewer only through the wrapped
        // envelope below.
        val recordKey = VaultCrypto.randomKey()
        try {
            val encrypted = VaultCrypto.encrypt(
                recordKey,
                bytes,
                estateProofAad(activeUser, targetOwnerUserId, proofId),
            )
            val envelope = JSONObject()
                .put(
                    "object",
                    JSONObject()
                        .put("objectId", proofId)
                        .put("objectType", "file")
                        .put("schemaVersion", 1)
                        .put("ciphertext", encrypted.ciphertext)
                        .put("nonce", encrypted.nonce)
                        .put("keyId", "estate-proof-key-v1")
                        .put("updatedAt", Instant.now().toString())
                        .put(
                            "metadata",
                            JSONObject()
                                .put("format", "estate-proof-v1")
                                .put("mimeType", mimeType.take(80)),
                        ),
                )
                .put("reviewerKeyId", reviewerKeyId)
                .put(
                    "reviewerKeyEnvelope",
                    keyManager.wrapRecordKeyForRecipient(
                        recordKey,
                        reviewerPublicKey,
                        activeUser,
                        "estate-reviewer-v1",
                        proofId,
                    ),
                )
            envelope
        } finally {
            // Runs after the envelope, including the wrapped key, is built, so zeroing cannot
            // affect the returned data.
            recordKey.fill(0)
            bytes.fill(0)
        }
    }

    private fun forEachBackupRecord(
        userId: String,
        masterKey: ByteArray,
        skipRecord: (String) -> Boolean = { false },
        visitor: (JSONObject) -> Unit,
    ) {
        readableDatabase.query("records", RECORD_COLUMNS, "owner_id = ?", arrayOf(userId), null, null, "updated_at ASC").use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.cursorString("id")
                // Skipped records are tested before their key is decrypted, so their keys are
                // never decrypted.
                if (skipRecord(id)) continue
                val recordKey = cursor.decryptRecordKey(masterKey)
                try {
                    visitor(
                        JSONObject()
                            .put("id", id)
                            .put("recordType", cursor.cursorString("record_type"))
                            .put("title", cursor.metadata("title"))
                            .put("displayTitle", cursor.metadata("display_title"))
                            .put("sensitivity", cursor.cursorString("sensitivity"))
                            .put("allowEstateTransfer", cursor.getInt(cursor.getColumnIndexOrThrow("allow_estate_transfer")) == 1)
                            .put("createdAt", cursor.cursorString("created_at"))
                            .put("updatedAt", cursor.cursorString("updated_at"))
                            .put("maskedSummary", cursor.metadata("masked_summary"))
                            .put("originalText", cursor.metadata("original_text"))
                            .put("fields", loadDecryptedFields(id, recordKey))
                            .put("images", loadDecryptedImages(id, recordKey)),
                    )
                } finally {
                    // The record key is zeroed once the visitor returns, so the visitor must not
                    // keep it for later.
                    recordKey.fill(0)
                }
            }
        }
    }

    private fun splitSearchTerms(query: String): List<String> = query
        .split(Regex("[\\s,，。；;:：/\\\\|]+"))
        .map { it.trim() }
        .filter { it.length in 1..40 }

    private fun previewRecord(previewOnly: Boolean, record: JSONObject): JSONObject {
        if (!previewOnly) return record
        val preview = JSONObject()
        // Only these summary keys are copied; original text, images, the shared owner id and the
        // read-only flag are left out.
        listOf("id", "title", "displayTitle", "maskedSummary", "recordType", "sensitivity", "createdAt", "updatedAt")
            .forEach { name -> if (record.has(name)) preview.put(name, record.get(name)) }
        // Fields are replaced with an empty array so a preview never carries decrypted field
        // values.
        return preview.put("fields", JSONArray())
    }
}
