package com.soltetix.privacyvault.vault

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import android.util.Base64
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class VaultDatabase(
    context: Context,
    name: String,
    version: Int,
    private val keyManager: VaultKeyManager,
    private val transferStore: VaultTransferStore,
    private val backupCache: VaultEncryptedSlotStore,
) : SQLiteOpenHelper(context, name, null, version) {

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
        val recordBytes = record.toString().encodeToByteArray()
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(recordBytes)
            .joinToString("") { byte -> "%02x".format(byte) }
        val slot = cloudCacheSlot(id)
        // An unreadable or unparsable cache entry counts as missing, which forces re-encryption.
        val cachedObject = try {
            backupCache.read(user, slot)?.let(::JSONObject)
        } catch (_: Exception) {
            null
        }
        // The cached encrypted object is reused while the record content is unchanged.
        val cacheEntry = try {
            // Reuse needs an exact match of the hex SHA-256 of the serialized record text. Any
            // change in that text, even field order, gives a new hash, so the record is encrypted
            // again under a fresh key.
            if (cachedObject != null && cachedObject.optString("hash") == hash) {
                cachedObject
            } else {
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
                    // Binds ciphertext, nonce and id, joined by newlines. readDetachedRecord
                    // recomputes this exact string, so both sides must keep the same format.
                    val objectDigest = MessageDigest.getInstance("SHA-256")
                        .digest("${encrypted.ciphertext}\n${encrypted.nonce}\n$id".encodeToByteArray())
                        .joinToString("") { byte -> "%02x".format(byte) }
                    val entry = JSONObject()
                        .put("hash", hash)
                        .put("key", Base64.encodeToString(objectKey, Base64.NO_WRAP))
                        .put("digest", objectDigest)
                        .put("object", obj)
                    backupCache.write(user, slot, entry.toString())
                    entry
                } finally {
                    // Only the raw key array is wiped. The Base64 copy stays in the cache entry
                    // and goes into the reference below.
                    objectKey.fill(0)
                }
            }
        } finally {
            // The plaintext is wiped on both paths, whether the cached entry is reused or a new
            // one is written.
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
        // System records are never estate-eligible, whatever their allowEstateTransfer flag says.
        val estateEligible = !id.startsWith("__system__:") && record.optBoolean("allowEstateTransfer")
        // A rebuild only collects references. Encrypted objects are emitted only on a normal
        // export.
        if (!rebuild) {
            cloudObjects.put(
                JSONObject()
                    .put("digest", digest)
                    .put("object", storedObject)
                    .put("estateEligible", estateEligible),
            )
        }
    }

    private fun expandCompactCloudBackup(
        backup: JSONObject,
        masterKey: ByteArray?,
    ): JSONObject {
        // The caller's key is copied, so wiping sourceKey in the finally block leaves the caller's
        // array intact.
        val sourceKey = masterKey?.copyOf() ?: keyManager.requireMasterKey()
        try {
            val payload = cloudPayload(backup, sourceKey)
            val authenticated = payload.getJSONArray("records")
            val cloudObjects = backup.getJSONArray("cloudObjects")
            // Carriers are looked up by digest. If two share a digest, associate keeps the last
            // one.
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
                // A carrier whose digest matches but which belongs to another id is rejected. The
                // AAD binds the id as well.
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
            // The reference list is replaced by the full decrypted records and the compact flag is
            // dropped. The payload is then re-encrypted under the same key.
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
            // Round-tripping through toString gives a new object, so the input backup is not
            // modified. Fields like cloudObjects carry over.
            return JSONObject(backup.toString())
                .put("schemaVersion", 1)
                .put("ciphertext", encrypted.ciphertext)
                .put("nonce", encrypted.nonce)
        } finally {
            sourceKey.fill(0)
        }
    }

    private fun readDetachedRecord(
        user: String,
        reference: JSONObject,
    ): JSONObject {
        val id = reference.getString("id")
        val digest = reference.getString("digest")
        // Downloaded objects are stored under "in-" plus their digest. A missing entry means the
        // download is incomplete.
        val encoded = transferStore.read(user, "in-$digest")
            ?: error("备份资料尚未下载完整")
        val carrier = JSONObject(encoded)
        val ciphertext = carrier.getString("ciphertext")
        val nonce = carrier.getString("nonce")
        val computedDigest = MessageDigest.getInstance("SHA-256")
            .digest("$ciphertext\n$nonce\n$id".encodeToByteArray())
            .joinToString("") { byte -> "%02x".format(byte) }
        // The digest is recomputed in the same form as on export, so a tampered ciphertext, nonce
        // or id fails before decryption.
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

    /**
     * Serializes with the other synchronized methods on this helper.
     */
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
        // A blank encodedMaster falls back to the vault's own master key.
        val exportKey = if (encodedMaster.isBlank()) {
            keyManager.requireMasterKey()
        } else {
            Base64.decode(encodedMaster, Base64.NO_WRAP)
        }
        // Requires an unlocked vault even when the master key is supplied.
        keyManager.requireMasterKey().fill(0)
        return try {
            // The export key must be exactly 32 bytes before it is used to open the payload.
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
                // The letter must match both the configured letterId and the system letter prefix.
                // Only then does it bypass the exclusion rules below.
                val isLetter = id == letterId && id.startsWith("__system__:estate-letter:")
                if (!isLetter &&
                    (id.startsWith("__system__:") ||
                        !reference.optBoolean("allowEstateTransfer") ||
                        id in omittedRecordIds)
                ) {
                    continue
                }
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
                    // The letter is returned separately from the ordinary bundles.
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
        val owner = requireActiveUser()
        check(
            keyManager.canAccessStorage &&
                (keyManager.hasSystemProtection || keyManager.hasLocalProtection),
        ) { "请先解锁资料" }
        // The owner and revision pair makes the import idempotent. A repeated revision returns
        // early without importing again.
        val duplicate = readableDatabase
            .rawQuery(
                "SELECT 1 FROM account_restore_commits WHERE owner_id=? AND revision=?",
                arrayOf(owner, revision),
            )
            .use { it.moveToFirst() }
        if (duplicate) {
            return JSONObject().put("restored", 0).put("duplicate", true)
        }
        // The identity is imported before the commit row is written. If insertOrThrow throws, this
        // revision is not recorded as committed.
        keyManager.importRecoveredSharingIdentity(identity, sourceMaster)
        writableDatabase.insertOrThrow(
            "account_restore_commits",
            null,
            ContentValues().apply {
                put("owner_id", owner)
                put("revision", revision)
                // The restored count is always 0 on this path.
                put("restored", 0)
            },
        )
        return JSONObject().put("restored", 0)
    }
}
