package com.soltetix.privacyvault.vault

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class VaultDatabase(
    context: Context,
    private val keyManager: VaultKeyManager
) : SQLiteOpenHelper(
    context.applicationContext,
    "privacy_vault.db",
    null,
    1
) {

    @Synchronized
    fun importCloudBackup(input: JSONObject, accountMasterKey: ByteArray? = null, backupRevision: String? = null): JSONObject {
        val detachedBackup = input.optInt("schemaVersion") == 2 && input.optBoolean("detachedObjects")
        // A schemaVersion 2 backup without detached objects is expanded first and re-entered. The
        // expanded form must then pass the version checks below.
        if (input.optInt("schemaVersion") == 2 && !detachedBackup) return importCloudBackup(expandCompactCloudBackup(input, accountMasterKey), accountMasterKey, backupRevision)
        val ownerId = requireActiveUser()
        if (!keyManager.canAccessStorage) error("本机资料暂不可用")
        accountMasterKey?.let {
            check((keyManager.hasSystemProtection || keyManager.hasLocalProtection) && backupRevision != null) { "请先设置手机资料保护" }
            // The same owner and revision were already committed, so the stored count is returned
            // and nothing is written again.
            readableDatabase.rawQuery(
                "SELECT restored FROM account_restore_commits WHERE owner_id=? AND revision=?",
                arrayOf(ownerId, backupRevision)
            ).use { existing ->
                if (existing.moveToFirst()) return JSONObject().put("restored", existing.getInt(0)).put("duplicate", true)
            }
        }
        require(detachedBackup || input.optInt("schemaVersion", 0) == 1) { "云备份版本不受支持" }
        require(input.optString("objectId") == "vault_snapshot_v1") { "云备份对象无效" }
        // The account key is copied so that zeroing it after decryption clears only this copy and
        // leaves the caller's array intact.
        val rawMasterKey = accountMasterKey?.copyOf() ?: keyManager.requireMasterKey()
        val payload = try {
            VaultCrypto.decrypt(
                masterKey = rawMasterKey,
                payload = EncryptedPayload(
                    input.requiredString("ciphertext", 64 * 1024 * 1024),
                    input.requiredString("nonce", 256)
                ),
                aad = cloudBackupAad(ownerId)
            )
        } finally {
            // The master key copy is zeroed whether or not decryption succeeds.
            rawMasterKey.fill(0)
        }
        try {
            val root = JSONObject(String(payload, Charsets.UTF_8))
            require(root.optInt("schemaVersion", 0) == 1) { "云备份内容版本无效" }
            require(root.optString("ownerId") == ownerId) { "云备份不属于当前账号" }
            val records = root.optJSONArray("records") ?: error("云备份缺少资料列表")
            // Detached backups must be marked compact. Other backups are limited to 20,000
            // records.
            require(if (detachedBackup) root.optBoolean("compact") else records.length() <= 20_000) { "云备份资料数量异常" }
            val identities = root.optJSONArray("receivingIdentities") ?: JSONArray()
            buildList {
                for (index in 0 until identities.length()) identities.optJSONObject(index)?.let(::add)
                root.optJSONObject("sharingIdentity")?.let(::add)
            }.forEach { recoveredIdentity ->
                accountMasterKey?.let {
                    try {
                        keyManager.importRecoveredSharingIdentity(recoveredIdentity, it)
                    } catch (error: Exception) {
                        // Only crypto, JSON and argument failures skip a recovered identity. Any
                        // other exception aborts the whole import.
                        if (
                            error is GeneralSecurityException ||
                            error is JSONException ||
                            error is IllegalArgumentException
                        ) {
                            Log.w(TAG, "Backup receiving identity unavailable: ${error.javaClass.simpleName}")
                        } else {
                            throw error
                        }
                    }
                }
            }

            var restored = 0
            writableDatabase.beginTransaction()
            try {
                for (index in 0 until records.length()) {
                    val sourceRecord = records.getJSONObject(index)
                    val record = if (detachedBackup) readDetachedRecord(ownerId, sourceRecord) else sourceRecord
                    // System state records are scoped to the owner by appending ":ownerId" to the
                    // id, except for estate-letter ids. Their fields get fresh ids.
                    if (
                        record.optString("recordType") == "system_state" &&
                        !record.optString("id").endsWith(":$ownerId")
                    ) {
                        val originalRecordId = record.getString("id")
                        if (!originalRecordId.startsWith("__system__:estate-letter:")) {
                            record.put("id", record.getString("id") + ":" + ownerId)
                        }
                        val fields = record.optJSONArray("fields") ?: JSONArray()
                        for (fieldIndex in 0 until fields.length()) {
                            fields.getJSONObject(fieldIndex).put("id", UUID.randomUUID().toString())
                        }
                    }
                    val recordId = record.getString("id")
                    // If updatedAt is blank, the lowercase hex SHA-256 of the record JSON serves
                    // as its version marker. That is 64 characters.
                    val cloudUpdatedAt = record.optString("updatedAt").ifBlank {
                        val digest = java.security.MessageDigest.getInstance("SHA-256")
                            .digest(record.toString().toByteArray(Charsets.UTF_8))
                        digest.joinToString("") { "%02x".format(it) }
                    }
                    val syncState = readSyncVersion(ownerId, recordId)
                    // A record marked deleted in the sync state is not re-imported, so the local
                    // deletion stays in place.
                    if (syncState?.optBoolean("deleted") == true) continue
                    val localUpdatedAt = findOwnedRecord(readableDatabase, recordId, ownerId)?.use {
                        cursorString(it, "updated_at")
                    }
                    if (localUpdatedAt != null) {
                        // The stored sync state pairs the last imported cloud version ("source")
                        // with the local updatedAt written at that time ("local"). Those two
                        // values decide whether the record is skipped, overwritten or kept
                        // alongside the cloud copy.
                        when {
                            // This cloud version was already applied to this record.
                            syncState?.optString("source") == cloudUpdatedAt -> {
                                continue
                            }
                            // Both sides already match, so only the sync state is brought up to
                            // date.
                            localUpdatedAt == cloudUpdatedAt -> {
                                writeSyncVersion(
                                    ownerId,
                                    recordId,
                                    JSONObject().put("source", cloudUpdatedAt).put("local", localUpdatedAt)
                                )
                                continue
                            }
                            // The local record is unchanged since the last sync and was never
                            // split off, so the cloud copy overwrites it below.
                            syncState?.optString("local") == localUpdatedAt &&
                                syncState?.optBoolean("diverged") != true -> Unit
                            else -> {
                                // The local copy changed independently: keep it and import the cloud copy as a separate record.
                                val identity = MessageDigest.getInstance("SHA-256")
                                    .digest("$ownerId:$recordId:$cloudUpdatedAt".toByteArray(Charsets.UTF_8))
                                    .joinToString("") { "%02x".format(it) }
                                // The id is derived from owner, record and cloud version, so a
                                // repeated import of the same diverged version finds this copy
                                // instead of adding another one.
                                val cloudRecordId = "cloud-$identity"
                                val alreadyImported = findOwnedRecord(readableDatabase, cloudRecordId, ownerId)
                                if (alreadyImported != null) {
                                    alreadyImported.close()
                                    writeSyncVersion(
                                        ownerId,
                                        recordId,
                                        JSONObject()
                                            .put("source", cloudUpdatedAt)
                                            .put("local", localUpdatedAt)
                                            .put("diverged", true)
                                    )
                                    continue
                                }
                                record.put("id", cloudRecordId)
                                // The title is cut to 110 characters before the suffix is added,
                                // which bounds the imported title's length.
                                val importedTitle = record.optString("title").take(110) + "（云端版本）"
                                record.put("title", importedTitle)
                                record.put("displayTitle", importedTitle)
                                val importedFields = record.optJSONArray("fields") ?: JSONArray()
                                for (fieldIndex in 0 until importedFields.length()) {
                                    importedFields.getJSONObject(fieldIndex).put("id", UUID.randomUUID().toString())
                                }
                                val importedImages = record.optJSONArray("images") ?: JSONArray()
                                for (imageIndex in 0 until importedImages.length()) {
                                    importedImages.getJSONObject(imageIndex).put("id", UUID.randomUUID().toString())
                                }
                                saveRecord(record, refreshMaskedSummary = true)
                                restored += 1
                                writeSyncVersion(
                                    ownerId,
                                    recordId,
                                    JSONObject()
                                        .put("source", cloudUpdatedAt)
                                        .put("local", localUpdatedAt)
                                        .put("diverged", true)
                                )
                                continue
                            }
                        }
                    }
                    val saved = saveRecord(record, refreshMaskedSummary = true)
                    writeSyncVersion(
                        ownerId,
                        recordId,
                        JSONObject().put("source", cloudUpdatedAt).put("local", saved.getString("updatedAt"))
                    )
                    restored += 1
                }
                // The revision row is written in the same transaction as the records. A failure
                // before setTransactionSuccessful therefore leaves no commit and no records.
                accountMasterKey?.let {
                    writableDatabase.insertOrThrow(
                        "account_restore_commits",
                        null,
                        ContentValues().apply {
                            put("owner_id", ownerId)
                            put("revision", backupRevision)
                            put("restored", restored)
                        }
                    )
                }
                writableDatabase.setTransactionSuccessful()
            } finally {
                writableDatabase.endTransaction()
            }
            return JSONObject().put("restored", restored).put("restoredAt", Instant.now().toString())
        } finally {
            // The decrypted plaintext is zeroed after use, including when parsing or saving
            // throws.
            payload.fill(0)
        }
    }

    /**
     * Returns a cursor already on the first matching row, and the caller must close it. Returns
     * null, with the cursor closed, when the id is not owned by ownerId.
     */
    private fun findOwnedRecord(database: SQLiteDatabase, recordId: String, ownerId: String): Cursor? {
        val cursor = database.query(
            "records",
            RECORD_COLUMNS,
            "id = ? AND owner_id = ?",
            arrayOf(recordId, ownerId),
            null,
            null,
            null,
            "1"
        )
        if (cursor.moveToFirst()) return cursor
        cursor.close()
        return null
    }

    private fun prepareField(
        recordId: String,
        fieldJson: JSONObject,
        sortOrder: Int,
        recordKey: ByteArray,
        recordType: String
    ): PreparedField {
        // A blank or missing id gets a new random UUID.
        val fieldId = fieldJson.optString("id").trim().ifBlank { UUID.randomUUID().toString() }
        val key = fieldJson.requiredString("key", 80)
        val label = fieldJson.requiredString("label", 80)
        // The limit is 5 * 1024 * 1024 = 5,242,880 for the payload field of a system_state record
        // and 200,000 for all other fields.
        val value = fieldJson.requiredString(
            "value",
            if (recordType == "system_state" && key == "payload") 5 * 1024 * 1024 else 200_000
        )
        // The AAD ties the ciphertext to this record id, field id and key, so it fails to decrypt
        // if moved to another field.
        val encrypted = VaultCrypto.encrypt(
            recordKey,
            value.toByteArray(Charsets.UTF_8),
            fieldAad(recordId, fieldId, key)
        )
        // Every field is stored as "high" sensitivity, whatever the input says.
        val requestedSensitivity = "high"
        return PreparedField(
            id = fieldId,
            recordId = recordId,
            key = key,
            label = label,
            valueType = fieldJson.optString("valueType", "text").ifBlank { "text" }.take(40),
            ciphertext = encrypted.ciphertext,
            nonce = encrypted.nonce,
            maskedValue = VaultMasker.mask(key, label, value, requestedSensitivity),
            sensitivity = requestedSensitivity,
            verifiedByUser = fieldJson.optBoolean("verifiedByUser", false),
            sortOrder = sortOrder
        )
    }

    private fun insertField(database: SQLiteDatabase, field: PreparedField, timestamp: String) {
        database.insertOrThrow(
            "fields",
            null,
            ContentValues().apply {
                put("id", field.id)
                put("record_id", field.recordId)
                put("field_key", field.key)
                put("field_label", field.label)
                put("value_type", field.valueType)
                put("encrypted_value", field.ciphertext)
                put("value_nonce", field.nonce)
                put("masked_value", field.maskedValue)
                put("sensitivity", field.sensitivity)
                put("verified_by_user", if (field.verifiedByUser) 1 else 0)
                put("sort_order", field.sortOrder)
                // A newly inserted field starts with created_at equal to updated_at.
                put("created_at", timestamp)
                put("updated_at", timestamp)
            }
        )
    }

    companion object {
        private const val TAG = "PrivacyVaultWebView"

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
            "catalogue_titles"
        )
    }
}
