package com.soltetix.privacyvault.vault

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Base64
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class VaultDatabase(context: Context) : SQLiteOpenHelper(context, DatabaseName, null, DatabaseVersion) {

    private val keyManager = VaultKeyManager(context)
    private val backupCache = VaultEncryptedSlotStore(context, keyManager)

    companion object {
        private const val DatabaseName = "personal-encryption-assistant.db"
        private const val DatabaseVersion = 5
        private val RECORD_COLUMNS = arrayOf(
            "id",
            "owner_id",
            "record_type",
            "title",
            "display_title",
            "masked_summary",
            "sensitivity",
            "allow_estate_transfer",
            "record_key_ciphertext",
            "record_key_nonce",
            "created_at",
            "updated_at",
            "original_text",
            "catalogue_titles",
        )

        // Lowercase hex SHA-256 of the UTF-8 bytes of the value.
        private fun receivedRecordKeyDigest(value: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(value.toByteArray(Charsets.UTF_8))
                .joinToString("") { byte -> "%02x".format(byte) }
    }

    private data class ImageMetadata(
        val tag: String,
        val label: String,
        val position: Int,
    )

    private fun saveImages(
        database: SQLiteDatabase,
        recordId: String,
        images: JSONArray,
        masterKey: ByteArray,
        now: String,
    ) {
        val existing = linkedMapOf<String, ImageMetadata>()
        database.query(
            "record_images",
            arrayOf("id", "content_tag", "label", "sort_order"),
            "record_id = ?",
            arrayOf(recordId),
            null,
            null,
            "sort_order",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                existing[cursor.getString(0)] = ImageMetadata(cursor.getString(1), cursor.getString(2), cursor.getInt(3))
            }
        }
        val usedIds = mutableSetOf<String>()
        val requestedIds = (0 until images.length()).map { index ->
            images.getJSONObject(index).optString("id").trim()
        }.toSet()
        for (index in 0 until images.length()) {
            val image = images.getJSONObject(index)
            val label = image.requiredString("label", 120)
            val dataUrl = image.requiredString("dataUrl", 1_800_000)
            require(dataUrl.startsWith("data:image/") && dataUrl.contains(";base64,")) { "图片格式无效" }
            val bytes = dataUrl.toByteArray(Charsets.UTF_8)
            // Tag is SHA-256 over the master key followed by the data-URL bytes, so equal images
            // under one key get equal tags and content changes show without decrypting stored
            // rows.
            val tag = MessageDigest.getInstance("SHA-256").run {
                update(masterKey)
                Base64.encodeToString(digest(bytes), Base64.NO_WRAP)
            }
            // 无 ID 时只按相同内容复用，避免把两张不同图片误合并。
            var imageId = image.optString("id").trim()
            if (imageId.isBlank()) {
                // An entry with no ID reuses the lowest-ordered stored row with the same tag,
                // unless that row is already taken in this pass or is claimed by ID elsewhere in
                // the request; otherwise it gets a new UUID.
                imageId = existing.entries.firstOrNull { (candidateId, metadata) ->
                    metadata.tag == tag && candidateId !in usedIds && candidateId !in requestedIds
                }?.key ?: UUID.randomUUID().toString()
            }
            // The same ID twice in one request fails the whole save instead of having one entry
            // overwrite the other.
            require(usedIds.add(imageId)) { "资料图片标识重复" }
            val previous = existing[imageId]
            // Rows whose tag, label and position all match are left untouched, including
            // updated_at.
            if (previous == null || previous.tag != tag || previous.label != label || previous.position != index) {
                val values = ContentValues().apply {
                    put("label", label)
                    put("sort_order", index)
                    put("updated_at", now)
                    // Re-encrypt only when the content changed; a rename or reorder only rewrites
                    // metadata. The AAD binds the ciphertext to this record and image ID.
                    if (previous == null || previous.tag != tag) {
                        val encrypted = VaultCrypto.encrypt(masterKey, bytes, imageAad(recordId, imageId))
                        put("encrypted_data", encrypted.ciphertext)
                        put("data_nonce", encrypted.nonce)
                        put("content_tag", tag)
                    }
                }
                // A caller-supplied ID with no stored row is inserted under that ID.
                if (imageId in existing) {
                    database.update("record_images", values, "record_id=? AND id=?", arrayOf(recordId, imageId))
                } else {
                    values.put("id", imageId)
                    values.put("record_id", recordId)
                    values.put("created_at", now)
                    database.insertOrThrow("record_images", null, values)
                }
            }
        }
        (existing.keys - usedIds).forEach { removedId ->
            database.delete("record_images", "record_id=? AND id=?", arrayOf(recordId, removedId))
        }
    }

    @Synchronized
    fun deleteRecord(recordId: String, deviceId: String): Boolean {
        val ownerId = requireActiveUser()
        // Fails when the vault is locked; the key itself is not needed here, so it is zeroed at
        // once.
        keyManager.requireMasterKey().fill(0)
        val database = writableDatabase
        database.beginTransaction()
        try {
            val deleted = database.delete("records", "id = ? AND owner_id = ?", arrayOf(recordId, ownerId)) > 0
            if (deleted) {
                val syncPayload = JSONObject().put("deleted", true)
                // The digest from the cached backup slot is optional; a missing or unreadable slot
                // still lets the delete and its sync entry go through.
                runCatching {
                    backupCache.read(ownerId, cloudCacheSlot(recordId))?.let { encoded ->
                        syncPayload.put("deletedDigest", JSONObject(encoded).getString("digest"))
                    }
                }
                writeSyncVersion(ownerId, recordId, syncPayload)
                appendAccessLog(ownerId, recordId, null, "delete_record", deviceId)
            }
            database.setTransactionSuccessful()
            return deleted
        } finally {
            database.endTransaction()
        }
    }

    // --- Search Aliases ---

    @Synchronized
    fun addSearchAlias(
        alias: String,
        canonical: String,
        recordId: String?,
    ): JSONObject {
        val ownerId = requireActiveUser()
        // Trimmed and cut to 80 characters, so a 100-character alias is stored as its first 80.
        val normalizedAlias = alias.trim().take(80)
        val normalizedCanonical = canonical.trim().take(80)
        require(normalizedAlias.isNotBlank() && normalizedCanonical.isNotBlank()) { "别名不能为空" }
        if (!recordId.isNullOrBlank()) {
            // A scoped alias may only point at a record the active user owns.
            readableDatabase.rawQuery(
                "SELECT 1 FROM records WHERE id = ? AND owner_id = ? LIMIT 1",
                arrayOf(recordId, ownerId),
            ).use { if (!it.moveToFirst()) error("资料不存在") }
        }
        val values = ContentValues().apply {
            put("id", UUID.randomUUID().toString())
            put("owner_id", ownerId)
            put("alias", sealAlias(normalizedAlias, ownerId))
            put("canonical", sealAlias(normalizedCanonical, ownerId))
            put("record_id", recordId.takeUnless { it.isNullOrBlank() })
            put("created_at", Instant.now().toString())
        }
        writableDatabase.beginTransaction()
        try {
            val duplicateIds = mutableListOf<String>()
            // Aliases are stored sealed, so duplicates cannot be found in SQL; every row of the
            // owner is opened and compared in plaintext.
            writableDatabase.query("search_aliases", arrayOf("id", "alias", "record_id"), "owner_id = ?", arrayOf(ownerId), null, null, null).use { cursor ->
                while (cursor.moveToNext()) {
                    val matched = openAlias(cursorString(cursor, "alias"), ownerId) == normalizedAlias
                    val aliasScope = cursor.getString(cursor.getColumnIndexOrThrow("record_id")) ?: ""
                    // Null and empty scope both mean unscoped. An existing alias with the same
                    // text and scope is replaced, so the newest one wins.
                    if (matched && aliasScope == (recordId ?: "")) {
                        duplicateIds += cursorString(cursor, "id")
                    }
                }
            }
            duplicateIds.forEach { id ->
                writableDatabase.delete("search_aliases", "id = ? AND owner_id = ?", arrayOf(id, ownerId))
            }
            writableDatabase.insertOrThrow("search_aliases", null, values)
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
        return JSONObject().put("saved", true)
    }

    @Synchronized
    fun listSearchAliases(): JSONArray {
        val ownerId = requireActiveUser()
        // Runs before the read so the rows listed have been through migrateAliases.
        migrateAliases(ownerId)
        val array = JSONArray()
        readableDatabase.query(
            "search_aliases",
            arrayOf("id", "alias", "canonical", "record_id", "created_at"),
            "owner_id = ?",
            arrayOf(ownerId),
            null,
            null,
            "created_at DESC",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                array.put(
                    JSONObject()
                        .put("id", cursorString(cursor, "id"))
                        .put("alias", openAlias(cursorString(cursor, "alias"), ownerId))
                        .put("canonical", openAlias(cursorString(cursor, "canonical"), ownerId))
                        .put(
                            "recordId",
                            cursor.getString(cursor.getColumnIndexOrThrow("record_id")) ?: JSONObject.NULL,
                        )
                        .put("createdAt", cursorString(cursor, "created_at")),
                )
            }
        }
        return array
    }

    @Synchronized
    fun recordFieldAccess(recordId: String, fieldId: String, action: String, deviceId: String) {
        // Only these two actions can be logged through this path.
        require(action in setOf("view_field", "copy_field")) { "访问动作无效" }
        val ownerId = requireActiveUser()
        keyManager.requireMasterKey().fill(0)
        // The join checks that the field belongs to this record and the record to the active user
        // before anything is logged.
        readableDatabase.rawQuery(
            """
            SELECT 1 FROM fields
            INNER JOIN records ON records.id = fields.record_id
            WHERE fields.id = ? AND records.id = ? AND records.owner_id = ?
            LIMIT 1
            """.trimIndent(),
            arrayOf(fieldId, recordId, ownerId),
        ).use { cursor ->
            if (!cursor.moveToFirst()) error("字段不存在")
        }
        appendAccessLog(ownerId, recordId, fieldId, action, deviceId)
    }

    @Synchronized
    fun exportRecordForRecipient(
        recordId: String,
        recipientUserId: String,
        recipientPublicKey: String,
    ): JSONObject {
        val ownerId = requireActiveUser()
        // Sharing with oneself or a blank account is rejected.
        require(!recipientUserId.isBlank() && recipientUserId != ownerId) { "资料接收账号无效" }
        val masterKey = keyManager.requireMasterKey()
        try {
            return readableDatabase.query(
                "records",
                RECORD_COLUMNS,
                "id = ? AND owner_id = ?",
                arrayOf(recordId, ownerId),
                null,
                null,
                null,
                "1",
            ).use { cursor ->
                if (!cursor.moveToFirst()) error("资料不存在")
                // Master key, record key and plaintext are each zeroed in their own finally,
                // innermost first, so every one is cleared even when encryption or wrapping
                // throws.
                val recordKey = decryptRecordKey(cursor, masterKey)
                try {
                    val plaintext = recordSummary(cursor)
                        .put("originalText", metadata(cursor, "original_text"))
                        .put("fields", loadDecryptedFields(recordId, recordKey))
                        .put("images", loadDecryptedImages(recordId, recordKey))
                        .toString()
                        .toByteArray(Charsets.UTF_8)
                    try {
                        // The export is encrypted under the record key itself. The recipient gets
                        // that key through keyEnvelope, wrapped for their public key and bound to
                        // owner, recipient and record.
                        val encrypted = VaultCrypto.encrypt(recordKey, plaintext, sharedRecordAad(ownerId, recordId))
                        val keyEnvelope = keyManager.wrapRecordKeyForRecipient(
                            recordKey,
                            recipientPublicKey,
                            ownerId,
                            recipientUserId,
                            recordId,
                        )
                        JSONObject()
                            .put("ownerUserId", ownerId)
                            .put("recipientUserId", recipientUserId)
                            .put(
                                "object",
                                JSONObject()
                                    .put("objectId", recordId)
                                    .put("objectType", "record")
                                    .put("schemaVersion", 1)
                                    .put("ciphertext", encrypted.ciphertext)
                                    .put("nonce", encrypted.nonce)
                                    .put("keyId", "record-key-v1")
                                    .put("updatedAt", cursorString(cursor, "updated_at"))
                                    .put("metadata", JSONObject().put("format", "shared-record-v1")),
                            )
                            .put("keyEnvelope", keyEnvelope)
                    } finally {
                        plaintext.fill(0)
                    }
                } finally {
                    recordKey.fill(0)
                }
            }
        } finally {
            masterKey.fill(0)
        }
    }

}
