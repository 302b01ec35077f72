package com.soltetix.privacyvault.vault

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import java.security.MessageDigest
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class VaultDatabase(context: Context) : SQLiteOpenHelper(
    context.applicationContext,
    "vault.db",
    null,
    2
) {
    private val appContext = context.applicationContext
    private val keyManager = VaultKeyManager(appContext)
    private val backupCache = VaultEncryptedSlotStore(appContext, "cloud_backup_cache")

    companion object {
        private const val MAX_SINGLE_CLOUND_SNAPSHOT_BYTES = 64 * 1024 * 1024
    }

    private fun requireActiveUser(): String = checkNotNull(AuthSession(appContext).userId()) { "请先登录" }
    /**
     * Encryption and decryption both append the active owner id to this label, so a snapshot only
     * decrypts under the same account it was exported for.
     */
    private fun cloudBackupAad(ownerId: String) = "PrivacyVault/iOS/compatible-cloud-snapshot/v1".toByteArray() + ownerId.toByteArray()

    @Synchronized
    fun installReceivingIdentity(owner: String, input: JSONObject, master: ByteArray, keyId: String, fromCloudSnapshot: Boolean): Boolean {
        require(owner == requireActiveUser()) { "恢复账号不匹配" }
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
        // Only identities whose keyId matches are tried, and the first successful import returns
        // true. False means no identity carried that key id.
        for (identity in identities.filter { it.optString("keyId") == keyId }) {
            try {
                keyManager.importRecoveredSharingIdentity(identity, master)
                return true
            } catch (error: Exception) {
                lastError = error
            }
        }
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
                // The limit applies to the ciphertext string's length: 64 * 1024 * 1024 =
                // 67,108,864 characters. Exceeding it throws before any snapshot is returned.
                require(encrypted.ciphertext.length <= MAX_SINGLE_CLOUND_SNAPSHOT_BYTES) {
                    "资料超过当前单次云备份容量，本机资料已保留，请勿删除旧手机数据"
                }
                return JSONObject().put("objectId", "vault_snapshot_v1").put("objectType", "vault_snapshot")
                    .put("schemaVersion", 1).put("ciphertext", encrypted.ciphertext).put("nonce", encrypted.nonce)
                    .put("keyId", "vault_master_v1").put("updatedAt", exportedAt)
                    .put("metadata", JSONObject().put("format", "vault-snapshot-v1").put("recordCount", records.length()))
            } finally {
                // The plaintext JSON bytes are wiped even when encryption or the size check
                // throws.
                encoded.fill(0)
            }
        } finally {
            key.fill(0)
        }
    }

    private fun cloudPayload(snapshot: JSONObject, key: ByteArray): JSONObject {
        val clear = VaultCrypto.decrypt(key, EncryptedPayload(snapshot.getString("ciphertext"), snapshot.getString("nonce")), cloudBackupAad(requireActiveUser()))
        try {
            return JSONObject(clear.toString(Charsets.UTF_8)).also {
                // After decryption, the ownerId inside the payload must also match the signed-in
                // user.
                require(it.getString("ownerId") == requireActiveUser()) { "备份归属不匹配" }
            }
        } finally {
            clear.fill(0)
        }
    }

    /**
     * The slot name is "cloud_" plus 64 lowercase hex characters of the record id's SHA-256, so
     * every id maps to a fixed-length name.
     */
    private fun cloudCacheSlot(recordId: String): String =
        "cloud_" + MessageDigest.getInstance("SHA-256").digest(recordId.toByteArray()).joinToString("") { "%02x".format(it) }

    @Synchronized
    fun exportCompactCloudBackup(previous: JSONObject? = null, keyOverride: ByteArray? = null, detachedBinary: Boolean = false): JSONObject {
        val owner = requireActiveUser(); val previousKey = keyManager.requireMasterKey(); previousKey.fill(0)
        // keyOverride is copied, so the fill(0) in the finally block wipes only the copy and the
        // caller's array stays intact.
        val key = keyOverride?.copyOf() ?: keyManager.requireMasterKey()
        try {
            // A previous snapshot's payload is reused as decrypted, keeping its exportedAt and
            // identities. Only records and the compact flag are replaced below.
            val payload = previous?.let { cloudPayload(it, key) } ?: JSONObject()
                .put("schemaVersion", 1).put("ownerId", owner).put("exportedAt", Instant.now().toString())
                .put("sharingIdentity", keyManager.exportSharingIdentity())
                .put("receivingIdentities", keyManager.exportReceivingIdentities())
            val records = JSONArray(); val objectRefs = JSONArray(); val cloudObjects = JSONArray(); val currentStamps = mutableMapOf<String, String>()
            // A missing or unparsable index falls back to empty, so every record is collected
            // afresh.
            val oldRefs = if (detachedBinary) runCatching { JSONObject(backupCache.read(owner, "backup_ref_index") ?: "{}") }.getOrElse { JSONObject() } else JSONObject()
            val newRefs = JSONObject()
            fun addRef(ref: JSONObject) {
                val id = ref.getString("id"); records.put(ref)
                // Ids prefixed "__system__:" are never estate-eligible, whatever
                // allowEstateTransfer says.
                objectRefs.put(JSONObject().put("objectId", id).put("digest", ref.getString("digest")).put("estateEligible", !id.startsWith("__system__:") && ref.optBoolean("allowEstateTransfer")))
                if (detachedBinary) newRefs.put(id, JSONObject().put("token", currentStamps[id].orEmpty()).put("ref", ref))
            }
            // Reuses the cached reference while the record's change token is unchanged.
            fun reuse(id: String): Boolean {
                val cached = oldRefs.optJSONObject(id) ?: return false
                // Both sides use orEmpty, so a record with no token row is reused only if it was
                // cached with an empty token.
                if (cached.getString("token") != currentStamps[id].orEmpty()) return false
                addRef(cached.getJSONObject("ref"))
                return true
            }
            fun collect(record: JSONObject) {
                cloudObjects.put(record)
                addRef(record)
            }
            if (detachedBinary) {
                val database = writableDatabase
                // Triggers keep a random change token per record so unchanged records can be detected later.
                database.execSQL("CREATE TABLE IF NOT EXISTS backup_change_tokens(owner TEXT,id TEXT,token TEXT,PRIMARY KEY(owner,id))")
                for (triggerEvent in listOf("INSERT", "UPDATE")) {
                    // Inserts and updates each store a fresh 16-byte random token, 32 hex
                    // characters, replacing the previous one.
                    database.execSQL("CREATE TRIGGER IF NOT EXISTS backup_changed_$triggerEvent AFTER $triggerEvent ON records BEGIN INSERT OR REPLACE INTO backup_change_tokens VALUES(NEW.owner_id,NEW.id,hex(randomblob(16))); END")
                }
                database.execSQL("CREATE TRIGGER IF NOT EXISTS backup_changed_delete AFTER DELETE ON records BEGIN DELETE FROM backup_change_tokens WHERE owner=OLD.owner_id AND id=OLD.id; END")
                database.rawQuery("SELECT id,token FROM backup_change_tokens WHERE owner=?", arrayOf(owner)).use { stamps ->
                    while (stamps.moveToNext()) currentStamps[stamps.getString(0)] = stamps.getString(1)
                }
            }
            // When a previous snapshot is given, its records are all re-collected as cloud objects
            // and the reuse check is not consulted.
            if (previous == null) forEachBackupRecord(owner, key, { id -> reuse(id) }, ::collect) else {
                val previousRecords = payload.getJSONArray("records")
                for (index in 0 until previousRecords.length()) collect(previousRecords.getJSONObject(index))
            }
            // The index is rewritten with only the refs added in this run, so records that are no
            // longer present drop out of it.
            if (detachedBinary) backupCache.write(owner, "backup_ref_index", newRefs.toString())
            payload.put("records", records).put("compact", true)
            val encoded = payload.toString().toByteArray(Charsets.UTF_8)
            val encrypted = try { VaultCrypto.encrypt(key, encoded, cloudBackupAad(owner)) } finally { encoded.fill(0) }
            val deletedDigests = JSONArray()
            // Deleted digests are gathered only for a fresh export that produced no records.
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

}
