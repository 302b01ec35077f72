package com.soltetix.privacyvault.vault

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.time.Instant
import java.util.UUID
import kotlin.text.Charsets
import org.json.JSONObject

internal class VaultDatabase(
    context: Context,
    name: String,
    version: Int,
    private val keyManager: VaultKeyManager,
    private val catalogueCipher: VaultCatalogueCipher,
) : SQLiteOpenHelper(context.applicationContext, name, null, version) {
    companion object {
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
    }
    @Volatile private var activeUserId: String? = null

    @Synchronized
    fun putSearchIndex(id: String, revision: String, encoded: String): JSONObject {
        val ownerId = requireActiveUser()
        val masterKey = keyManager.requireMasterKey()
        try {
            findOwnedRecord(writableDatabase, id, ownerId).use { recordCursor ->
                check(recordCursor != null && recordCursor.cursorString("updated_at") == revision) { "资料已变化，请重建索引" }
                val recordKey = decryptRecordKey(recordCursor, masterKey)
                try {
                    saveLocalIndex(writableDatabase, id, revision, JSONObject(encoded), recordKey)
                } finally {
                    // The record key is zeroed even when saving fails; the master key is zeroed by
                    // the outer finally, after the record key is no longer used.
                    recordKey.fill(0)
                }
            }
        } finally {
            masterKey.fill(0)
        }
        return JSONObject().put("saved", true)
    }

    private fun plainCatalogueTitles(title: String, displayTitle: String): String =
        "plain:v1:" + JSONObject()
            .put("title", title)
            .put("displayTitle", displayTitle)

    private fun catalogueTitles(cursor: Cursor): JSONObject {
        val ownerId = cursor.cursorString("owner_id")
        val id = cursor.cursorString("id")
        val catalogue = cursor.cursorString("catalogue_titles")
        // Plain catalogue entries must hold both title and displayTitle as strings. If one is
        // malformed and the vault is unlocked, the titles are rebuilt from the record columns
        // below.
        if (catalogue.startsWith("plain:v1:")) {
            try {
                val payload = JSONObject(catalogue.removePrefix("plain:v1:"))
                check(payload.opt("title") is String && payload.opt("displayTitle") is String)
                return payload
            } catch (error: Exception) {
                // While locked there is no way to rebuild the titles, so an empty object is
                // returned. The summary then shows the placeholder title with catalogueReady
                // false.
                if (!keyManager.isUnlocked()) return JSONObject()
            }
        } else if (catalogue.isNotBlank()) {
            try {
                val payload = catalogueCipher.open(
                    ownerId = ownerId,
                    recordId = id,
                    encoded = catalogue,
                )
                // A successfully opened sealed catalogue is rewritten in plain:v1 form, so later
                // reads skip catalogueCipher.
                writableDatabase.update(
                    "records",
                    ContentValues().apply {
                        put("catalogue_titles", plainCatalogueTitles(payload.getString("title"), payload.getString("displayTitle")))
                    },
                    "id = ? AND owner_id = ?",
                    arrayOf(id, ownerId),
                )
                return payload
            } catch (error: Exception) {
                if (!keyManager.isUnlocked()) return JSONObject()
            }
        }
        val mainTitle = cursor.cursorString("title")
        val mainDisplayTitle = cursor.cursorString("display_title")
        // local:v1 title columns cannot be read while locked, so they give an empty result rather
        // than a failure.
        if (!keyManager.isUnlocked() &&
            (mainTitle.startsWith("local:v1:") || mainDisplayTitle.startsWith("local:v1:"))
        ) return JSONObject()
        val title = cursor.metadata("title")
        val displayTitle = cursor.metadata("display_title")
        writableDatabase.update(
            "records",
            ContentValues().apply { put("catalogue_titles", plainCatalogueTitles(title, displayTitle)) },
            "id = ? AND owner_id = ?",
            arrayOf(id, ownerId),
        )
        return JSONObject().put("title", title).put("displayTitle", displayTitle)
    }

    @Synchronized
    fun refreshCatalogueTitles() {
        // This is a silent no-op with no user or while locked. Only rows with an empty
        // catalogue_titles are visited.
        if (activeUserId == null || !keyManager.isUnlocked()) return
        readableDatabase.query(
            "records",
            RECORD_COLUMNS,
            "owner_id = ? AND catalogue_titles = ''",
            arrayOf(requireActiveUser()),
            null,
            null,
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // One bad record is logged and skipped so the rest of the owner's records still
                // get titles.
                try {
                    catalogueTitles(cursor)
                } catch (error: Exception) {
                    Log.w("VaultCatalogue", "A record title could not be synchronized")
                }
            }
        }
    }

    private fun recordSummary(cursor: Cursor, hideMaskedSummary: Boolean = false): JSONObject {
        val titles = catalogueTitles(cursor)
        return JSONObject()
            .put("id", cursor.cursorString("id"))
            .put("recordType", cursor.cursorString("record_type"))
            .put("title", titles.optString("title", "待同步标题"))
            .put("displayTitle", titles.optString("displayTitle", "待同步标题"))
            .put("catalogueReady", titles.has("title"))
            .put("maskedSummary", if (hideMaskedSummary || !keyManager.isUnlocked()) "" else cursor.metadata("masked_summary"))
            .put("sensitivity", cursor.cursorString("sensitivity"))
            .put("allowEstateTransfer", cursor.getInt(cursor.getColumnIndexOrThrow("allow_estate_transfer")) == 1)
            .put("createdAt", cursor.cursorString("created_at"))
            .put("updatedAt", cursor.cursorString("updated_at"))
    }

    // Record keys are stored device-wrapped, RSA-wrapped for the owner, or sealed with the master key.
    private fun decryptRecordKey(cursor: Cursor, masterKey: ByteArray): ByteArray {
        val recordId = cursor.cursorString("id")
        val ownerId = cursor.cursorString("owner_id")
        val encoded = cursor.cursorString("record_key_ciphertext")
        // The prefix chooses the unwrap path. masterKey is only used for the unprefixed form,
        // where the stored value is an ordinary encrypted payload.
        if (encoded.startsWith("device-write-v1:")) {
            return keyManager.openLocalWrite(
                ownerId = ownerId,
                scope = "record",
                targetId = recordId,
                payload = EncryptedPayload(
                    ciphertext = encoded.removePrefix("device-write-v1:"),
                    nonce = cursor.cursorString("record_key_nonce"),
                ),
            )
        }
        if (encoded.startsWith("self-rsa-v1:")) {
            val envelope = JSONObject()
                .put("version", 1)
                .put("algorithm", "RSA-OAEP-256")
                .put("ciphertext", encoded.removePrefix("self-rsa-v1:"))
                .put("nonce", cursor.cursorString("record_key_nonce"))
            return keyManager.unwrapNewRecordKeyForOwner(envelope, ownerId, recordId)
        }
        return VaultCrypto.decrypt(
            masterKey,
            EncryptedPayload(encoded, cursor.cursorString("record_key_nonce")),
            recordKeyAad(recordId, ownerId),
        )
    }

    private fun appendAccessLog(actorUserId: String, recordId: String?, fieldId: String?, action: String, deviceId: String) {
        writableDatabase.insertOrThrow(
            "access_logs",
            null,
            ContentValues().apply {
                put("id", UUID.randomUUID().toString())
                put("actor_user_id", actorUserId)
                // Target and actor are always the same user here, and both access flags are 0.
                put("target_user_id", actorUserId)
                put("record_id", recordId)
                put("field_id", fieldId)
                put("action", action)
                put("auth_state", "unlocked")
                // The device id is cut to its first 128 characters.
                put("device_id", deviceId.take(128))
                put("is_emergency_access", 0)
                put("is_estate_transfer_access", 0)
                put("created_at", Instant.now().toString())
            },
        )
    }

    private fun requireActiveUser(): String = checkNotNull(activeUserId) { "尚未设置当前登录用户" }

    private fun JSONObject.requiredString(name: String, maxLength: Int): String {
        // The "value" field is kept untrimmed and may be empty as long as the key is present.
        // Every other field is trimmed and must be non-empty.
        val value = if (name == "value") optString(name) else optString(name).trim()
        require((name == "value" && has(name)) || value.isNotEmpty()) { "$name 不能为空" }
        require(value.length <= maxLength) { "$name 过长" }
        return value
    }

    private fun Cursor.cursorString(name: String): String = getString(getColumnIndexOrThrow(name))

    /**
     * The AAD strings bind ciphertext to its owner and ids. Changing any prefix or field order
     * makes existing data fail to decrypt.
     */
    private fun recordKeyAad(recordId: String, ownerId: String) =
        "record-key:v1:$ownerId:$recordId".toByteArray(Charsets.UTF_8)
    private fun fieldAad(recordId: String, fieldId: String, valueType: String) =
        "field:v1:$recordId:$fieldId:$valueType".toByteArray(Charsets.UTF_8)
    private fun imageAad(recordId: String, imageId: String) =
        "record-image:v1:$recordId:$imageId".toByteArray(Charsets.UTF_8)
    private fun cloudBackupAad(ownerId: String) = "vault-cloud-backup:v1:$ownerId".toByteArray(Charsets.UTF_8)
    private fun sharedRecordAad(recordId: String, recipientId: String) =
        "shared-record:v1:$recordId:$recipientId".toByteArray(Charsets.UTF_8)
    private fun estateProofAad(ownerId: String, heirId: String, contactId: String) =
        "estate-proof:v1:$ownerId:$heirId:$contactId".toByteArray(Charsets.UTF_8)

    private data class PreparedField(
        val id: String,
        val recordId: String,
        val key: String,
        val label: String,
        val valueType: String,
        val ciphertext: String,
        val nonce: String,
        val maskedValue: String,
        val sensitivity: String,
        val verifiedByUser: Boolean,
        val sortOrder: Int,
    )
}
