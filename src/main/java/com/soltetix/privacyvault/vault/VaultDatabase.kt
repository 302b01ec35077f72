/*
 * Stores an encrypted personal-record vault in SQLite and scopes every read and write to the user
 * set through setActiveUser. Each record has its own random key. Titles, fields, images and the
 * local search index are encrypted under that key, with associated data that binds each ciphertext
 * to its owner, record, field or image id. The record key itself is sealed with the master key
 * from VaultKeyManager, or with a device write key while storage is locked. Records go out as
 * shared packages, estate bundles and full or compact cloud snapshots, and snapshots come back in
 * through importCloudBackup. Received records and their keys are cached on disk, encrypted under
 * the master key. The public methods lock on this instance, because they share the active user,
 * the cache directories and multi-step transactions.
 */
package com.soltetix.privacyvault.vault

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.util.AtomicFile
import android.util.Base64
import android.util.Log
import java.io.File
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads and saves vault records, with their encrypted fields, images and access logging.
 * Handles received record keys, forgetting received records, and building the
 * estate search index for received records.
 *
 * The error handler throws instead of letting SQLiteOpenHelper's default handler delete a corrupt
 * database file, so an unreadable vault stays on disk.
 */
class VaultDatabase(
    context: Context,
    private val keyManager: VaultKeyManager
) : SQLiteOpenHelper(context, DATABASE_NAME, null, SCHEMA_VERSION, { _ ->
    throw SQLiteException("资料库暂时无法读取，原文件已保留，请勿卸载或清除数据")
}) {
    // Partitioned by the active user and a kind string. Restore downloads are stored under
    // "in-<digest>", which hasRestoreObject checks and readDetachedRecord reads during a detached
    // import.
    private val transferStore = VaultTransferStore(context)
    // Null until setActiveUser runs; while it is null, every user-scoped method throws through
    // requireActiveUser.
    @Volatile private var activeUserId: String? = null
    private val draftStore = VaultEncryptedSlotStore(context, keyManager, VaultSlotPurpose.DRAFT)
    // Holds one "cloud_<hash>" entry per record, which carries the per-object key, digest and
    // encrypted object. It also holds the "backup_ref_index" used by detached compact exports.
    private val backupCache = VaultEncryptedSlotStore(context, keyManager, VaultSlotPurpose.BACKUP_CACHE)
    // Used only by catalogueTitles, to open catalogue_titles values that carry neither the plain
    // prefix nor an empty value.
    private val catalogueCipher = VaultCatalogueCipher()
    // Holds one file per received-key scope digest. Each file contains a record key that was
    // unwrapped once and then re-encrypted under the master key.
    private val receivedKeyCache = File(context.filesDir, "received-keys")
    private val estateSearchIndex = EstateSearchIndex(File(context.cacheDir, "estate-search-v1"))
    // Holds one file per SHA-256 of "activeUser:input". Each file is a decrypted shared record
    // re-encrypted under the master key, and the directory is trimmed to
    // RECEIVED_CACHE_RECORD_LIMIT files.
    private val receivedCache = File(context.filesDir, "received-cache")

    // The draft helpers pass the active user as the partition, so drafts of different accounts
    // never share a slot; with no active user they throw.
    @Synchronized fun hasDraft(slot: String): Boolean = draftStore.has(requireActiveUser(), slot)
    @Synchronized fun readDraft(slot: String): String? = draftStore.read(requireActiveUser(), slot)
    @Synchronized fun writeDraft(slot: String, payload: String) = draftStore.write(requireActiveUser(), slot, payload)
    @Synchronized fun clearDraft(slot: String) = draftStore.clear(requireActiveUser(), slot)
    // The digest must be exactly 64 lowercase hex characters, the same form readDetachedRecord
    // looks up under "in-<digest>".
    @Synchronized fun hasRestoreObject(digest: String): Boolean {
        require(Regex("[0-9a-f]{64}").matches(digest))
        return transferStore.exists(requireActiveUser(), "in-$digest")
    }
    // Plain kinds go straight to the transfer store. Only "out:" kinds are resolved against the
    // backup cache.
    @Synchronized fun readTransfer(kind: String): String? {
        if (!kind.startsWith("out:")) return transferStore.read(requireActiveUser(), kind)
        // Outgoing references have the form "out:<digest>:<name>" and are served from the backup cache.
        val parts = kind.split(':', limit = 3)
        // With limit 3, a name that contains colons stays whole in parts[2]. For example, "out:<64
        // hex>:a:b" yields the name "a:b". The name may be at most 160 characters.
        require(parts.size == 3 && Regex("[0-9a-f]{64}").matches(parts[1]) && parts[2].length <= 160)
        // The slot is cloudCacheSlot of the name, the same entry exportCompactCloudBackupCollect
        // writes. The stored object is returned only when the entry's digest equals the requested
        // one; otherwise the result is null.
        var ref = backupCache.read(requireActiveUser(), cloudCacheSlot(parts[2]))?.let(::JSONObject)
        // A missing cache entry drops the reference index, so the next detached compact export
        // cannot reuse a reference whose object is gone. Every record is then re-collected and its
        // cache entry is written again.
        if (ref == null) backupCache.clear(requireActiveUser(), "backup_ref_index")
        return ref?.takeIf { it.optString("digest") == parts[1] }?.getJSONObject("object")?.toString()
    }
    @Synchronized fun writeTransfer(kind: String, payload: String) = transferStore.write(requireActiveUser(), kind, payload)
    @Synchronized fun clearTransfer(kind: String) = transferStore.clear(requireActiveUser(), kind)
    @Synchronized fun activeOwner(): String = requireActiveUser()

    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        db.rawQuery("PRAGMA secure_delete=ON", null).use {
            if (!it.moveToFirst() || it.getInt(0) != 1) throw IllegalStateException("无法启用资料安全删除，原资料已保留")
        }
        // Foreign keys must be on for the ON DELETE CASCADE clauses. Without them, deleting a
        // record would leave its fields, images and local index rows behind.
        db.setForeignKeyConstraintsEnabled(true)
    }

    // Builds the current schema directly. The shared helpers use IF NOT EXISTS, so onUpgrade can
    // call the same helpers on an older file.
    override fun onCreate(db: SQLiteDatabase) {
        createRestoreCommitsTable(db)
        createSyncVersionsTable(db)
        db.execSQL(
            """CREATE TABLE records (
    id TEXT PRIMARY KEY,
    owner_id TEXT NOT NULL,
    record_type TEXT NOT NULL,
    title TEXT NOT NULL,
    display_title TEXT NOT NULL,
    original_text TEXT NOT NULL DEFAULT '',
    catalogue_titles TEXT NOT NULL DEFAULT '',
    masked_summary TEXT NOT NULL,
    sensitivity TEXT NOT NULL,
    allow_estate_transfer INTEGER NOT NULL DEFAULT 1,
    record_key_ciphertext TEXT NOT NULL,
    record_key_nonce TEXT NOT NULL,
    created_at TEXT NOT NULL,
    updated_at TEXT NOT NULL
)"""
        )
        // Serves listRecords, which filters by owner and orders by updated_at DESC.
        db.execSQL("CREATE INDEX records_owner_updated_idx ON records(owner_id, updated_at DESC)")
        db.execSQL(
            """CREATE TABLE fields (
    id TEXT PRIMARY KEY,
    record_id TEXT NOT NULL REFERENCES records(id) ON DELETE CASCADE,
    field_key TEXT NOT NULL,
    field_label TEXT NOT NULL,
    value_type TEXT NOT NULL,
    encrypted_value TEXT NOT NULL,
    value_nonce TEXT NOT NULL,
    masked_value TEXT NOT NULL,
    sensitivity TEXT NOT NULL,
    verified_by_user INTEGER NOT NULL DEFAULT 0,
    sort_order INTEGER NOT NULL DEFAULT 0,
    created_at TEXT NOT NULL,
    updated_at TEXT NOT NULL
)"""
        )
        // Serves loadDecryptedFields, which reads by record_id ordered by sort_order.
        db.execSQL("CREATE INDEX fields_record_idx ON fields(record_id, sort_order)")
        createRecordImagesTable(db)
        createSearchTables(db)
        createLocalIndexTable(db)
        db.execSQL(
            """CREATE TABLE access_logs (
    id TEXT PRIMARY KEY,
    actor_user_id TEXT NOT NULL,
    target_user_id TEXT NOT NULL,
    record_id TEXT,
    field_id TEXT,
    action TEXT NOT NULL,
    auth_state TEXT NOT NULL,
    device_id TEXT NOT NULL,
    is_emergency_access INTEGER NOT NULL DEFAULT 0,
    is_estate_transfer_access INTEGER NOT NULL DEFAULT 0,
    created_at TEXT NOT NULL
)"""
        )
    }

    // SQLiteOpenHelper runs this inside a transaction, so any throw below rolls the whole
    // migration back. Only versions 1 through 7 upgrading to SCHEMA_VERSION are accepted.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion !in 1 until SCHEMA_VERSION || newVersion != SCHEMA_VERSION) {
            throw IllegalStateException("无法识别资料库版本，原资料已保留")
        }
        // Row counts are captured before migrating and must be unchanged afterwards.
        val tables = listOf("records", "fields", "access_logs")
        // Rows in the three core tables are counted before any step runs. Migrations may add
        // tables and columns but must not add or lose rows.
        val before = tables.associateWith { table ->
            db.rawQuery("SELECT count(*) FROM $table", null).use { it.moveToFirst(); it.getLong(0) }
        }
        // Each step runs when the old version predates it. For example, an upgrade from 2 runs the
        // steps for 3, 4, 5, 6 and 7 in order.
        if (oldVersion < 2) createSearchTables(db)
        if (oldVersion < 3) createRecordImagesTable(db)
        if (oldVersion < 4) createRestoreCommitsTable(db)
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE records ADD COLUMN original_text TEXT NOT NULL DEFAULT ''")
            createLocalIndexTable(db)
            // The search tables are recreated after the drop. Because createSearchTables uses IF
            // NOT EXISTS, an existing search_aliases table and its rows survive, which also makes
            // the second call harmless when the upgrade started from version 1.
            db.execSQL("DROP TABLE IF EXISTS records_fts")
            createSearchTables(db)
        }
        if (oldVersion < 6) db.execSQL("ALTER TABLE records ADD COLUMN catalogue_titles TEXT NOT NULL DEFAULT ''")
        if (oldVersion < 7) createSyncVersionsTable(db)
        // Versions 1 and 2 are excluded because the step for 3 has just created record_images with
        // content_tag already present, and adding the column again would fail as a duplicate
        // column.
        if (oldVersion in 3..7) db.execSQL("ALTER TABLE record_images ADD COLUMN content_tag TEXT NOT NULL DEFAULT ''")
        // A count that differs from the one captured before migration aborts the migration and
        // leaves the older file unchanged.
        before.forEach { (table, count) ->
            db.rawQuery("SELECT count(*) FROM $table", null).use {
                if (!it.moveToFirst() || it.getLong(0) != count) throw IllegalStateException("资料迁移校验失败，已回退本次迁移")
            }
        }
        // foreign_key_check returns one row per violation, so any row at all aborts the migration.
        db.rawQuery("PRAGMA foreign_key_check", null).use {
            if (it.moveToFirst()) throw IllegalStateException("资料关联校验失败，已回退本次迁移")
        }
    }

    // Refuses to open a file from a newer schema rather than let the helper alter it.
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        throw SQLiteException("此资料库需要较新版本的应用，原资料已保留")
    }

    // Holds one JSON value per owner and record. It is written with "source"/"local"/"diverged" by
    // imports and with "deleted"/"deletedDigest" by deleteRecord.
    private fun createSyncVersionsTable(database: SQLiteDatabase) {
        database.execSQL("CREATE TABLE IF NOT EXISTS cloud_sync_versions (owner_id TEXT NOT NULL, record_id TEXT NOT NULL, value TEXT NOT NULL, PRIMARY KEY(owner_id,record_id))")
    }

    // Returns null when no sync state exists for the record yet.
    private fun readSyncVersion(owner: String, id: String): JSONObject? = readableDatabase
        .rawQuery("SELECT value FROM cloud_sync_versions WHERE owner_id=? AND record_id=?", arrayOf(owner, id))
        .use { if (it.moveToFirst()) JSONObject(it.getString(0)) else null }

    // CONFLICT_REPLACE overwrites the previous state for the same owner and record. A -1 result
    // means nothing was stored, so the method throws instead of letting the caller continue.
    private fun writeSyncVersion(owner: String, id: String, value: JSONObject) {
        val values = ContentValues().apply {
            put("owner_id", owner); put("record_id", id); put("value", value.toString())
        }
        if (writableDatabase.insertWithOnConflict("cloud_sync_versions", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1L)
            throw IllegalStateException("同步记录未保存")
    }

    // One row per imported backup revision. Its restored count lets a repeated import of the same
    // revision return early as a duplicate.
    private fun createRestoreCommitsTable(database: SQLiteDatabase) {
        database.execSQL("CREATE TABLE IF NOT EXISTS account_restore_commits (owner_id TEXT NOT NULL, revision TEXT NOT NULL, restored INTEGER NOT NULL, PRIMARY KEY(owner_id,revision))")
    }

    // The id must be non-blank and at most 128 characters. The key manager is switched first, so
    // if that call throws, activeUserId keeps its previous value.
    @Synchronized fun setActiveUser(userId: String) {
        require(userId.isNotBlank() && userId.length <= 128) { "用户标识无效" }
        keyManager.setActiveUser(userId)
        activeUserId = userId
    }

    // The local id is cleared before the key manager, so concurrent unsynchronized readers see no
    // user before the keys are dropped.
    @Synchronized fun clearActiveUser() {
        activeUserId = null
        keyManager.clearActiveUser()
    }

    // True only when the given user is the active one and the key manager reports the vault
    // unlocked.
    @Synchronized fun isActiveVaultUnlocked(userId: String): Boolean =
        activeUserId == userId && keyManager.isUnlocked

    // Lists the active user's record summaries, newest first. When a query is present, only rows
    // whose summary contains one of its terms are kept.
    @Synchronized fun listRecords(query: String?): JSONArray {
        val owner = requireActiveUser()
        val unlocked = keyManager.isUnlocked
        // Aliases are only expanded while the vault is unlocked.
        val terms = if (!query.isNullOrBlank()) {
            // Alias expansion opens sealed aliases with the master key, so while the vault is
            // locked the whole trimmed query is used as a single term.
            if (unlocked) expandQueryAliases(owner, query.trim()) else listOf(query.trim())
        } else {
            emptyList()
        }
        readableDatabase.query(
            "records",
            CATALOGUE_COLUMNS,
            "owner_id = ?",
            arrayOf(owner),
            null,
            null,
            "updated_at DESC"
        ).use { cursor ->
            return JSONArray().apply {
                while (cursor.moveToNext()) {
                    // hideMaskedSummary must stay true here, because CATALOGUE_COLUMNS omits
                    // masked_summary and reading it would throw on the missing column.
                    val item = recordSummary(cursor, true)
                    // Matching is case-insensitive against the serialized summary JSON. A row is
                    // kept when at least one term occurs in it.
                    if (terms.isNotEmpty() && terms.none { item.toString().contains(it, ignoreCase = true) }) continue
                    put(item)
                }
            }
        }
    }

    // Returns the full decrypted record: summary, original text, fields and images. An
    // estate-letter id that lacks the ":uid" suffix is retried once with the suffix appended. A
    // record key still stored in self-RSA or device-write form is resealed under the master key.
    // That update matches on the old ciphertext, so a key changed meanwhile is not overwritten,
    // and an SQLite failure keeps the older form. The access log row is written after the cursor
    // closes, and the master key is wiped in every case.
    @Synchronized fun getRecord(recordId: String, deviceId: String): JSONObject { val uid = requireActiveUser(); val master = keyManager.requireMasterKey(); try { val cursor = readableDatabase.query("records", RECORD_COLUMNS, "id = ? AND owner_id = ?", arrayOf(recordId, uid), null, null, null, "1"); val result = try { if (!cursor.moveToFirst()) { if (recordId.startsWith("__system__:estate-letter:") && !recordId.endsWith(":$uid")) return getRecord("$recordId:$uid", deviceId); throw IllegalStateException("资料不存在") }; val summary = recordSummary(cursor); val recordKey = decryptRecordKey(cursor, master); try { summary.put("originalText", metadata(cursor, "original_text")); summary.put("fields", loadDecryptedFields(recordId, recordKey)); summary.put("images", loadDecryptedImages(recordId, recordKey)); val currentKey = cursorString(cursor, "record_key_ciphertext"); if (currentKey.startsWith("self-rsa-v1:") || currentKey.startsWith("device-write-v1:")) try { val resealed = VaultCrypto.encrypt(master, recordKey, recordKeyAad(recordId, uid)); writableDatabase.update("records", ContentValues().apply { put("record_key_ciphertext", resealed.ciphertext); put("record_key_nonce", resealed.nonce) }, "owner_id=? AND id=? AND record_key_ciphertext=?", arrayOf(uid, recordId, currentKey)) } catch (e: SQLiteException) { /* the stored key keeps its older form */ } } finally { recordKey.fill(0) }; summary } finally { cursor.close() }; appendAccessLog(uid, recordId, null, "view_record", deviceId); return result } finally { master.fill(0) } }

    @Synchronized
    fun saveRecord(input: JSONObject, preserveTimestamp: Boolean = false): JSONObject {
        val uid = requireActiveUser()
        val database = writableDatabase
        database.beginTransaction()
        var recordKeyToWipe: ByteArray? = null
        var masterToWipe: ByteArray? = null
        try {
            // A blank or missing id creates a new record under a random UUID.
            val id = input.optString("id").trim().ifBlank { UUID.randomUUID().toString() }
            val title = input.requiredString("title", 120)
            val recordType = input.requiredString("recordType", 80)
            val fields = input.optJSONArray("fields") ?: JSONArray()
            if (fields.length() !in 1..100) throw IllegalArgumentException("每条资料需包含 1-100 个字段")
            val images = input.optJSONArray("images") ?: JSONArray()
            if (images.length() > 9) throw IllegalArgumentException("每条资料最多保存 9 张图片")
            // With preserveTimestamp, the given updatedAt is kept if it parses as an instant.
            val updatedAt = if (preserveTimestamp) {
                // A missing or unparsable updatedAt falls through to the elvis below, so the row
                // always has a valid instant.
                input.optString("updatedAt").takeIf { runCatching { Instant.parse(it) }.isSuccess }
            } else {
                Instant.now().toString()
            } ?: Instant.now().toString() // always keep an updated time
            val existing = findOwnedRecord(database, id, uid)
            // Ids are primary keys across all owners. If the id already belongs to another
            // account, the save stops before any row is touched.
            database.query("records", arrayOf("owner_id"), "id = ?", arrayOf(id), null, null, null).use { cursor -> if (cursor.moveToFirst() && cursor.getString(0) != uid) throw IllegalArgumentException("资料标识已属于其他账号，未覆盖任何资料") }
            val existingCreatedAt = existing?.let { cursorString(it, "created_at") }
            // created_at comes, in order, from the existing row, then from a parsable input
            // createdAt when timestamps are preserved, and otherwise from updatedAt.
            val createdAt = existingCreatedAt ?: if (preserveTimestamp) input.optString("createdAt").takeIf { runCatching { Instant.parse(it) }.isSuccess } ?: updatedAt else updatedAt
            // The master key is only loaded for an existing record or a preserved-timestamp save,
            // and only while storage can be accessed; without it the record key is sealed for this device.
            val master = if (existing != null || preserveTimestamp) {
                if (keyManager.canAccessStorage) keyManager.requireMasterKey() else null
            } else null
            masterToWipe = master
            val recordKey = when {
                existing == null -> VaultCrypto.randomKey()
                master != null -> decryptRecordKey(existing, master)
                else -> keyManager.requireRecentWriteKey(id)
            }
            recordKeyToWipe = recordKey
            existing?.close()
            val summaries = mutableListOf<String>()
            // Each field's index becomes its sort order. The first three non-blank masked values
            // become "label：masked" lines of the masked summary.
            val preparedFields = (0 until fields.length()).map { index -> val field = prepareField(id, fields.getJSONObject(index), index, recordKey, recordType); if (field.maskedValue.isNotBlank() && summaries.size < 3) summaries += "${field.label}：${field.maskedValue}"; field }
            // The device-write-v1 prefix is what decryptRecordKey checks to route the key back to
            // openLocalWrite. getRecord later reseals such keys under the master key.
            val encryptedKey = if (master == null) keyManager.sealLocalWrite(uid, "record", id, recordKey).let { it.copy(ciphertext = "device-write-v1:${it.ciphertext}") } else VaultCrypto.encrypt(master, recordKey, recordKeyAad(id, uid))
            // Title, display title, masked summary and original text are sealed with the record
            // key, under "meta:<id>:<column>". catalogue_titles is stored as plain JSON so
            // listings work while the vault is locked. original_text is written only when the
            // input has it, so an update without it keeps the stored value.
            val values = ContentValues().apply { put("id", id); put("owner_id", uid); put("record_type", recordType); put("title", sealLocal(title, recordKey, "meta:$id:title")); put("display_title", sealLocal(input.optString("displayTitle", title).take(120), recordKey, "meta:$id:display_title")); put("catalogue_titles", plainCatalogueTitles(title, input.optString("displayTitle", title).take(120))); put("masked_summary", sealLocal(summaries.joinToString("\n"), recordKey, "meta:$id:masked_summary")); if (input.has("originalText")) put("original_text", sealLocal(input.optString("originalText"), recordKey, "meta:$id:original_text")); put("sensitivity", "high"); put("allow_estate_transfer", if (input.optBoolean("allowEstateTransfer", true)) 1 else 0); put("record_key_ciphertext", encryptedKey.ciphertext); put("record_key_nonce", encryptedKey.nonce); put("created_at", createdAt); put("updated_at", updatedAt) }
            // A new record is inserted. An existing one must update exactly one owned row, or the
            // save throws and rolls back.
            if (existingCreatedAt == null) database.insertOrThrow("records", null, values) else if (database.update("records", values, "id = ? AND owner_id = ?", arrayOf(id, uid)) != 1) throw IllegalStateException("无法保存资料")
            // All field rows are replaced on each save. Fields keep their ids only when the input
            // supplies them.
            database.delete("fields", "record_id = ?", arrayOf(id))
            // Images are diffed against stored rows, while fields are reinserted fresh with
            // created_at and updated_at equal to this save's time.
            saveImages(database, id, images, recordKey, updatedAt); preparedFields.forEach { insertField(database, it, updatedAt) }
            database.delete("local_record_indices", "record_id = ?", arrayOf(id))
            // The index revision is set to updatedAt, so getSearchRecord only returns it while the
            // record's updated_at is unchanged. The put calls also modify the caller's localIndex
            // object.
            input.optJSONObject("localIndex")?.also { saveLocalIndex(database, id, updatedAt, it.put("id", id).put("revision", updatedAt), recordKey) }
            // Only new records register their key, so a later save of the same record while
            // storage is locked can obtain it through requireRecentWriteKey.
            if (existingCreatedAt == null) keyManager.rememberRecentWrite(id, recordKey)
            // The key is wiped and its variable cleared before commit, so the finally block wipes
            // only on the failure path. Commit is the last step, and any earlier throw discards
            // every write.
            recordKey.fill(0); recordKeyToWipe = null; database.setTransactionSuccessful(); return JSONObject().put("id", id).put("updatedAt", updatedAt) } finally { database.endTransaction(); recordKeyToWipe?.fill(0); masterToWipe?.fill(0) }
    }

    // Holds the stored tag, label and position of one image, so saveImages can tell what changed
    // without decrypting.
    private data class ImageMetadata(
        val tag: String,
        val label: String,
        val position: Int,
    )

    // Brings record_images in line with the requested list. It inserts new images, re-encrypts
    // changed content, updates moved or relabelled rows and deletes rows no longer listed. The key
    // parameter receives the record key from saveRecord.
    private fun saveImages(
        database: SQLiteDatabase,
        recordId: String,
        images: JSONArray,
        masterKey: ByteArray,
        now: String,
    ) {
        /**
         * An insertion-ordered map keeps sort_order order, so a blank-id image reuses the earliest
         * stored row with matching content.
         */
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
        /**
         * Ids named explicitly anywhere in the request cannot be claimed by a blank-id image
         * through content matching.
         */
        val requestedIds = (0 until images.length()).map { index ->
            images.getJSONObject(index).optString("id").trim()
        }.toSet()
        for (index in 0 until images.length()) {
            val image = images.getJSONObject(index)
            val label = image.requiredString("label", 120)
            // The data URL may be up to 1,800,000 characters and must start with "data:image/" and
            // contain ";base64,".
            val dataUrl = image.requiredString("dataUrl", 1_800_000)
            require(dataUrl.startsWith("data:image/") && dataUrl.contains(";base64,")) { "图片格式无效" }
            val bytes = dataUrl.toByteArray(Charsets.UTF_8)
            // The tag is SHA-256 over the key bytes followed by the data URL bytes, Base64
            // encoded. It identifies identical content within the same key without storing a plain
            // hash of the image.
            val tag = MessageDigest.getInstance("SHA-256").run {
                update(masterKey)
                Base64.encodeToString(digest(bytes), Base64.NO_WRAP)
            }
            // 无 ID 时只按相同内容复用，避免把两张不同图片误合并。
            var imageId = image.optString("id").trim()
            if (imageId.isBlank()) {
                // For example, with stored A (tag t1) and B (tag t2), a blank-id image with tag t2
                // reuses B. If the same request also names B explicitly, the blank-id image gets a
                // new UUID.
                imageId = existing.entries.firstOrNull { (candidateId, metadata) ->
                    metadata.tag == tag && candidateId !in usedIds && candidateId !in requestedIds
                }?.key ?: UUID.randomUUID().toString()
            }
            // A repeated id in one request throws, and saveRecord's transaction rolls back.
            require(usedIds.add(imageId)) { "资料图片标识重复" }
            val previous = existing[imageId]
            // A row whose tag, label and position are all unchanged is not written, so its
            // updated_at stays as it was.
            if (previous == null || previous.tag != tag || previous.label != label || previous.position != index) {
                val values = ContentValues().apply {
                    put("label", label)
                    put("sort_order", index)
                    put("updated_at", now)
                    // Ciphertext is replaced only when the content tag changed. A relabel or move
                    // updates metadata alone. The image AAD binds the ciphertext to this record
                    // and image id.
                    if (previous == null || previous.tag != tag) {
                        val encrypted = VaultCrypto.encrypt(masterKey, bytes, imageAad(recordId, imageId))
                        put("encrypted_data", encrypted.ciphertext)
                        put("data_nonce", encrypted.nonce)
                        put("content_tag", tag)
                    }
                }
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

    // Deletes an owned record. The cascade removes its fields, images and local index. A tombstone
    // sync state is left for later imports and exports.
    @Synchronized
    fun deleteRecord(recordId: String, deviceId: String): Boolean {
        val ownerId = requireActiveUser()
        // Fetches and wipes the master key at once, so the delete goes ahead only if the key
        // manager can supply the key.
        keyManager.requireMasterKey().fill(0)
        val database = writableDatabase
        database.beginTransaction()
        try {
            // Matching by owner too means another account's record with the same id is never
            // deleted. In that case false is returned and nothing is logged.
            val deleted = database.delete("records", "id = ? AND owner_id = ?", arrayOf(recordId, ownerId)) > 0
            if (deleted) {
                val syncPayload = JSONObject().put("deleted", true)
                // The digest is taken from the record's backup cache entry when one exists. A
                // missing or unreadable entry leaves a tombstone without a digest instead of
                // failing the delete.
                runCatching {
                    backupCache.read(ownerId, cloudCacheSlot(recordId))?.let { encoded ->
                        syncPayload.put("deletedDigest", JSONObject(encoded).getString("digest"))
                    }
                }
                // importCloudBackup skips records whose state says deleted, and an empty compact
                // export reports the stored deletedDigest values.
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
        // Stores an alias pair for the active user, optionally scoped to one owned record. It
        // replaces any earlier pair with the same alias text and scope.
        val ownerId = requireActiveUser()
        // Both sides are trimmed and cut to 80 characters before the blank check, so
        // whitespace-only input is rejected.
        val normalizedAlias = alias.trim().take(80)
        val normalizedCanonical = canonical.trim().take(80)
        require(normalizedAlias.isNotBlank() && normalizedCanonical.isNotBlank()) { "别名不能为空" }
        if (!recordId.isNullOrBlank()) {
            readableDatabase.rawQuery(
                "SELECT 1 FROM records WHERE id = ? AND owner_id = ? LIMIT 1",
                arrayOf(recordId, ownerId),
            ).use { if (!it.moveToFirst()) error("资料不存在") }
        }
        // Values are sealed before the transaction starts. Every seal uses a fresh nonce, so equal
        // aliases never compare equal as stored text.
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
            // Because stored aliases are sealed, duplicates cannot be found with SQL equality.
            // Each row of the owner is opened and compared in plain text.
            writableDatabase.query("search_aliases", arrayOf("id", "alias", "record_id"), "owner_id = ?", arrayOf(ownerId), null, null, null).use { cursor ->
                while (cursor.moveToNext()) {
                    val matched = openAlias(cursorString(cursor, "alias"), ownerId) == normalizedAlias
                    val aliasScope = cursor.getString(cursor.getColumnIndexOrThrow("record_id")) ?: ""
                    // A null record_id and a null or blank requested scope both become "", so
                    // global aliases replace only global aliases.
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
        // Sealing any plain-text rows first means the listing always reads rows in the sealed
        // form.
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
        require(action in setOf("view_field", "copy_field")) { "访问动作无效" }
        val ownerId = requireActiveUser()
        // Fetches and wipes the master key at once, so only a key manager that can supply the key
        // lets the access be logged.
        keyManager.requireMasterKey().fill(0)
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
        // The recipient must be non-blank and differ from the owner.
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
                val recordKey = decryptRecordKey(cursor, masterKey)
                try {
                    val plaintext = recordSummary(cursor)
                        .put("originalText", metadata(cursor, "original_text"))
                        .put("fields", loadDecryptedFields(recordId, recordKey))
                        .put("images", loadDecryptedImages(recordId, recordKey))
                        .toString()
                        .toByteArray(Charsets.UTF_8)
                    try {
                        // The AAD binds owner and record id. decryptReceivedRecord recomputes it
                        // from the package's ownerUserId and objectId, so changing either makes
                        // decryption fail.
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
                        // The serialized plaintext bytes are wiped whether encryption or wrapping
                        // succeeds or throws.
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

    // Returns a received record key, taking it from the on-disk cache when possible and otherwise
    // unwrapping the envelope and caching the result.
    private fun receivedRecordKey(
        pkg: JSONObject,
        ownerUserId: String,
        recipientUserId: String,
        objectId: String,
        authorizationId: String,
    ): ByteArray {
        // The scope lists recipient, owner, object and authorization in a fixed order.
        // forgetReceivedRecord builds the same array to find this file.
        val scope = JSONArray(listOf(recipientUserId, ownerUserId, objectId, authorizationId)).toString()
        val scopeDigest = receivedRecordKeyDigest(scope)
        val envelope = pkg.toString()
        // The file is named by scope alone, while the AAD also covers the envelope digest. A new
        // envelope for the same scope therefore fails to decrypt the old file, falls back to
        // unwrapping and overwrites it.
        val constructedCacheId = "received-key:v1:$scopeDigest:${receivedRecordKeyDigest(envelope)}"
        val cacheAad = constructedCacheId.toByteArray(Charsets.UTF_8)
        val cacheFile = File(receivedKeyCache, scopeDigest)
        val cacheAtomicFile = AtomicFile(cacheFile)
        val masterKey = keyManager.requireMasterKey()
        try {
            if (cacheAtomicFile.baseFile.exists()) {
                try {
                    val stored = cacheAtomicFile.openRead().bufferedReader(Charsets.UTF_8).use { reader ->
                        reader.readText()
                    }
                    val wrapped = JSONObject(stored)
                    // This return skips the unwrap. The finally block still wipes the master key.
                    return VaultCrypto.decrypt(
                        masterKey,
                        EncryptedPayload(
                            wrapped.getString("ciphertext"),
                            wrapped.getString("nonce"),
                        ),
                        cacheAad,
                    )
                } catch (e: Exception) {
                    // Unreadable cache entry: fall back to unwrapping the key.
                }
            }
            val value = keyManager.unwrapReceivedRecordKey(pkg, ownerUserId, recipientUserId, objectId)
            try {
                val wrapped = VaultCrypto.encrypt(masterKey, value, cacheAad)
                // A directory that cannot be created throws here, and the outer catch turns it
                // into a log line. The key is still returned.
                check(receivedKeyCache.isDirectory || receivedKeyCache.mkdirs())
                val stream = cacheAtomicFile.startWrite()
                try {
                    stream.write(
                        JSONObject()
                            .put("ciphertext", wrapped.ciphertext)
                            .put("nonce", wrapped.nonce)
                            .toString()
                            .toByteArray(Charsets.UTF_8),
                    )
                    // finishWrite replaces the file atomically. On failure, failWrite discards the
                    // partial file, so a half-written entry never replaces a good one.
                    cacheAtomicFile.finishWrite(stream)
                } catch (failure: Throwable) {
                    cacheAtomicFile.failWrite(stream)
                    throw failure
                }
            } catch (e: Exception) {
                Log.w("VaultCache", "Received key cache write unavailable")
            }
            return value
        } finally {
            masterKey.fill(0)
        }
    }

    @Synchronized
    fun forgetReceivedRecord(recipient: String, input: JSONObject) {
        // Only the active user may clear its own received caches.
        check(requireActiveUser() == recipient)
        // This hashes "recipient:input", the same text decryptReceivedRecord hashes to name its
        // cache file. It matches only when the input JSON serializes the same way.
        val cacheDigest = forgetReceivedRecordDigest(recipient + ":" + input)
        // Same array order and "estate" default as receivedRecordKey, so saltDigest names the same
        // key cache file.
        val salt = JSONArray(
            listOf(
                recipient,
                input.getString("ownerUserId"),
                input.getJSONObject("object").getString("objectId"),
                input.optString("authorizationId", "estate"),
            ),
        ).toString()
        val saltDigest = forgetReceivedRecordDigest(salt)
        // Packages without authorizationId are estate packages, the only kind
        // indexReceivedEstateRecord writes to the estate search index.
        if (!input.has("authorizationId")) {
            estateSearchIndex.forget(
                recipient,
                input.getString("ownerUserId"),
                input.getJSONObject("object").getString("objectId"),
            )
        }
        AtomicFile(File(receivedCache, cacheDigest)).delete()
        AtomicFile(File(receivedKeyCache, saltDigest)).delete()
    }

    // Lowercase hex SHA-256 of the UTF-8 text, the same output as receivedRecordKeyDigest.
    private fun forgetReceivedRecordDigest(input: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }

    @Synchronized
    fun readEstateSearchIndex(sender: String, references: JSONArray): JSONObject {
        require(sender.length in 1..128)
        // A batch holds 1 to 64 pairs, and each record id is 1 to 160 characters.
        require(references.length() in 1..64)
        val recipientUserId = requireActiveUser()
        val masterKey = keyManager.requireMasterKey()
        try {
            val records = JSONArray()
            var estimatedBytes = 32
            var consumed = 0
            for (index in 0 until references.length()) {
                val pair = references.getJSONArray(index)
                val recordId = pair.getString(0)
                require(recordId.length in 1..160)
                require(pair.length() == 2)
                val version = pair.getString(1)
                val cached = estateSearchIndex.read(masterKey, recipientUserId, sender, recordId, version)
                if (cached != null) {
                    val encoded = JSONObject(cached)
                    // An entry whose stored id differs from the requested one is left out but
                    // still counted as consumed.
                    if (encoded.getString("id") == recordId) {
                        val bytes = cached.toByteArray(Charsets.UTF_8).size + version.length + 16
                        // The first hit is always taken, however large. A later hit that would
                        // pass 131072 stops the loop without being consumed. For example, with 32
                        // + 100000 used, a 40000-byte hit breaks with consumed = 1.
                        if (records.length() > 0 && estimatedBytes + bytes > 131072) break
                        records.put(encoded.put("cacheId", version))
                        estimatedBytes += bytes
                    }
                }
                // Misses count as consumed too, so the caller does not ask again for pairs that
                // have no entry.
                consumed += 1
                if (estimatedBytes >= 131072) break
            }
            return JSONObject().put("records", records).put("consumed", consumed)
        } finally {
            masterKey.fill(0)
        }
    }

    @Synchronized
    fun prepareEstateDirectoryBatch(packages: JSONArray): JSONArray =
        JSONArray().also { records ->
            require(packages.length() in 1..16)
            for (index in 0 until packages.length()) {
                val pkg = packages.optJSONObject(index) ?: continue
                try {
                    records.put(indexReceivedEstateRecord(pkg, includeEstateObjectTitle = true))
                } catch (e: Exception) {
                    // Packages that cannot be indexed are skipped.
                }
            }
        }

    @Synchronized
    fun indexReceivedEstateRecord(pkg: JSONObject, includeEstateObjectTitle: Boolean): JSONObject {
        val objectJson = pkg.getJSONObject("object")
        val objectId = objectJson.requiredString("objectId", 160)
        val ownerUserId = pkg.requiredString("ownerUserId", 128)
        val recipientUserId = requireActiveUser()
        // Authorized shares are only previewed for their title and never enter the estate search
        // index. They are accepted only with includeEstateObjectTitle.
        if (pkg.has("authorizationId")) {
            require(includeEstateObjectTitle)
            return indexReceivedEstateRecordTitle(objectId, decryptReceivedRecord(pkg, true))
        }
        val masterKey = keyManager.requireMasterKey()
        return try {
            // The cache version is derived from the recipient and the package text, so a changed
            // package misses the cache.
            val cacheId = estateSearchIndex.version(recipientUserId, pkg.toString())
            estateSearchIndex.read(masterKey, recipientUserId, ownerUserId, objectId, cacheId)?.let { cached ->
                val cachedRecord = JSONObject(cached)
                (if (includeEstateObjectTitle) {
                            indexReceivedEstateRecordTitle(objectId, cachedRecord)
                        } else {
                            cachedRecord
                        })
                    .put("cacheId", cacheId)
            } ?: run {
                // A full decrypt is needed because the search text includes field values and image
                // labels as well as title and summary.
                val encoded = decryptReceivedRecord(pkg, false)
                val builder = indexReceivedEstateRecordTitle(objectId, encoded)
                val summary = encoded.optString("maskedSummary")
                val fields = encoded.optJSONArray("fields") ?: JSONArray()
                val images = encoded.optJSONArray("images") ?: JSONArray()
                val searchText = StringBuilder(builder.getString("title")).append(' ').append(summary)
                for (index in 0 until fields.length()) searchText.append(' ').append(fields.optJSONObject(index)?.optString("value") ?: "")
                for (index in 0 until images.length()) searchText.append(' ').append(images.optJSONObject(index)?.optString("label") ?: "")
                builder.put("summary", summary).put("searchText", searchText.toString())
                // Callers that want only the title get id and title. The cache still receives the
                // full builder with summary and searchText.
                val result: JSONObject = if (includeEstateObjectTitle) {
                    indexReceivedEstateRecordTitle(objectId, builder)
                } else {
                    builder
                }
                try {
                    estateSearchIndex.write(
                        masterKey,
                        recipientUserId,
                        ownerUserId,
                        objectId,
                        cacheId,
                        builder.toString(),
                    )
                    // cacheId is returned only after a successful write, so its absence tells the
                    // caller nothing was cached.
                    result.put("cacheId", cacheId)
                } catch (e: IOException) {
                    Log.w("VaultCache", "Estate search cache write unavailable")
                }
                result
            }
        } finally {
            masterKey.fill(0)
        }
    }

    // The display title is used when set, otherwise the title, so a record whose display title is
    // blank still lists.
    private fun indexReceivedEstateRecordTitle(id: String, payload: JSONObject): JSONObject =
        JSONObject()
            .put("id", id)
            .put("title", payload.optString("displayTitle").ifBlank { payload.optString("title") })

    // Decrypts a received share package, serving it from the encrypted disk cache when it can. It
    // returns the record, or its preview, marked read-only with the sharing owner.
    fun decryptReceivedRecord(input: JSONObject, previewOnly: Boolean): JSONObject = synchronized(this) {
        val active = requireActiveUser()
        // The file name hashes the active user with the whole package text, so each recipient and
        // package version gets its own entry.
        val cacheKey = MessageDigest.getInstance("SHA-256")
            .digest("$active:$input".toByteArray(Charsets.UTF_8))
            .joinToString("") { it.hex() }
        val cacheFile = AtomicFile(File(receivedCache, cacheKey))
        val masterKey = keyManager.requireMasterKey()
        // The AAD binds the cache file to the active user and its own name, so a file copied under
        // another name or account does not decrypt.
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
                        // This return leaves the synchronized block. The finally below still wipes
                        // the master key.
                        return@synchronized previewRecord(previewOnly, cached)
                    } finally {
                        plaintext.fill(0)
                    }
                } catch (_: Exception) {
                    // Any read, parse or decrypt failure deletes the entry and falls through to a
                    // fresh decrypt.
                    cacheFile.delete()
                }
            }
        } finally {
            masterKey.fill(0)
        }
        val ownerUserId = input.requiredString("ownerUserId", 128)
        val sharedObject = input.optJSONObject("object")
            ?: error("共享资料密文不存在")
        val keyEnvelope = input.optJSONObject("keyEnvelope")
            ?: error("共享资料密钥不存在")
        val recordId = sharedObject.requiredString("objectId", 160)
        require(sharedObject.optString("objectType") == "record") { "共享资料类型无效" }
        // Only objectType "record" with schemaVersion 1, the format exportRecordForRecipient
        // writes, is accepted.
        require(sharedObject.optInt("schemaVersion", 0) == 1) { "共享资料版本不受支持" }
        // Packages without authorizationId use "estate", matching the scope used by
        // forgetReceivedRecord.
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
            // The decrypted id must equal the package's objectId, so an object carrying another
            // record's content is rejected.
            require(record.optString("id") == recordId) { "共享资料标识不一致" }
            // A fresh master key is requested because the first one was wiped when the cache check
            // ended.
            val cacheMasterKey = keyManager.requireMasterKey()
            try {
                try {
                    // The cached plaintext is the record as decrypted. sharedOwnerUserId and
                    // readOnly are added again on each cache hit.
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
                    // For example, with 258 files, the 2 with the oldest modification times are
                    // deleted. Cache failures are only logged and the record is still returned.
                    cachedFiles
                        .take((cachedFiles.size - RECEIVED_CACHE_RECORD_LIMIT).coerceAtLeast(0))
                        .forEach { it.delete() }
                } catch (_: Exception) {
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
        // The target must be another account than the active user.
        require(targetOwnerUserId.isNotBlank() && targetOwnerUserId != activeUser) { "接管目标无效" }
        // Confirms the vault is unlocked before the proof is processed.
        keyManager.requireMasterKey().fill(0)
        val bytes = try {
            // Undecodable Base64 makes decode throw, which is turned into a plain error.
            Base64.decode(encodedFile, Base64.DEFAULT)
        } catch (_: Throwable) {
            error("证明材料编码无效")
        }
        // The decoded file must be 1 to PROOF_MAX bytes, 5,242,880.
        require(bytes.isNotEmpty() && bytes.size <= PROOF_MAX) { "证明材料不能为空且不能超过5MB" }
        val recordKey = VaultCrypto.randomKey()
        try {
            val encrypted = VaultCrypto.encrypt(
                recordKey,
                bytes,
                estateProofAad(activeUser, targetOwnerUserId, proofId),
            )
            JSONObject()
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
        } finally {
            // The random key and the decoded file are wiped even if wrapping fails.
            recordKey.fill(0)
            bytes.fill(0)
        }
    }

    // Visits each record of the user in ascending updated_at order as a fully decrypted JSON
    // object.
    private fun forEachBackupRecord(
        userId: String,
        masterKey: ByteArray,
        skipRecord: (String) -> Boolean = { false },
        visitor: (JSONObject) -> Unit,
    ) {
        readableDatabase.query("records", RECORD_COLUMNS, "owner_id = ?", arrayOf(userId), null, null, "updated_at ASC").use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursorString(cursor, "id")
                // The skip check runs before the record key is decrypted, so skipped records cost
                // no key work.
                if (skipRecord(id)) continue
                val recordKey = decryptRecordKey(cursor, masterKey)
                try {
                    visitor(
                        JSONObject()
                            .put("id", id)
                            .put("recordType", cursorString(cursor, "record_type"))
                            .put("title", metadata(cursor, "title"))
                            .put("displayTitle", metadata(cursor, "display_title"))
                            .put("sensitivity", cursorString(cursor, "sensitivity"))
                            .put("allowEstateTransfer", cursor.getInt(cursor.getColumnIndexOrThrow("allow_estate_transfer")) == 1)
                            .put("createdAt", cursorString(cursor, "created_at"))
                            .put("updatedAt", cursorString(cursor, "updated_at"))
                            .put("maskedSummary", metadata(cursor, "masked_summary"))
                            .put("originalText", metadata(cursor, "original_text"))
                            .put("fields", loadDecryptedFields(id, recordKey))
                            .put("images", loadDecryptedImages(id, recordKey)),
                    )
                } finally {
                    // The record key is wiped after each visit. The visitor receives plaintext
                    // JSON but never the key.
                    recordKey.fill(0)
                }
            }
        }
    }

    // Splits on whitespace and on the listed ASCII and full-width punctuation, keeping terms of 1
    // to 40 characters. For example, "bank card, 1234" gives "bank", "card" and "1234".
    private fun splitSearchTerms(query: String): List<String> = query
        .split(Regex("[\\s,，。；;:：/\\\\|]+"))
        .map { it.trim() }
        .filter { it.length in 1..40 }

    // A preview keeps only the listed catalogue fields that are present and adds an empty fields
    // array. Original text, images, sharedOwnerUserId and readOnly are dropped.
    private fun previewRecord(previewOnly: Boolean, record: JSONObject): JSONObject {
        if (!previewOnly) return record
        val preview = JSONObject()
        listOf("id", "title", "displayTitle", "maskedSummary", "recordType", "sensitivity", "createdAt", "updatedAt")
            .forEach { name -> if (record.has(name)) preview.put(name, record.get(name)) }
        return preview.put("fields", JSONArray())
    }

    // The owner id is appended to the fixed prefix, so a snapshot encrypted for one account fails
    // to decrypt under another account's AAD.
    private fun cloudBackupAad(ownerId: String) = "PrivacyVault/iOS/compatible-cloud-snapshot/v1".toByteArray() + ownerId.toByteArray()

    @Synchronized
    fun installReceivingIdentity(owner: String, input: JSONObject, master: ByteArray, keyId: String, fromCloudSnapshot: Boolean): Boolean {
        require(owner == requireActiveUser()) { "恢复账号不匹配" }
        // Requires that system or local protection is set up before key material is imported.
        check(keyManager.hasSystemProtection || keyManager.hasLocalProtection) { "请先完成手机验证" }
        val identities = if (fromCloudSnapshot) {
            val payload = cloudPayload(input, master)
            val receiving = payload.optJSONArray("receivingIdentities") ?: JSONArray()
            (0 until receiving.length()).mapNotNull { receiving.optJSONObject(it) } + listOfNotNull(payload.optJSONObject("sharingIdentity"))
        } else {
            listOf(input)
        }
        // Try every identity with the requested key id; report the last failure only if none could be imported.
        var lastError: Exception? = null
        for (identity in identities.filter { it.optString("keyId") == keyId }) {
            try {
                keyManager.importRecoveredSharingIdentity(identity, master)
                return true
            } catch (error: Exception) {
                lastError = error
            }
        }
        // If no identity has the key id, the result is false. If every matching identity fails,
        // the last failure is rethrown.
        if (lastError != null) throw lastError
        return false
    }

    @Synchronized
    fun exportCloudBackup(): JSONObject {
        val owner = requireActiveUser(); val key = keyManager.requireMasterKey()
        try {
            val records = JSONArray(); forEachBackupRecord(owner, key) { records.put(it) }
            val exportedAt = Instant.now().toString()
            val encoded = JSONObject()
                .put("schemaVersion", 1).put("ownerId", owner).put("exportedAt", exportedAt)
                .put("sharingIdentity", keyManager.exportSharingIdentity())
                .put("receivingIdentities", keyManager.exportReceivingIdentities())
                .put("records", records).toString().toByteArray(Charsets.UTF_8)
            try {
                val encrypted = VaultCrypto.encrypt(key, encoded, cloudBackupAad(owner))
                // The limit applies to the length of the encoded ciphertext text, 67,108,864
                // characters. A larger snapshot throws and nothing is returned for upload.
                require(encrypted.ciphertext.length <= MAX_SINGLE_CLOUD_SNAPSHOT_BYTES) {
                    "资料超过当前单次云备份容量，本机资料已保留，请勿删除旧手机数据"
                }
                return JSONObject().put("objectId", "vault_snapshot_v1").put("objectType", "vault_snapshot")
                    .put("schemaVersion", 1).put("ciphertext", encrypted.ciphertext).put("nonce", encrypted.nonce)
                    .put("keyId", "vault_master_v1").put("updatedAt", exportedAt)
                    .put("metadata", JSONObject().put("format", "vault-snapshot-v1").put("recordCount", records.length()))
            } finally {
                encoded.fill(0)
            }
        } finally {
            key.fill(0)
        }
    }

    // Decrypts a snapshot payload with the given key under the active user's AAD, then checks that
    // the payload's ownerId is the active user.
    private fun cloudPayload(snapshot: JSONObject, key: ByteArray): JSONObject {
        val clear = VaultCrypto.decrypt(key, EncryptedPayload(snapshot.getString("ciphertext"), snapshot.getString("nonce")), cloudBackupAad(requireActiveUser()))
        try {
            return JSONObject(clear.toString(Charsets.UTF_8)).also {
                require(it.getString("ownerId") == requireActiveUser()) { "备份归属不匹配" }
            }
        } finally {
            clear.fill(0)
        }
    }

    // "cloud_" plus hex SHA-256 of the record id. readTransfer, deleteRecord and the compact
    // export all use it to reach the same backup cache entry.
    private fun cloudCacheSlot(recordId: String): String =
        "cloud_" + MessageDigest.getInstance("SHA-256").digest(recordId.toByteArray()).joinToString("") { "%02x".format(it) }

    @Synchronized
    fun exportCompactCloudBackup(previous: JSONObject? = null, keyOverride: ByteArray? = null, detachedBinary: Boolean = false): JSONObject {
        val owner = requireActiveUser(); keyManager.requireMasterKey().fill(0)
        // An override key is copied, so the final wipe does not destroy the caller's array.
        val key = keyOverride?.copyOf() ?: keyManager.requireMasterKey()
        try {
            // With a previous snapshot, its decrypted payload is reused and its listed records are
            // collected in place of database rows.
            val payload = previous?.let { cloudPayload(it, key) } ?: JSONObject()
                .put("schemaVersion", 1).put("ownerId", owner).put("exportedAt", Instant.now().toString())
                .put("sharingIdentity", keyManager.exportSharingIdentity())
                .put("receivingIdentities", keyManager.exportReceivingIdentities())
            val records = JSONArray(); val objectRefs = JSONArray(); val cloudObjects = JSONArray(); val currentStamps = mutableMapOf<String, String>()
            // A missing or unreadable index yields an empty object, so every record is collected
            // afresh.
            val oldRefs = if (detachedBinary) runCatching { JSONObject(backupCache.read(owner, "backup_ref_index") ?: "{}") }.getOrElse { JSONObject() } else JSONObject()
            val newRefs = JSONObject()
            // Adds one reference to the payload's records and to cloudObjectRefs. In detached mode
            // it also records the reference in the new index with the record's current change
            // token.
            fun addRef(ref: JSONObject) {
                val id = ref.getString("id"); records.put(ref)
                objectRefs.put(JSONObject().put("objectId", id).put("digest", ref.getString("digest")).put("estateEligible", !id.startsWith("__system__:") && ref.optBoolean("allowEstateTransfer")))
                if (detachedBinary) newRefs.put(id, JSONObject().put("token", currentStamps[id].orEmpty()).put("ref", ref))
            }
            // Reuses the cached reference while the record's change token is unchanged.
            fun reuse(id: String): Boolean {
                val cached = oldRefs.optJSONObject(id) ?: return false
                if (cached.getString("token") != currentStamps[id].orEmpty()) return false
                addRef(cached.getJSONObject("ref"))
                return true
            }
            fun collect(record: JSONObject) {
                val collected = JSONArray()
                exportCompactCloudBackupCollect(owner, false, cloudObjects, collected, JSONArray(), payload, emptyMap(), record)
                addRef(collected.getJSONObject(0))
            }
            if (detachedBinary) {
                val database = writableDatabase
                // Triggers keep a random change token per record so unchanged records can be detected later.
                database.execSQL("CREATE TABLE IF NOT EXISTS backup_change_tokens(owner TEXT,id TEXT,token TEXT,PRIMARY KEY(owner,id))")
                for (triggerEvent in listOf("INSERT", "UPDATE")) {
                    database.execSQL("CREATE TRIGGER IF NOT EXISTS backup_changed_$triggerEvent AFTER $triggerEvent ON records BEGIN INSERT OR REPLACE INTO backup_change_tokens VALUES(NEW.owner_id,NEW.id,hex(randomblob(16))); END")
                }
                database.execSQL("CREATE TRIGGER IF NOT EXISTS backup_changed_delete AFTER DELETE ON records BEGIN DELETE FROM backup_change_tokens WHERE owner=OLD.owner_id AND id=OLD.id; END")
                database.rawQuery("SELECT id,token FROM backup_change_tokens WHERE owner=?", arrayOf(owner)).use { stamps ->
                    while (stamps.moveToNext()) currentStamps[stamps.getString(0)] = stamps.getString(1)
                }
            }
            // Reused records are skipped before their keys are decrypted.
            if (previous == null) forEachBackupRecord(owner, key, { id -> reuse(id) }, ::collect) else {
                val previousRecords = payload.getJSONArray("records")
                for (index in 0 until previousRecords.length()) collect(previousRecords.getJSONObject(index))
            }
            // The index is rewritten from this run only, so records deleted since the last run
            // drop out of it.
            if (detachedBinary) backupCache.write(owner, "backup_ref_index", newRefs.toString())
            payload.put("records", records).put("compact", true)
            val encoded = payload.toString().toByteArray(Charsets.UTF_8)
            val encrypted = try { VaultCrypto.encrypt(key, encoded, cloudBackupAad(owner)) } finally { encoded.fill(0) }
            val deletedDigests = JSONArray()
            // The deleted digests are reported only for a database export with no records at all.
            // They come from the tombstones deleteRecord wrote.
            if (records.length() == 0 && previous == null) readableDatabase.rawQuery("SELECT value FROM cloud_sync_versions WHERE owner_id=?", arrayOf(owner)).use { tokens ->
                while (tokens.moveToNext()) JSONObject(tokens.getString(0)).takeIf { it.has("deletedDigest") }?.let { deletedDigests.put(it.getString("deletedDigest")) }
            }
            return JSONObject().apply { if (deletedDigests.length() > 0) put("deletedRecordDigests", deletedDigests) }.put("objectId", "vault_snapshot_v1").put("objectType", "vault_snapshot")
                .put("schemaVersion", 2).put("ciphertext", encrypted.ciphertext).put("nonce", encrypted.nonce)
                .put("keyId", "vault_master_v1").put("updatedAt", Instant.now().toString())
                .put("metadata", JSONObject().put("format", "vault-snapshot-v2").put("recordCount", records.length()))
                .put("cloudObjects", cloudObjects).put("cloudObjectRefs", objectRefs).apply { if (detachedBinary) put("detachedObjects", true) }
        } finally { key.fill(0) }
    }

    // Turns one plaintext record into a reference and, when rebuild is false, an encrypted cloud
    // object. The cached object is reused when the record's content hash is unchanged.
    private fun exportCompactCloudBackupCollect(
        user: String,
        rebuild: Boolean,
        cloudObjects: JSONArray,
        references: JSONArray,
        pendingReferences: JSONArray,
        payload: JSONObject,
        previousCloudObjects: Map<String, JSONObject>,
        record: JSONObject,
    ) {
        val id = record.getString("id")
        // The hash covers the serialized JSON, so unchanged content keeps the same object key,
        // ciphertext and digest from one export to the next.
        val recordBytes = record.toString().encodeToByteArray()
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(recordBytes)
            .joinToString("") { byte -> "%02x".format(byte) }
        val slot = cloudCacheSlot(id)
        val cachedObject = try {
            backupCache.read(user, slot)?.let(::JSONObject)
        } catch (_: Exception) {
            null
        }
        // The cached encrypted object is reused while the record content is unchanged.
        val cacheEntry = try {
            if (cachedObject != null && cachedObject.optString("hash") == hash) {
                cachedObject
            } else {
                // Changed content gets a new random object key. The record is encrypted under the
                // shared-record AAD for this user and id.
                val objectKey = VaultCrypto.randomKey()
                try {
                    val encrypted = VaultCrypto.encrypt(objectKey, recordBytes, sharedRecordAad(user, id))
                    val obj = JSONObject()
                        .put("objectId", id)
                        .put("objectType", "record")
                        .put("schemaVersion", 1)
                        .put("ciphertext", encrypted.ciphertext)
                        .put("nonce", encrypted.nonce)
                        .put("keyId", "record-key-v1")
                        .put(
                            "metadata",
                            JSONObject().put("format", "shared-record-v1"),
                        )
                    // The digest covers "ciphertext\nnonce\nid", the same text readDetachedRecord
                    // recomputes before decrypting a downloaded object.
                    val objectDigest = MessageDigest.getInstance("SHA-256")
                        .digest("${encrypted.ciphertext}\n${encrypted.nonce}\n$id".encodeToByteArray())
                        .joinToString("") { byte -> "%02x".format(byte) }
                    val entry = JSONObject()
                        .put("hash", hash)
                        .put("key", Base64.encodeToString(objectKey, Base64.NO_WRAP))
                        .put("digest", objectDigest)
                        .put("object", obj)
                    // The cache entry stores the object key in Base64 beside the encrypted object,
                    // so later exports and estate references can reuse it.
                    backupCache.write(user, slot, entry.toString())
                    entry
                } finally {
                    objectKey.fill(0)
                }
            }
        } finally {
            recordBytes.fill(0)
        }
        val reference = JSONObject()
            .put("id", id)
            .put("digest", cacheEntry.getString("digest"))
            .put("key", cacheEntry.getString("key"))
            .put("allowEstateTransfer", record.optBoolean("allowEstateTransfer", false))
        exportCompactCloudBackupAddRef(references, pendingReferences, rebuild, payload, previousCloudObjects, reference)
        val digest = cacheEntry.getString("digest")
        val storedObject = cacheEntry.getJSONObject("object")
        // System records are never estate-eligible, whatever their flag says.
        val estateEligible = !id.startsWith("__system__:") && record.optBoolean("allowEstateTransfer")
        // The only call shown passes false, so each collected record also emits its object.
        if (!rebuild) {
            cloudObjects.put(
                JSONObject()
                    .put("digest", digest)
                    .put("object", storedObject)
                    .put("estateEligible", estateEligible),
            )
        }
    }

    // A reference joins the list the encrypted payload carries as its records. A rebuild emits no
    // objects, so there a reference whose object the previous backup lacks is held as pending.
    private fun exportCompactCloudBackupAddRef(
        references: JSONArray,
        pendingReferences: JSONArray,
        rebuild: Boolean,
        payload: JSONObject,
        previousCloudObjects: Map<String, JSONObject>,
        reference: JSONObject,
    ) {
        // For example, during a rebuild, a reference whose digest the previous backup lacks waits
        // in pendingReferences, while one found there joins references directly.
        if (rebuild && reference.getString("digest") !in previousCloudObjects) pendingReferences.put(reference) else references.put(reference)
    }

    // Turns a non-detached compact snapshot back into schema-1 form. Each reference is replaced by
    // its decrypted record, and the result is re-encrypted under the same key.
    private fun expandCompactCloudBackup(
        backup: JSONObject,
        masterKey: ByteArray?,
    ): JSONObject {
        val sourceKey = masterKey?.copyOf() ?: keyManager.requireMasterKey()
        try {
            val payload = cloudPayload(backup, sourceKey)
            val authenticated = payload.getJSONArray("records")
            val cloudObjects = backup.getJSONArray("cloudObjects")
            // The digest map is built from cloudObjects, which lie outside the encrypted payload.
            // Each carrier is trusted only after it decrypts under the key from the authenticated
            // reference.
            val carriers = (0 until cloudObjects.length()).associate { index ->
                cloudObjects.getJSONObject(index).getString("digest") to
                    cloudObjects.getJSONObject(index).getJSONObject("object")
            }
            val records = JSONArray()
            for (index in 0 until authenticated.length()) {
                val reference = authenticated.getJSONObject(index)
                val id = reference.getString("id")
                val carrier =
                    carriers[reference.getString("digest")]
                        ?: error("云备份资料不完整")
                // A carrier listed under the right digest but for another object id is rejected.
                require(carrier.getString("objectId") == id) { "云备份资料不匹配" }
                val objectKey = Base64.decode(reference.getString("key"), Base64.NO_WRAP)
                val plaintext = try {
                    VaultCrypto.decrypt(
                        objectKey,
                        EncryptedPayload(
                            carrier.getString("ciphertext"),
                            carrier.getString("nonce"),
                        ),
                        sharedRecordAad(requireActiveUser(), id),
                    )
                } finally {
                    objectKey.fill(0)
                }
                try {
                    val record = JSONObject(String(plaintext, Charsets.UTF_8))
                    require(record.getString("id") == id)
                    records.put(record)
                } finally {
                    plaintext.fill(0)
                }
            }
            // Removing "compact" lets importCloudBackup's schema-1 path apply its 20,000-record
            // limit.
            payload.put("records", records).remove("compact")
            val plainPayload = payload.toString().encodeToByteArray()
            val encrypted = try {
                VaultCrypto.encrypt(
                    sourceKey,
                    plainPayload,
                    cloudBackupAad(requireActiveUser()),
                )
            } finally {
                plainPayload.fill(0)
            }
            // The copy keeps the other top-level keys of the original backup. Only schemaVersion,
            // ciphertext and nonce are replaced.
            return JSONObject(backup.toString())
                .put("schemaVersion", 1)
                .put("ciphertext", encrypted.ciphertext)
                .put("nonce", encrypted.nonce)
        } finally {
            sourceKey.fill(0)
        }
    }

    // Loads one downloaded object for a detached import. It checks the object's id and digest
    // before decrypting it with the key from the reference.
    private fun readDetachedRecord(
        user: String,
        reference: JSONObject,
    ): JSONObject {
        val id = reference.getString("id")
        val digest = reference.getString("digest")
        val encoded = transferStore.read(user, "in-$digest")
            ?: error("备份资料尚未下载完整")
        val carrier = JSONObject(encoded)
        val ciphertext = carrier.getString("ciphertext")
        val nonce = carrier.getString("nonce")
        val computedDigest = MessageDigest.getInstance("SHA-256")
            .digest("$ciphertext\n$nonce\n$id".encodeToByteArray())
            .joinToString("") { byte -> "%02x".format(byte) }
        // The recomputed digest must equal the reference digest, so a tampered or mismatched
        // download is rejected before decryption.
        require(carrier.getString("objectId") == id && computedDigest == digest) {
            "云备份对象校验失败"
        }
        val objectKey = Base64.decode(reference.getString("key"), Base64.NO_WRAP)
        val plaintext = try {
            VaultCrypto.decrypt(
                objectKey,
                EncryptedPayload(ciphertext, nonce),
                sharedRecordAad(user, id),
            )
        } finally {
            objectKey.fill(0)
        }
        return try {
            JSONObject(String(plaintext, Charsets.UTF_8)).also { require(it.getString("id") == id) }
        } finally {
            plaintext.fill(0)
        }
    }

    @Synchronized
    fun exportEstateBackupReferences(
        input: JSONObject,
        recipient: String,
        publicKey: String,
        excluded: JSONArray,
        encodedMaster: String,
    ): JSONObject {
        val owner = requireActiveUser()
        require(recipient.isNotBlank() && recipient != owner) { "接管账号无效" }
        require(input.optInt("schemaVersion") == 2) {
            "请先开启云备份并完成新版备份，再确认托付"
        }
        // A supplied Base64 master key is used as given. Otherwise the vault's own key is used,
        // and either way it must be 32 bytes.
        val exportKey = if (encodedMaster.isBlank()) {
            keyManager.requireMasterKey()
        } else {
            Base64.decode(encodedMaster, Base64.NO_WRAP)
        }
        // Requires an unlocked vault even when the master key is supplied.
        keyManager.requireMasterKey().fill(0)
        return try {
            require(exportKey.size == 32)
            val records = cloudPayload(input, exportKey).getJSONArray("records")
            val bundles = JSONArray()
            val letterId = input.optString("estateLetterId")
            val omittedRecordIds = (0 until excluded.length())
                .map(excluded::getString)
                .toSet()
            var letterBundle: JSONObject? = null
            for (index in 0 until records.length()) {
                val reference = records.getJSONObject(index)
                val id = reference.getString("id")
                // The letter is exported only when its id equals estateLetterId and carries the
                // estate-letter prefix. That exempts it from the system-id, flag and exclusion
                // filters.
                val isLetter = id == letterId && id.startsWith("__system__:estate-letter:")
                if (!isLetter &&
                    (id.startsWith("__system__:") ||
                        !reference.optBoolean("allowEstateTransfer") ||
                        id in omittedRecordIds)
                ) {
                    continue
                }
                // This is the per-object key from the snapshot reference, not the record key
                // stored locally.
                val recordKey = Base64.decode(reference.getString("key"), Base64.NO_WRAP)
                try {
                    val bundle = JSONObject()
                        .put("ownerUserId", owner)
                        .put("recipientUserId", recipient)
                        .put(
                            "object",
                            JSONObject().put("objectId", id).put("objectDigest", reference.getString("digest")),
                        )
                        .put(
                            "keyEnvelope",
                            keyManager.wrapRecordKeyForRecipient(recordKey, publicKey, owner, recipient, id),
                        )
                    if (isLetter) {
                        letterBundle = bundle
                    } else {
                        bundles.put(bundle)
                    }
                } finally {
                    recordKey.fill(0)
                }
            }
            JSONObject()
                .put("bundles", bundles)
                .put("letterBundle", letterBundle ?: JSONObject.NULL)
        } finally {
            exportKey.fill(0)
        }
    }

    @Synchronized
    fun importAccountIdentity(
        identity: JSONObject,
        sourceMaster: ByteArray,
        revision: String,
    ): JSONObject {
        // When storage is locked, the same call is re-run through withBackgroundStorage.
        if (!keyManager.canAccessStorage) return keyManager.withBackgroundStorage { importAccountIdentity(identity, sourceMaster, revision) }
        val owner = requireActiveUser()
        check(
            keyManager.canAccessStorage &&
                (keyManager.hasSystemProtection || keyManager.hasLocalProtection),
        ) { "请先解锁资料" }
        val duplicate = readableDatabase
            .rawQuery(
                "SELECT 1 FROM account_restore_commits WHERE owner_id=? AND revision=?",
                arrayOf(owner, revision),
            )
            .use { it.moveToFirst() }
        // A revision already committed returns as a duplicate without importing again.
        if (duplicate) {
            return JSONObject().put("restored", 0).put("duplicate", true)
        }
        keyManager.importRecoveredSharingIdentity(identity, sourceMaster)
        // The commit row is written only after the import succeeds, so a failed import can be
        // retried. The row also makes a later account-key importCloudBackup of the same revision
        // return as a duplicate.
        writableDatabase.insertOrThrow(
            "account_restore_commits",
            null,
            ContentValues().apply {
                put("owner_id", owner)
                put("revision", revision)
                put("restored", 0)
            },
        )
        return JSONObject().put("restored", 0)
    }

    @Synchronized
    fun importCloudBackup(input: JSONObject, accountMasterKey: ByteArray? = null, backupRevision: String? = null): JSONObject {
        if (!keyManager.canAccessStorage) return keyManager.withBackgroundStorage { importCloudBackup(input, accountMasterKey, backupRevision) }
        val detachedBackup = input.optInt("schemaVersion") == 2 && input.optBoolean("detachedObjects")
        // Non-detached schema-2 snapshots are expanded into schema 1 and imported through this
        // same method.
        if (input.optInt("schemaVersion") == 2 && !detachedBackup) return importCloudBackup(expandCompactCloudBackup(input, accountMasterKey), accountMasterKey, backupRevision)
        val ownerId = requireActiveUser()
        if (!keyManager.canAccessStorage) error("本机资料暂不可用")
        // An account-key restore needs phone protection and a revision. A revision already
        // committed returns its stored count as a duplicate.
        accountMasterKey?.let {
            check((keyManager.hasSystemProtection || keyManager.hasLocalProtection) && backupRevision != null) { "请先设置手机资料保护" }
            readableDatabase.rawQuery(
                "SELECT restored FROM account_restore_commits WHERE owner_id=? AND revision=?",
                arrayOf(ownerId, backupRevision)
            ).use { existing ->
                if (existing.moveToFirst()) return JSONObject().put("restored", existing.getInt(0)).put("duplicate", true)
            }
        }
        require(detachedBackup || input.optInt("schemaVersion", 0) == 1) { "云备份版本不受支持" }
        require(input.optString("objectId") == "vault_snapshot_v1") { "云备份对象无效" }
        // The key is copied, so wiping it does not destroy the caller's account key.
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
            rawMasterKey.fill(0)
        }
        try {
            val root = JSONObject(String(payload, Charsets.UTF_8))
            require(root.optInt("schemaVersion", 0) == 1) { "云备份内容版本无效" }
            require(root.optString("ownerId") == ownerId) { "云备份不属于当前账号" }
            val records = root.optJSONArray("records") ?: error("云备份缺少资料列表")
            // Detached payloads must be marked compact. Inline ones may carry at most 20,000
            // records.
            require(if (detachedBackup) root.optBoolean("compact") else records.length() <= 20_000) { "云备份资料数量异常" }
            val identities = root.optJSONArray("receivingIdentities") ?: JSONArray()
            // Identities are imported only with an account key. Security, JSON and argument
            // failures are logged and skipped; any other error aborts the import.
            buildList {
                for (index in 0 until identities.length()) identities.optJSONObject(index)?.let(::add)
                root.optJSONObject("sharingIdentity")?.let(::add)
            }.forEach { recoveredIdentity ->
                accountMasterKey?.let {
                    try {
                        keyManager.importRecoveredSharingIdentity(recoveredIdentity, it)
                    } catch (error: Exception) {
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
            // saveRecord's own transactions nest inside this one, so either every record and the
            // commit row are kept or none are.
            writableDatabase.beginTransaction()
            try {
                for (index in 0 until records.length()) {
                    val sourceRecord = records.getJSONObject(index)
                    val record = if (detachedBackup) readDetachedRecord(ownerId, sourceRecord) else sourceRecord
                    // System-state records from another device get a ":owner" suffix, except
                    // estate-letter ids. For example, "__system__:x" for u1 becomes
                    // "__system__:x:u1". Field ids are renewed, so they cannot collide with field
                    // rows already stored.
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
                    // A record without updatedAt is identified by the SHA-256 of its JSON instead.
                    val cloudUpdatedAt = record.optString("updatedAt").ifBlank {
                        val digest = MessageDigest.getInstance("SHA-256")
                            .digest(record.toString().toByteArray(Charsets.UTF_8))
                        digest.joinToString("") { "%02x".format(it) }
                    }
                    val syncState = readSyncVersion(ownerId, recordId)
                    // A record the user deleted locally is not brought back.
                    if (syncState?.optBoolean("deleted") == true) continue
                    val localUpdatedAt = findOwnedRecord(readableDatabase, recordId, ownerId)?.use {
                        cursorString(it, "updated_at")
                    }
                    if (localUpdatedAt != null) {
                        when {
                            // The same cloud version was already imported, so the local copy is
                            // left alone.
                            syncState?.optString("source") == cloudUpdatedAt -> {
                                continue
                            }
                            // Both sides already carry the same version. Only the sync state is
                            // recorded.
                            localUpdatedAt == cloudUpdatedAt -> {
                                writeSyncVersion(
                                    ownerId,
                                    recordId,
                                    JSONObject().put("source", cloudUpdatedAt).put("local", localUpdatedAt)
                                )
                                continue
                            }
                            // The local copy is unchanged since the last import, so it falls
                            // through and is overwritten by the cloud copy. For example, state
                            // {source S1, local L1} with cloud S2 and local L1 is overwritten,
                            // while local L2 takes the branch below.
                            syncState?.optString("local") == localUpdatedAt &&
                                syncState?.optBoolean("diverged") != true -> Unit
                            else -> {
                                // The local copy changed independently: keep it and import the cloud copy as a separate record.
                                val identity = MessageDigest.getInstance("SHA-256")
                                    .digest("$ownerId:$recordId:$cloudUpdatedAt".toByteArray(Charsets.UTF_8))
                                    .joinToString("") { "%02x".format(it) }
                                // The copy's id is derived from owner, record and cloud version,
                                // so re-importing the same version finds the existing copy instead
                                // of adding another.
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
                                // Cutting to 110 characters before the six-character suffix keeps
                                // the title at most 116, within saveRecord's 120 limit.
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
                                saveRecord(record, preserveTimestamp = true)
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
                    // The stored local value is what saveRecord actually used. When the cloud
                    // updatedAt is not a parsable instant, that is the current time, not the cloud
                    // value.
                    val saved = saveRecord(record, preserveTimestamp = true)
                    writeSyncVersion(
                        ownerId,
                        recordId,
                        JSONObject().put("source", cloudUpdatedAt).put("local", saved.getString("updatedAt"))
                    )
                    restored += 1
                }
                // The revision row goes into the same transaction, so a failed record leaves no
                // commit behind.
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
            payload.fill(0)
        }
    }

    // Returns a cursor positioned on the owned row, or null. The caller must close a non-null
    // cursor.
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

    // Validates one field and encrypts its value with the record key. It returns a row ready to
    // insert, with a masked value computed from the plaintext.
    private fun prepareField(
        recordId: String,
        fieldJson: JSONObject,
        sortOrder: Int,
        recordKey: ByteArray,
        recordType: String
    ): PreparedField {
        val fieldId = fieldJson.optString("id").trim().ifBlank { UUID.randomUUID().toString() }
        val key = fieldJson.requiredString("key", 80)
        val label = fieldJson.requiredString("label", 80)
        // Values are limited to 200,000 characters, or 5,242,880 for the payload field of a
        // system_state record.
        val value = fieldJson.requiredString(
            "value",
            if (recordType == "system_state" && key == "payload") 5 * 1024 * 1024 else 200_000
        )
        // The AAD binds record, field id and field key, so a ciphertext moved to another field
        // fails to decrypt.
        val encrypted = VaultCrypto.encrypt(
            recordKey,
            value.toByteArray(Charsets.UTF_8),
            fieldAad(recordId, fieldId, key)
        )
        // Every field is stored and masked as high sensitivity, whatever the input asks for.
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

    // created_at equals updated_at because saveRecord reinserts all fields on every save.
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
                put("created_at", timestamp)
                put("updated_at", timestamp)
            }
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
        database.execSQL(
            "CREATE INDEX IF NOT EXISTS record_images_record_idx ON record_images(record_id, sort_order)"
        )
    }

    // The index covers owner_id and the stored alias text, which is sealed, so it serves lookups
    // by owner.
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

    // Expands a query into its split terms, every built-in group that overlaps a term, and user
    // alias pairs that match a term exactly.
    private fun expandQueryAliases(ownerId: String, query: String): List<String> {
        val result = linkedSetOf<String>().apply { addAll(splitSearchTerms(query)) }
        // A group is added when any term and any group entry contain one another, ignoring case.
        // For example, "vin" matches the group that holds "VIN".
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
                val alias = openAlias(cursorString(cursor, "alias"), ownerId)
                val canonical = openAlias(cursorString(cursor, "canonical"), ownerId)
                // A single pass in cursor order: a pair added here can enable later rows but not
                // rows already passed.
                if (result.any { it == alias || it == canonical }) {
                    result += alias
                    result += canonical
                }
            }
        }
        return result.toList()
    }

    // Decrypts all fields of a record in sort order. One field that fails to decrypt throws and
    // aborts the whole read.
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
                    value.fill(0)
                }
            }
        }
        return fields
    }

    // Decrypts all images of a record in sort order, returning id, label and data URL. The
    // decrypted bytes are wiped after each image is added.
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

    // One sealed index per record. The cascade removes it together with the record.
    private fun createLocalIndexTable(database: SQLiteDatabase) {
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS local_record_indices (record_id TEXT PRIMARY KEY REFERENCES records(id) ON DELETE CASCADE, revision TEXT NOT NULL, sealed TEXT NOT NULL)"
        )
    }

    // Sealed values are stored as "local:v1:" followed by a JSON object with ciphertext ("c") and nonce ("n").
    private fun sealLocal(value: String, key: ByteArray, aad: String): String {
        val plaintext = value.toByteArray(Charsets.UTF_8)
        try {
            val sealed = VaultCrypto.encrypt(key, plaintext, aad.toByteArray(Charsets.UTF_8))
            // For example, the result has the form local:v1:{"c":"<ciphertext>","n":"<nonce>"}.
            return "local:v1:" + JSONObject()
                .put("c", sealed.ciphertext)
                .put("n", sealed.nonce)
        } finally { plaintext.fill(0) }
    }

    private fun openLocal(value: String, key: ByteArray, aad: String): String {
        // Values without the prefix are returned unchanged, so unsealed values stay readable until
        // they are sealed.
        if (!value.startsWith("local:v1:")) return value
        val box = JSONObject(value.removePrefix("local:v1:"))
        val raw = VaultCrypto.decrypt(
            key,
            EncryptedPayload(box.getString("c"), box.getString("n")),
            aad.toByteArray(Charsets.UTF_8)
        )
        try { return raw.toString(Charsets.UTF_8) } finally { raw.fill(0) }
    }

    // Unsealed columns are returned without touching keys, which lets locked listings read them.
    // Sealed ones unwrap the record key again on every call.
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
    // Aliases are sealed with the master key itself, not a record key, under "alias:<owner>".
    private fun sealAlias(alias: String, ownerId: String): String {
        val master = keyManager.requireMasterKey()
        try { return sealLocal(alias, master, "alias:$ownerId") } finally { master.fill(0) }
    }
    private fun openAlias(alias: String, ownerId: String): String {
        val master = keyManager.requireMasterKey()
        try { return openLocal(alias, master, "alias:$ownerId") } finally { master.fill(0) }
    }
    // Seals any plain alias or canonical values of the owner. Updates are collected first and
    // written after the cursor closes.
    private fun migrateAliases(ownerId: String) {
        keyManager.requireMasterKey().fill(0)
        val updates = mutableListOf<Pair<String, ContentValues>>()
        readableDatabase.query("search_aliases", arrayOf("id", "alias", "canonical"), "owner_id = ?", arrayOf(ownerId), null, null, null).use { cursor ->
            while (cursor.moveToNext()) {
                val values = ContentValues()
                listOf("alias", "canonical").forEach { column ->
                    val stored = cursorString(cursor, column)
                    if (!stored.startsWith("local:v1:")) values.put(column, sealAlias(stored, ownerId))
                }
                if (values.size() > 0) updates += cursorString(cursor, "id") to values
            }
        }
        updates.forEach { (id, values) ->
            writableDatabase.update("search_aliases", values, "id = ? AND owner_id = ?", arrayOf(id, ownerId))
        }
    }

    // The index may be at most 4,000,000 characters. Its AAD includes the revision, so it cannot
    // be opened for a different revision.
    private fun saveLocalIndex(database: SQLiteDatabase, recordId: String, revision: String, index: JSONObject, key: ByteArray) {
        val raw = index.toString()
        if (raw.length > 4_000_000) throw IllegalArgumentException("索引过大，原资料已保留")
        database.insertWithOnConflict("local_record_indices", null, ContentValues().apply {
            put("record_id", recordId); put("revision", revision)
            put("sealed", sealLocal(raw, key, "index:$recordId:$revision"))
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    // Returns the stored search index when it matches the record's current revision. Otherwise it
    // returns the decrypted record with its fields for the caller to index. On the way, any plain
    // metadata columns are sealed.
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
                    for (column in listOf("title", "display_title", "masked_summary", "original_text")) {
                        val stored = cursorString(cursor, column)
                        if (!stored.startsWith("local:v1:")) values.put(column, sealLocal(stored, key, "meta:$id:$column"))
                    }
                    // The rewrite changes the records row without changing updated_at, so the
                    // revision used below stays valid.
                    if (values.size() > 0) writable.update("records", values, "id = ? AND owner_id = ?", arrayOf(id, user))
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

    // Stores a search index only while the record still has the given revision. A stale revision
    // throws so the caller rebuilds.
    @Synchronized
    fun putSearchIndex(id: String, revision: String, encoded: String): JSONObject {
        val ownerId = requireActiveUser()
        val masterKey = keyManager.requireMasterKey()
        try {
            findOwnedRecord(writableDatabase, id, ownerId).use { recordCursor ->
                check(recordCursor != null && cursorString(recordCursor, "updated_at") == revision) { "资料已变化，请重建索引" }
                val recordKey = decryptRecordKey(recordCursor, masterKey)
                try {
                    saveLocalIndex(writableDatabase, id, revision, JSONObject(encoded), recordKey)
                } finally {
                    recordKey.fill(0)
                }
            }
        } finally {
            masterKey.fill(0)
        }
        return JSONObject().put("saved", true)
    }

    // Stored without encryption, so listings can show titles while the vault is locked.
    private fun plainCatalogueTitles(title: String, displayTitle: String): String =
        "plain:v1:" + JSONObject()
            .put("title", title)
            .put("displayTitle", displayTitle)

    // Resolves display titles from plain catalogue JSON, from the older encoded form, or from the
    // sealed title columns, and rewrites the latter two as plain JSON. When locked and only sealed
    // data is available, it returns an empty object.
    private fun catalogueTitles(cursor: Cursor): JSONObject {
        val ownerId = cursorString(cursor, "owner_id")
        val id = cursorString(cursor, "id")
        val catalogue = cursorString(cursor, "catalogue_titles")
        if (catalogue.startsWith("plain:v1:")) {
            try {
                val payload = JSONObject(catalogue.removePrefix("plain:v1:"))
                check(payload.opt("title") is String && payload.opt("displayTitle") is String)
                return payload
            } catch (error: Exception) {
                // When locked, a broken plain value yields an empty object. When unlocked, it
                // falls through and is rebuilt from the title columns.
                if (!keyManager.isUnlocked) return JSONObject()
            }
        } else if (catalogue.isNotBlank()) {
            try {
                val payload = catalogueCipher.open(
                    ownerId = ownerId,
                    recordId = id,
                    encoded = catalogue,
                )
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
                if (!keyManager.isUnlocked) return JSONObject()
            }
        }
        val mainTitle = cursorString(cursor, "title")
        val mainDisplayTitle = cursorString(cursor, "display_title")
        // A locked vault cannot open sealed titles, so it reports no titles instead of throwing.
        if (!keyManager.isUnlocked &&
            (mainTitle.startsWith("local:v1:") || mainDisplayTitle.startsWith("local:v1:"))
        ) return JSONObject()
        val title = metadata(cursor, "title")
        val displayTitle = metadata(cursor, "display_title")
        writableDatabase.update(
            "records",
            ContentValues().apply { put("catalogue_titles", plainCatalogueTitles(title, displayTitle)) },
            "id = ? AND owner_id = ?",
            arrayOf(id, ownerId),
        )
        return JSONObject().put("title", title).put("displayTitle", displayTitle)
    }

    // Fills in catalogue titles for rows that have none. It does nothing without an active user or
    // while locked, and it logs per-row failures instead of stopping.
    @Synchronized
    fun refreshCatalogueTitles() {
        if (activeUserId == null || !keyManager.isUnlocked) return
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
                try {
                    catalogueTitles(cursor)
                } catch (error: Exception) {
                    Log.w("VaultCatalogue", "A record title could not be synchronized")
                }
            }
        }
    }

    // An empty titles object leaves the fixed placeholder titles and a false catalogueReady. The
    // masked summary is blank when hidden or locked.
    private fun recordSummary(cursor: Cursor, hideMaskedSummary: Boolean = false): JSONObject {
        val titles = catalogueTitles(cursor)
        return JSONObject()
            .put("id", cursorString(cursor, "id"))
            .put("recordType", cursorString(cursor, "record_type"))
            .put("title", titles.optString("title", "待同步标题"))
            .put("displayTitle", titles.optString("displayTitle", "待同步标题"))
            .put("catalogueReady", titles.has("title"))
            .put("maskedSummary", if (hideMaskedSummary || !keyManager.isUnlocked) "" else metadata(cursor, "masked_summary"))
            .put("sensitivity", cursorString(cursor, "sensitivity"))
            .put("allowEstateTransfer", cursor.getInt(cursor.getColumnIndexOrThrow("allow_estate_transfer")) == 1)
            .put("createdAt", cursorString(cursor, "created_at"))
            .put("updatedAt", cursorString(cursor, "updated_at"))
    }

    // Record keys are stored device-wrapped, RSA-wrapped for the owner, or sealed with the master key.
    private fun decryptRecordKey(cursor: Cursor, masterKey: ByteArray): ByteArray {
        val recordId = cursorString(cursor, "id")
        val ownerId = cursorString(cursor, "owner_id")
        val encoded = cursorString(cursor, "record_key_ciphertext")
        // Device-write keys are opened by the key manager without the master key.
        if (encoded.startsWith("device-write-v1:")) {
            return keyManager.openLocalWrite(
                owner = ownerId,
                purpose = "record",
                id = recordId,
                box = EncryptedPayload(
                    ciphertext = encoded.removePrefix("device-write-v1:"),
                    nonce = cursorString(cursor, "record_key_nonce"),
                ),
            )
        }
        // Self-RSA keys are rebuilt into an envelope and unwrapped for the owner.
        if (encoded.startsWith("self-rsa-v1:")) {
            val envelope = JSONObject()
                .put("version", 1)
                .put("algorithm", "RSA-OAEP-256")
                .put("ciphertext", encoded.removePrefix("self-rsa-v1:"))
                .put("nonce", cursorString(cursor, "record_key_nonce"))
            return keyManager.unwrapNewRecordKeyForOwner(envelope, ownerId, recordId)
        }
        // Any other value is a master-key sealed key, bound to the owner and record by its AAD.
        return VaultCrypto.decrypt(
            masterKey,
            EncryptedPayload(encoded, cursorString(cursor, "record_key_nonce")),
            recordKeyAad(recordId, ownerId),
        )
    }

    // Actor and target are always the same user, auth_state is always "unlocked", and the device
    // id is cut to 128 characters.
    private fun appendAccessLog(actorUserId: String, recordId: String?, fieldId: String?, action: String, deviceId: String) {
        writableDatabase.insertOrThrow(
            "access_logs",
            null,
            ContentValues().apply {
                put("id", UUID.randomUUID().toString())
                put("actor_user_id", actorUserId)
                put("target_user_id", actorUserId)
                put("record_id", recordId)
                put("field_id", fieldId)
                put("action", action)
                put("auth_state", "unlocked")
                put("device_id", deviceId.take(128))
                put("is_emergency_access", 0)
                put("is_estate_transfer_access", 0)
                put("created_at", Instant.now().toString())
            },
        )
    }

    private fun requireActiveUser(): String = checkNotNull(activeUserId) { "尚未设置当前登录用户" }

    // "value" is neither trimmed nor required to be non-empty, only present. Other names are
    // trimmed and must be non-empty. For example, a title of "  " throws.
    private fun JSONObject.requiredString(name: String, maxLength: Int): String {
        val value = if (name == "value") optString(name) else optString(name).trim()
        require((name == "value" && has(name)) || value.isNotEmpty()) { "$name 不能为空" }
        require(value.length <= maxLength) { "$name 过长" }
        return value
    }

    // The non-null return type means a NULL column throws here.
    private fun cursorString(cursor: Cursor, name: String): String = cursor.getString(cursor.getColumnIndexOrThrow(name))

    // Each AAD names the ciphertext's kind, version and owning ids, so a ciphertext cannot be
    // decrypted in another place.
    private fun recordKeyAad(recordId: String, ownerId: String) =
        "record-key:v1:$ownerId:$recordId".toByteArray(Charsets.UTF_8)
    private fun fieldAad(recordId: String, fieldId: String, fieldKey: String) =
        "field:v1:$recordId:$fieldId:$fieldKey".toByteArray(Charsets.UTF_8)
    private fun imageAad(recordId: String, imageId: String) =
        "record-image:v1:$recordId:$imageId".toByteArray(Charsets.UTF_8)
    private fun sharedRecordAad(ownerId: String, recordId: String) =
        "shared-record:v1:$ownerId:$recordId".toByteArray(Charsets.UTF_8)
    private fun estateProofAad(heirId: String, ownerId: String, proofId: String) =
        "estate-proof:v1:$heirId:$ownerId:$proofId".toByteArray(Charsets.UTF_8)

    // Holds one field after validation and encryption, with its ciphertext and masked value but
    // not the plaintext.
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

    companion object {
        private const val DATABASE_NAME = "privacy-vault.db"
        // onUpgrade accepts old versions 1 to 7 and only this value as the new version.
        private const val SCHEMA_VERSION = 8

        private val SENSITIVITY_VALUES = setOf("low", "medium", "high")
        // The columns every record query reads, including both sealed and plain title forms and
        // the key columns.
        private val RECORD_COLUMNS = arrayOf(
            "id", "owner_id", "record_type", "title", "display_title",
            "masked_summary", "sensitivity", "allow_estate_transfer", "record_key_ciphertext", "record_key_nonce",
            "created_at", "updated_at", "original_text", "catalogue_titles"
        )
        // Catalogue listings never load the original text or the masked summary.
        private val CATALOGUE_COLUMNS = RECORD_COLUMNS
            .filter { it != "original_text" && it != "masked_summary" }
            .toTypedArray()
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

        // Each inner list is one group. When a query term overlaps any entry, the whole group
        // joins the search terms.
        private val BUILT_IN_ALIAS_GROUPS = listOf(
            listOf("爸爸", "父亲", "老爸", "爸"),
            listOf("妈妈", "母亲", "老妈", "妈"),
            listOf("身份证号", "身份证号码", "证件号", "证件号码"),
            listOf("医保卡", "社保卡", "医疗保障卡"),
            listOf("车架号", "VIN", "车辆识别代码", "车辆识别代号"),
            listOf("卧室抽屉", "档案室", "资料列表", "抽屉"),
            listOf("银行卡", "储蓄卡", "信用卡", "卡号"),
            listOf("账号密码", "账号", "密码", "登录"),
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
        // Lowercase hex SHA-256 of the UTF-8 bytes of the value.
        private fun receivedRecordKeyDigest(value: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(value.toByteArray(Charsets.UTF_8))
                .joinToString("") { byte -> "%02x".format(byte) }
        // 5,242,880 bytes of decoded proof data.
        const val PROOF_MAX = 5 * 1024 * 1024
        // At most 256 files remain after a cache write; the oldest go first.
        const val RECEIVED_CACHE_RECORD_LIMIT = 256
        // 1 to 160 characters from letters, digits and ". _ : -".
        val ID_PATTERN = Regex("[A-Za-z0-9._:-]{1,160}")
        fun Byte.hex(): String = "%02x".format(this)
        // Compared with the length of the encoded ciphertext text, 67,108,864 characters.
        private const val MAX_SINGLE_CLOUD_SNAPSHOT_BYTES = 64 * 1024 * 1024
        private const val TAG = "PrivacyVaultWebView"
    }
}
