package com.soltetix.privacyvault.vault

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads and saves vault records, with their encrypted fields, images and access logging.
 */
class VaultDatabase internal constructor(
    context: Context,
    databaseName: String,
    databaseVersion: Int,
    private val keyManager: VaultKeyManager
) : SQLiteOpenHelper(context, databaseName, null, databaseVersion) {
    /**
     * Ids under the estate-letter prefix are retried once with ":uid" appended, so callers may
     * pass the id without the owner suffix. Keys still in the "self-rsa-v1:" or "device-write-v1:"
     * form are resealed under the master key. The update matches the old ciphertext, so a key
     * changed in between is left alone. The access log is written only after a successful read.
     */
    @Synchronized fun getRecord(recordId: String, deviceId: String): JSONObject { val uid = requireActiveUser(); val master = keyManager.requireMasterKey(); try { val cursor = readableDatabase.query("records", RECORD_COLUMNS, "id = ? AND owner_id = ?", arrayOf(recordId, uid), null, null, null, "1"); val result = try { if (!cursor.moveToFirst()) { if (recordId.startsWith("__system__:estate-letter:") && !recordId.endsWith(":$uid")) return getRecord("$recordId:$uid", deviceId); throw IllegalStateException("资料不存在") }; val summary = recordSummary(cursor); val recordKey = decryptRecordKey(cursor, master); try { summary.put("originalText", metadata(cursor, "original_text")); summary.put("fields", loadDecryptedFields(recordId, recordKey)); summary.put("images", loadDecryptedImages(recordId, recordKey)); val currentKey = cursorString(cursor, "record_key_ciphertext"); if (currentKey.startsWith("self-rsa-v1:") || currentKey.startsWith("device-write-v1:")) try { val resealed = VaultCrypto.encrypt(master, recordKey, recordKeyAad(recordId, uid)); writableDatabase.update("records", ContentValues().apply { put("record_key_ciphertext", resealed.ciphertext); put("record_key_nonce", resealed.nonce) }, "owner_id=? AND id=? AND record_key_ciphertext=?", arrayOf(uid, recordId, currentKey)) } catch (e: SQLiteException) { /* the stored key keeps its older form */ } } finally { recordKey.fill(0) }; summary } finally { cursor.close() }; appendAccessLog(uid, recordId, null, "view_record", deviceId); return result } finally { master.fill(0) } }

    @Synchronized
    fun saveRecord(input: JSONObject, preserveTimestamp: Boolean = false): JSONObject {
        val uid = requireActiveUser()
        val database = writableDatabase
        database.beginTransaction()
        var recordKeyToWipe: ByteArray? = null
        var masterToWipe: ByteArray? = null
        try {
            val id = input.optString("id").trim().ifBlank { UUID.randomUUID().toString() }
            val title = requiredString(input, "title", 120)
            val recordType = requiredString(input, "recordType", 80)
            val fields = input.optJSONArray("fields") ?: JSONArray()
            if (fields.length() !in 1..100) throw IllegalArgumentException("每条资料需包含 1-100 个字段")
            val images = input.optJSONArray("images") ?: JSONArray()
            if (images.length() > 9) throw IllegalArgumentException("每条资料最多保存 9 张图片")
            // With preserveTimestamp, the given updatedAt is kept if it parses as an instant.
            val updatedAt = if (preserveTimestamp) {
                input.optString("updatedAt").takeIf { runCatching { Instant.parse(it) }.isSuccess }
            } else {
                Instant.now().toString()
            } ?: Instant.now().toString() // always keep an updated time
            val existing = findOwnedRecord(database, id, uid)
            // findOwnedRecord only sees this user's rows, so this separate lookup stops a save
            // from reusing an id that another account owns.
            database.query("records", arrayOf("owner_id"), "id = ?", arrayOf(id), null, null, null).use { cursor -> if (cursor.moveToFirst() && cursor.getString(0) != uid) throw IllegalArgumentException("资料标识已属于其他账号，未覆盖任何资料") }
            // A null here means a new record; it later picks insert over update and decides
            // whether the key is remembered as a recent write.
            val existingCreatedAt = existing?.let { cursorString(it, "created_at") }
            // Creation time comes first from the stored row, then from a parseable input createdAt
            // on a preserved save, and otherwise equals updatedAt.
            val createdAt = existingCreatedAt ?: if (preserveTimestamp) input.optString("createdAt").takeIf { runCatching { Instant.parse(it) }.isSuccess } ?: updatedAt else updatedAt
            // The master key is only loaded for an existing record or a preserved-timestamp save,
            // and only while storage can be accessed; without it the record key is sealed for this device.
            val master = if (existing != null || preserveTimestamp) {
                if (keyManager.canAccessStorage) keyManager.requireMasterKey() else null
            } else null
            masterToWipe = master
            val recordKey = when {
                existing == null -> VaultCrypto.randomKey()
                // Without the master key, an existing record's key must come from the recent-write
                // cache kept for records created on this device.
                master != null -> decryptRecordKey(existing, master)
                else -> keyManager.requireRecentWriteKey(id)
            }
            recordKeyToWipe = recordKey
            existing?.close()
            val summaries = mutableListOf<String>()
            // At most the first three non-blank masked values go into the summary, one per line.
            val preparedFields = (0 until fields.length()).map { index -> val field = prepareField(id, fields.getJSONObject(index), index, recordKey, recordType); if (field.maskedValue.isNotBlank() && summaries.size < 3) summaries += "${field.label}：${field.maskedValue}"; field }
            // The "device-write-v1:" prefix marks a device-sealed key; getRecord reseals it under
            // the master key on the next view.
            val encryptedKey = if (master == null) keyManager.sealLocalWrite(uid, "record", id, recordKey).let { it.copy(ciphertext = "device-write-v1:${it.ciphertext}") } else VaultCrypto.encrypt(master, recordKey, recordKeyAad(id, uid))
            val values = ContentValues().apply { put("id", id); put("owner_id", uid); put("record_type", recordType); put("title", sealLocal(title, recordKey, "meta:$id:title")); put("display_title", sealLocal(input.optString("displayTitle", title).take(120), recordKey, "meta:$id:display_title")); put("catalogue_titles", plainCatalogueTitles(title, input.optString("displayTitle", title).take(120))); put("masked_summary", sealLocal(summaries.joinToString("\n"), recordKey, "meta:$id:masked_summary")); if (input.has("originalText")) put("original_text", sealLocal(input.optString("originalText"), recordKey, "meta:$id:original_text")); put("sensitivity", "high"); put("allow_estate_transfer", if (input.optBoolean("allowEstateTransfer", true)) 1 else 0); put("record_key_ciphertext", encryptedKey.ciphertext); put("record_key_nonce", encryptedKey.nonce); put("created_at", createdAt); put("updated_at", updatedAt) }
            // An update that matches anything but exactly one owned row fails the save, and the
            // transaction rolls back.
            if (existingCreatedAt == null) database.insertOrThrow("records", null, values) else if (database.update("records", values, "id = ? AND owner_id = ?", arrayOf(id, uid)) != 1) throw IllegalStateException("无法保存资料")
            // Fields, images and the local index are replaced wholesale rather than merged.
            database.delete("fields", "record_id = ?", arrayOf(id))
            saveImages(database, id, images, recordKey, updatedAt); preparedFields.forEach { insertField(database, it, updatedAt) }
            database.delete("local_record_indices", "record_id = ?", arrayOf(id))
            input.optJSONObject("localIndex")?.also { saveLocalIndex(database, id, updatedAt, it.put("id", id).put("revision", updatedAt), recordKey) }
            if (existingCreatedAt == null) keyManager.rememberRecentWrite(id, recordKey)
            // The key is wiped before commit; if anything throws, the finally block wipes both
            // keys and endTransaction rolls back.
            recordKey.fill(0); recordKeyToWipe = null; database.setTransactionSuccessful(); return JSONObject().put("id", id).put("updatedAt", updatedAt) } finally { database.endTransaction(); recordKeyToWipe?.fill(0); masterToWipe?.fill(0) }
    }

    
    companion object {
        // Columns read for a record.
        private val RECORD_COLUMNS = arrayOf("id", "owner_id", "record_type", "title", "display_title", "masked_summary", "sensitivity", "allow_estate_transfer", "record_key_ciphertext", "record_key_nonce", "created_at", "updated_at", "original_text", "catalogue_titles")
    }
}
