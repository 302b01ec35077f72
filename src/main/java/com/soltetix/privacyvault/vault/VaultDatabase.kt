package com.soltetix.privacyvault.vault

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The error handler throws instead of letting SQLiteOpenHelper's default handler delete a corrupt
 * database file, so an unreadable vault stays on disk.
 */
class VaultDatabase(
    context: Context,
    private val keyManager: VaultKeyManager
) : SQLiteOpenHelper(context, DATABASE_NAME, null, SCHEMA_VERSION, { _ ->
    throw SQLiteException("资料库暂时无法读取，原文件已保留，请勿卸载或清除数据")
}) {
    private val transferStore = VaultTransferStore(context)
    // Volatile, so reads outside the synchronized methods see the latest value.
    private @Volatile var activeUserId: String? = null
    private val draftStore = VaultEncryptedSlotStore(context, keyManager, VaultSlotPurpose.DRAFT)
    private val backupCache = VaultEncryptedSlotStore(context, keyManager, VaultSlotPurpose.BACKUP_CACHE)
    private val catalogueCipher = VaultCatalogueCipher()
    private val receivedKeyCache = File(context.filesDir, "received-keys")
    private val estateSearchIndex = EstateSearchIndex(File(context.cacheDir, "estate-search-v1"))
    private val receivedCache = File(context.filesDir, "received-cache")

    @Synchronized fun hasDraft(slot: String): Boolean = draftStore.has(requireActiveUser(), slot)
    @Synchronized fun readDraft(slot: String): String? = draftStore.read(requireActiveUser(), slot)
    @Synchronized fun writeDraft(slot: String, payload: String) = draftStore.write(requireActiveUser(), slot, payload)
    @Synchronized fun clearDraft(slot: String) = draftStore.clear(requireActiveUser(), slot)
    @Synchronized fun hasRestoreObject(digest: String): Boolean {
        // The digest must be exactly 64 lowercase hex characters before it becomes part of a store
        // key.
        require(Regex("[0-9a-f]{64}").matches(digest))
        return transferStore.exists(requireActiveUser(), "in-$digest")
    }
    @Synchronized fun readTransfer(kind: String): String? {
        if (!kind.startsWith("out:")) return transferStore.read(requireActiveUser(), kind)
        // Outgoing references have the form "out:<digest>:<name>" and are served from the backup cache.
        val parts = kind.split(':', limit = 3)
        // With limit 3 the name may itself contain colons. "out:<digest>:a:b" gives the name
        // "a:b", which must not exceed 160 characters.
        require(parts.size == 3 && Regex("[0-9a-f]{64}").matches(parts[1]) && parts[2].length <= 160)
        var ref = backupCache.read(requireActiveUser(), cloudCacheSlot(parts[2]))?.let(::JSONObject)
        // A missing cache entry also clears the reference index slot.
        if (ref == null) backupCache.clear(requireActiveUser(), "backup_ref_index")
        // The cached object is returned only when its stored digest equals the requested one.
        // Otherwise the result is null.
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
        // The CASCADE on fields.record_id only takes effect with foreign keys enabled on every
        // connection.
        db.setForeignKeyConstraintsEnabled(true)
    }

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

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only versions 1 through 7 upgrading to exactly SCHEMA_VERSION are accepted. Any other
        // pair throws before anything is altered.
        if (oldVersion !in 1 until SCHEMA_VERSION || newVersion != SCHEMA_VERSION) {
            throw IllegalStateException("无法识别资料库版本，原资料已保留")
        }
        // Row counts are captured before migrating and must be unchanged afterwards.
        val tables = listOf("records", "fields", "access_logs")
        // SQLiteOpenHelper runs onUpgrade inside a transaction, so any throw below rolls back
        // every step of this run.
        val before = tables.associateWith { table ->
            db.rawQuery("SELECT count(*) FROM $table", null).use { it.moveToFirst(); it.getLong(0) }
        }
        if (oldVersion < 2) createSearchTables(db)
        if (oldVersion < 3) createRecordImagesTable(db)
        if (oldVersion < 4) createRestoreCommitsTable(db)
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE records ADD COLUMN original_text TEXT NOT NULL DEFAULT ''")
            createLocalIndexTable(db)
            // The old full-text table is dropped so the following createSearchTables call rebuilds
            // it fresh rather than skipping an existing one.
            db.execSQL("DROP TABLE IF EXISTS records_fts")
            createSearchTables(db)
        }
        if (oldVersion < 6) db.execSQL("ALTER TABLE records ADD COLUMN catalogue_titles TEXT NOT NULL DEFAULT ''")
        if (oldVersion < 7) createSyncVersionsTable(db)
        // Versions below 3 get record_images from createRecordImagesTable earlier in this run, so
        // only tables that already existed take the ALTER.
        if (oldVersion in 3..7) db.execSQL("ALTER TABLE record_images ADD COLUMN content_tag TEXT NOT NULL DEFAULT ''")
        before.forEach { (table, count) ->
            db.rawQuery("SELECT count(*) FROM $table", null).use {
                if (!it.moveToFirst() || it.getLong(0) != count) throw IllegalStateException("资料迁移校验失败，已回退本次迁移")
            }
        }
        // foreign_key_check returns one row per violation, so any row aborts the migration.
        db.rawQuery("PRAGMA foreign_key_check", null).use {
            if (it.moveToFirst()) throw IllegalStateException("资料关联校验失败，已回退本次迁移")
        }
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        throw SQLiteException("此资料库需要较新版本的应用，原资料已保留")
    }

    private fun createSyncVersionsTable(database: SQLiteDatabase) {
        database.execSQL("CREATE TABLE IF NOT EXISTS cloud_sync_versions (owner_id TEXT NOT NULL, record_id TEXT NOT NULL, value TEXT NOT NULL, PRIMARY KEY(owner_id,record_id))")
    }

    private fun readSyncVersion(owner: String, id: String): JSONObject? = readableDatabase
        .rawQuery("SELECT value FROM cloud_sync_versions WHERE owner_id=? AND record_id=?", arrayOf(owner, id))
        .use { if (it.moveToFirst()) JSONObject(it.getString(0)) else null }

    private fun writeSyncVersion(owner: String, id: String, value: JSONObject) {
        val values = ContentValues().apply {
            put("owner_id", owner); put("record_id", id); put("value", value.toString())
        }
        // insertWithOnConflict returns -1 on failure. REPLACE keeps one row per owner and record.
        if (writableDatabase.insertWithOnConflict("cloud_sync_versions", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1L)
            throw IllegalStateException("同步记录未保存")
    }

    private fun createRestoreCommitsTable(database: SQLiteDatabase) {
        database.execSQL("CREATE TABLE IF NOT EXISTS account_restore_commits (owner_id TEXT NOT NULL, revision TEXT NOT NULL, restored INTEGER NOT NULL, PRIMARY KEY(owner_id,revision))")
    }

    // The key manager switches first, so if it throws, activeUserId keeps its previous value.
    @Synchronized fun setActiveUser(userId: String) {
        require(userId.isNotBlank() && userId.length <= 128) { "用户标识无效" }
        keyManager.setActiveUser(userId)
        activeUserId = userId
    }

    @Synchronized fun clearActiveUser() {
        // The id is dropped before the key manager is cleared, so it is gone even if that call
        // throws.
        activeUserId = null
        keyManager.clearActiveUser()
    }

    // This is false whenever another user is active, even if the key manager reports unlocked.
    @Synchronized fun isActiveVaultUnlocked(userId: String): Boolean =
        activeUserId == userId && keyManager.isUnlocked()

    @Synchronized fun listRecords(query: String?): JSONArray {
        val owner = requireActiveUser()
        val unlocked = keyManager.isUnlocked()
        // Aliases are only expanded while the vault is unlocked.
        val terms = if (!query.isNullOrBlank()) {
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
                    val item = recordSummary(cursor, true)
                    // Each term is matched case-insensitively as a substring of the whole
                    // serialized summary, and one matching term keeps the record. With no terms,
                    // every record of the owner is returned, newest first.
                    if (terms.isNotEmpty() && terms.none { item.toString().contains(it, ignoreCase = true) }) continue
                    put(item)
                }
            }
        }
    }

    companion object {
        private const val DATABASE_NAME = "privacy-vault.db"
        /**
         * Raising this needs a matching step in onUpgrade, since its accepted range is derived
         * from this value.
         */
        private const val SCHEMA_VERSION = 8

        private val SENSITIVITY_VALUES = setOf("low", "medium", "high")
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
            "id", "field_key", "field_label", "value_type", "encrypted_value", "value_nonce",
            "masked_value", "sensitivity", "verified_by_user", "sort_order"
        )
        private val IMAGE_COLUMNS = arrayOf("id", "label", "encrypted_data", "data_nonce", "sort_order")
        private val BUILT_IN_ALIAS_GROUPS = listOf(
            listOf("爸爸", "父亲", "老爸", "爸"),
            listOf("妈妈", "母亲", "老妈", "妈"),
            listOf("身份证号", "身份证号码", "证件号", "证件号码"),
            listOf("医保卡", "社保卡", "医疗保障卡"),
            listOf("车架号", "VIN", "车辆识别代码", "车辆识别代号"),
            listOf("卧室抽屉", "档案室", "资料列表", "抽屉"),
            listOf("银行卡", "储蓄卡", "信用卡", "卡号"),
            listOf("账号密码", "账号", "密码", "登录")
        )
    }
}
