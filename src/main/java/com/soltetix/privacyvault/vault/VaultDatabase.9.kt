package com.soltetix.privacyvault.vault

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject

class VaultDatabase(
    private val appContext: Context,
    private val keyManager: VaultKeyManager
) : SQLiteOpenHelper(appContext, "privacy_vault.db", null, 1) {

    companion object {
        private val FIELD_COLUMNS = arrayOf(
            "id",
            "record_id",
            "field_key",
            "field_label",
            "value_type",
            "encrypted_value",
            "value_nonce",
            "masked_value",
            "sensitivity",
            "verified_by_user",
            "sort_order",
            "created_at",
            "updated_at"
        )

        private val IMAGE_COLUMNS = arrayOf(
            "id",
            "record_id",
            "label",
            "encrypted_data",
            "data_nonce",
            "content_tag",
            "sort_order",
            "created_at",
            "updated_at"
        )


        private val BUILT_IN_ALIAS_GROUPS = listOf(
            listOf("工行", "中国工商银行", "ICBC", "工商银行"),
            listOf("建行", "中国建设银行", "CCB", "建设银行"),
            listOf("农行", "中国农业银行", "ABC", "农业银行"),
            listOf("中行", "中国银行", "BOC"),
            listOf("招行", "中国招商银行", "CMB", "招商银行"),
            listOf("农商行", "农村商业银行", "RCU"),
            listOf("邮储", "邮政储蓄银行", "PSBC", "中国邮政"),
            listOf("交行", "交通银行", "BOCOM"),
            listOf("网银", "网上银行", "手机银行", "online banking"),
            listOf("微信", "WeChat"),
            listOf("支付宝", "Alipay")
        )
    }

    private fun createRecordImagesTable(database: SQLiteDatabase) {
        database.execSQL(
            """
            CREATE TABLE IF NOT EXISTS record_images (
                id TEXT PRIMARY KEY,
                record_id TEXT NOT NULL REFERENCES records(id) ON DELETE CASCADE,
                label TEXT NOT NULL,
                encrypted_data TEXT NOT NULL,
                data_nonce TEXT NOT NULL,
                content_tag TEXT NOT NULL DEFAULT '',
                sort_order INTEGER NOT NULL DEFAULT 0,
                created_at TEXT NOT NULL,
                updated_at TEXT NOT NULL
            )
            """.trimIndent()
        )
        // Matches the lookup by record_id ordered by sort_order.
        database.execSQL(
            "CREATE INDEX IF NOT EXISTS record_images_record_idx ON record_images(record_id, sort_order)"
        )
    }

    private fun createSearchTables(database: SQLiteDatabase) {
        database.execSQL(
            """
            CREATE TABLE IF NOT EXISTS search_aliases (
                id TEXT PRIMARY KEY,
                owner_id TEXT NOT NULL,
                alias TEXT NOT NULL,
                canonical TEXT NOT NULL,
                record_id TEXT,
                created_at TEXT NOT NULL
            )
            """.trimIndent()
        )
        database.execSQL(
            "CREATE INDEX IF NOT EXISTS search_aliases_owner_idx ON search_aliases(owner_id, alias)"
        )
    }

    /**
     * Builds search terms from the query's own terms, then widens them with built-in alias groups
     * and the owner's saved aliases. The linked set drops duplicates and keeps insertion order, so
     * the original query terms come first.
     */
    private fun expandQueryAliases(ownerId: String, query: String): List<String> {
        val result = linkedSetOf<String>().apply { addAll(splitSearchTerms(query)) }
        // A group is added when any of its terms and any current term contain one another,
        // ignoring case. For example, "工行" pulls in all four ICBC names. Terms added by one group
        // are tested against later groups. A one-letter term such as "a" matches every group that
        // contains that letter.
        BUILT_IN_ALIAS_GROUPS.forEach { terms ->
            val shouldExpand = result.any { query ->
                terms.any { term -> term.contains(query, ignoreCase = true) || query.contains(term, ignoreCase = true) }
            }
            if (shouldExpand) {
                result.addAll(terms)
            }
        }
        readableDatabase.query(
            "search_aliases",
            arrayOf("alias", "canonical"),
            "owner_id = ?",
            arrayOf(ownerId),
            null,
            null,
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Each stored pair is opened with the owner-bound AAD. Unsealed legacy rows pass
                // through unchanged.
                val alias = openAlias(cursorString(cursor, "alias"), ownerId)
                val canonical = openAlias(cursorString(cursor, "canonical"), ownerId)
                // Saved aliases need an exact match, in a single pass in cursor order. A pair is
                // taken only if something already in the result equals its alias or canonical when
                // its row is read.
                if (result.any { it == alias || it == canonical }) {
                    result += alias
                    result += canonical
                }
            }
        }
        return result.toList()
    }

    private fun loadDecryptedFields(recordId: String, key: ByteArray): JSONArray {
        val fields = JSONArray()
        readableDatabase.query(
            "fields",
            FIELD_COLUMNS,
            "record_id = ?",
            arrayOf(recordId),
            null,
            null,
            "sort_order ASC"
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val fieldId = cursorString(cursor, "id")
                val fieldKey = cursorString(cursor, "field_key")

                val value = VaultCrypto.decrypt(
                    key,
                    EncryptedPayload(
                        cursorString(cursor, "encrypted_value"),
                        cursorString(cursor, "value_nonce")
                    ),
                    fieldAad(recordId, fieldId, fieldKey)
                )

                try {
                    fields.put(
                        JSONObject()
                            .put("id", fieldId)
                            .put("key", fieldKey)
                            .put("label", cursorString(cursor, "field_label"))
                            .put("valueType", cursorString(cursor, "value_type"))
                            .put("value", value.toString(Charsets.UTF_8))
                            .put("maskedValue", cursorString(cursor, "masked_value"))
                            .put("sensitivity", cursorString(cursor, "sensitivity"))
                            .put(
                                "verifiedByUser",
                                cursor.getInt(
                                    cursor.getColumnIndexOrThrow("verified_by_user")
                                ) == 1
                            )
                    )
                } finally {
                    // Decrypted bytes are zeroed even if building the JSON throws.
                    value.fill(0)
                }
            }
        }
        return fields
    }

    private fun loadDecryptedImages(recordId: String, key: ByteArray): JSONArray {
        val images = JSONArray()
        readableDatabase.query(
            "record_images",
            IMAGE_COLUMNS,
            "record_id = ?",
            arrayOf(recordId),
            null,
            null,
            "sort_order ASC"
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val imageId = cursorString(cursor, "id")
                val data = VaultCrypto.decrypt(
                    key,
                    EncryptedPayload(
                        cursorString(cursor, "encrypted_data"),
                        cursorString(cursor, "data_nonce")
                    ),
                    imageAad(recordId, imageId)
                )
                try {
                    images.put(
                        JSONObject()
                            .put("id", imageId)
                            .put("label", cursorString(cursor, "label"))
                            .put("dataUrl", data.toString(Charsets.UTF_8))
                    )
                } finally { data.fill(0) }
            }
        }
        return images
    }

    private fun createLocalIndexTable(database: SQLiteDatabase) {
        // The revision column lets a stale index be told apart from one built for the record's
        // current updated_at.
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS local_record_indices (record_id TEXT PRIMARY KEY REFERENCES records(id) ON DELETE CASCADE, revision TEXT NOT NULL, sealed TEXT NOT NULL)"
        )
    }

    // Sealed values are stored as "local:v1:" followed by a JSON object with ciphertext ("c") and nonce ("n").
    private fun sealLocal(value: String, key: ByteArray, aad: String): String {
        val plaintext = value.toByteArray(Charsets.UTF_8)
        try {
            val sealed = VaultCrypto.encrypt(key, plaintext, aad.toByteArray(Charsets.UTF_8))
            // The stored value looks like local:v1:{"c":"<ciphertext>","n":"<nonce>"}. The
            // plaintext bytes are zeroed whether or not encryption succeeds.
            return "local:v1:" + JSONObject()
                .put("c", sealed.ciphertext)
                .put("n", sealed.nonce)
        } finally { plaintext.fill(0) }
    }

    private fun openLocal(value: String, key: ByteArray, aad: String): String {
        // Values without the prefix are legacy plaintext and are returned as-is. This lets every
        // reader handle both sealed and unsealed rows.
        if (!value.startsWith("local:v1:")) return value
        val object_ = JSONObject(value.removePrefix("local:v1:"))
        val raw = VaultCrypto.decrypt(
            key,
            EncryptedPayload(object_.getString("c"), object_.getString("n")),
            aad.toByteArray(Charsets.UTF_8)
        )
        try { return raw.toString(Charsets.UTF_8) } finally { raw.fill(0) }
    }

    /**
     * The record key is decrypted only when the stored value is sealed. The AAD
     * "meta:<id>:<column>" must match the one used when sealing, or decryption fails.
     */
    private fun metadata(cursor: Cursor, column: String): String {
        val stored = cursorString(cursor, column)
        if (!stored.startsWith("local:v1:")) return stored
        val master = keyManager.requireMasterKey()
        try {
            val key = decryptRecordKey(cursor, master)
            try {
                return openLocal(stored, key, "meta:${cursorString(cursor, "id")}:$column")
            } finally { key.fill(0) }
        } finally { master.fill(0) }
    }
    private fun sealAlias(alias: String, ownerId: String): String {
        val master = keyManager.requireMasterKey()
        try { return sealLocal(alias, master, "alias:$ownerId") } finally { master.fill(0) }
    }
    private fun openAlias(alias: String, ownerId: String): String {
        val master = keyManager.requireMasterKey()
        try { return openLocal(alias, master, "alias:$ownerId") } finally { master.fill(0) }
    }
    private fun migrateAliases(ownerId: String) {
        // The master key is requested before any row is read, and the copy is zeroed at once.
        keyManager.requireMasterKey().fill(0)
        // Updates are collected first and applied after the cursor closes, so the table is not
        // written while it is being iterated.
        val updates = mutableListOf<Pair<String, ContentValues>>()
        readableDatabase.query("search_aliases", arrayOf("id", "alias", "canonical"), "owner_id = ?", arrayOf(ownerId), null, null, null).use { cursor ->
            while (cursor.moveToNext()) {
                val values = ContentValues()
                listOf("alias", "canonical").forEach { column ->
                    val stored = cursorString(cursor, column)
                    // Only unsealed values are sealed, so running this again changes nothing.
                    if (!stored.startsWith("local:v1:")) values.put(column, sealAlias(stored, ownerId))
                }
                if (values.size() > 0) updates += cursorString(cursor, "id") to values
            }
        }
        updates.forEach { (id, values) ->
            writableDatabase.update("search_aliases", values, "id = ? AND owner_id = ?", arrayOf(id, ownerId))
        }
    }

    private fun saveLocalIndex(database: SQLiteDatabase, recordId: String, revision: String, index: JSONObject, key: ByteArray) {
        val raw = index.toString()
        // The limit is checked before any write, so an oversized index leaves the existing row in
        // place.
        if (raw.length > 4_000_000) throw IllegalArgumentException("索引过大，原资料已保留")
        // There is one row per record_id. A new revision replaces the older index.
        database.insertWithOnConflict("local_record_indices", null, ContentValues().apply {
            put("record_id", recordId); put("revision", revision)
            // The AAD binds the index to both the record and its revision. A row moved to another
            // record or revision will not open.
            put("sealed", sealLocal(raw, key, "index:$recordId:$revision"))
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Synchronized so the seal-on-read update and the index lookup for a record do not interleave.
     */
    @Synchronized
    fun getSearchRecord(id: String): JSONObject {
        val user = requireActiveUser()
        val master = keyManager.requireMasterKey()
        try {
            val writable = writableDatabase
            val record = findOwnedRecord(writable, id, user) ?: throw IllegalStateException("资料不存在")
            record.use { cursor ->
                val key = decryptRecordKey(cursor, master)
                try {
                    val revision = cursorString(cursor, "updated_at")
                    val values = ContentValues()
                    // Legacy plaintext metadata is sealed the first time the record is read. Only
                    // updated_at is used as the revision, and it is not touched here, so the index
                    // lookup still matches.
                    for (column in listOf("title", "display_title", "masked_summary", "original_text")) {
                        val stored = cursorString(cursor, column)
                        if (!stored.startsWith("local:v1:")) values.put(column, sealLocal(stored, key, "meta:$id:$column"))
                    }
                    // owner_id is repeated in the WHERE clause so the update touches only the
                    // caller's row.
                    if (values.size() > 0) writable.update("records", values, "id = ? AND owner_id = ?", arrayOf(id, user))
                    // A cached index is used only when its revision equals the record's current
                    // updated_at. Otherwise the full decrypted record is returned.
                    readableDatabase.query("local_record_indices", arrayOf("sealed"), "record_id = ? AND revision = ?", arrayOf(id, revision), null, null, null).use { local ->
                        if (local.moveToFirst()) {
                            return JSONObject()
                                .put("index", JSONObject(openLocal(local.getString(0), key, "index:$id:$revision")))
                        }
                    }
                    return JSONObject().put(
                        "record",
                        recordSummary(cursor)
                            .put("originalText", metadata(cursor, "original_text"))
                            .put("fields", loadDecryptedFields(id, key))
                    )
                } finally { key.fill(0) }
            }
        } finally { master.fill(0) }
    }

}
