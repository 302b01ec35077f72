package com.soltetix.privacyvault.vault

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import android.util.AtomicFile
import android.util.Log
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Handles received record keys, forgetting received records, and building the
 * estate search index for received records.
 */
class VaultDatabase(private val context: Context) : SQLiteOpenHelper(
    context,
    "privacy_vault.db",
    null,
    1,
) {
    private val keyManager = VaultKeyManager(context)
    private val receivedCache = File(context.cacheDir, "received_records")
    private val receivedKeyCache = File(context.cacheDir, "received_keys")
    private val estateSearchIndex = EstateSearchIndex(context)

    private fun receivedRecordKey(
        pkg: JSONObject,
        ownerUserId: String,
        recipientUserId: String,
        objectId: String,
        authorizationId: String,
    ): ByteArray {
        // The scope order (recipient, owner, object, authorization) must match the salt built in
        // forgetReceivedRecord, or forgetting will not find this cache file.
        val scope = JSONArray(listOf(recipientUserId, ownerUserId, objectId, authorizationId)).toString()
        val scopeDigest = receivedRecordKeyDigest(scope)
        val envelope = pkg.toString()
        // The file is named by scope alone, but the AAD also binds the envelope digest. An entry
        // written for a different package with the same scope then fails to decrypt, and the key
        // is unwrapped again and the entry overwritten.
        val constructedCacheId = "received-key:v1:$scopeDigest:${receivedRecordKeyDigest(envelope)}"
        val cacheAad = constructedCacheId.toByteArray(Charsets.UTF_8)
        val cacheFile = File(receivedKeyCache, scopeDigest)
        val cacheAtomicFile = AtomicFile(cacheFile)
        // Zeroed in the finally block on every exit, including the early return from the cache
        // hit.
        val masterKey = keyManager.requireMasterKey()
        try {
            if (cacheAtomicFile.baseFile.exists()) {
                try {
                    val stored = cacheAtomicFile.openRead().bufferedReader(Charsets.UTF_8).use { reader ->
                        reader.readText()
                    }
                    val wrapped = JSONObject(stored)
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
                // A directory failure throws here and lands in the outer catch, so a failed cache
                // write never blocks returning the key.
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
        // Only the active user may forget records addressed to them.
        check(requireActiveUser() == recipient)
        val cacheDigest = forgetReceivedRecordDigest(recipient + ":" + input)
        // Mirrors the scope in receivedRecordKey, and defaults a missing authorizationId to
        // "estate". The two digests must line up for the key cache entry to be removed.
        val salt = JSONArray(
            listOf(
                recipient,
                input.getString("ownerUserId"),
                input.getJSONObject("object").getString("objectId"),
                input.optString("authorizationId", "estate"),
            ),
        ).toString()
        val saltDigest = forgetReceivedRecordDigest(salt)
        // Only estate records, those without an authorizationId, are held in the search index.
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

    private fun forgetReceivedRecordDigest(input: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }

    @Synchronized
    fun readEstateSearchIndex(sender: String, references: JSONArray): JSONObject {
        require(sender.length in 1..128)
        require(references.length() in 1..64)
        val recipientUserId = requireActiveUser()
        val masterKey = keyManager.requireMasterKey()
        try {
            val records = JSONArray()
            // Budget of 131072 bytes for the response. Each record costs its JSON length plus the
            // version length plus 16. For example, 100 bytes and a 20-char version cost 136.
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
                    // Entries whose stored id differs from the requested one are dropped, but they
                    // still count as consumed.
                    if (encoded.getString("id") == recordId) {
                        val bytes = cached.toByteArray(Charsets.UTF_8).size + version.length + 16
                        // The first record is always accepted, even if it alone exceeds the
                        // budget. The break comes before consumed is incremented, so the caller
                        // can resume at that reference.
                        if (records.length() > 0 && estimatedBytes + bytes > 131072) break
                        records.put(encoded.put("cacheId", version))
                        estimatedBytes += bytes
                    }
                }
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
                // Non-object entries and packages that fail are skipped, so output positions need
                // not match input positions.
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
        val objectId = requiredString(objectJson, "objectId", 160)
        val ownerUserId = requiredString(pkg, "ownerUserId", 128)
        val recipientUserId = requireActiveUser()
        if (pkg.has("authorizationId")) {
            // Authorized records are never cached here and may only be returned title-only.
            require(includeEstateObjectTitle)
            return indexReceivedEstateRecordTitle(objectId, decryptReceivedRecord(pkg, true))
        }
        val masterKey = keyManager.requireMasterKey()
        return try {
            val cacheAtShareVersionId = estateSearchIndex.version(recipientUserId, pkg.toString())
            estateSearchIndex.read(masterKey, recipientUserId, ownerUserId, objectId, cacheAtShareVersionId)?.let { cacheAtSharedVersion ->
                val cachedRecord = JSONObject(cacheAtSharedVersion)
                val result: JSONObject = (if (includeEstateObjectTitle) {
                            indexReceivedEstateRecordTitle(objectId, cachedRecord)
                        } else {
                            cachedRecord
                        })
                    .put("cacheId", cacheAtShareVersionId)
                result
            } ?: run {
                val encoded = decryptReceivedRecord(pkg, false)
                val builder = indexReceivedEstateRecordTitle(objectId, encoded)
                val summary = encoded.optString("maskedSummary")
                val fields = encoded.optJSONArray("fields") ?: JSONArray()
                val images = encoded.optJSONArray("images") ?: JSONArray()
                // Search text is title, summary, field values and image labels joined by spaces.
                // Missing entries add empty strings.
                val idMapOriginal = StringBuilder(builder.getString("title")).append(' ').append(summary)
                for (index in 0 until fields.length()) idMapOriginal.append(' ').append(fields.optJSONObject(index)?.optString("value") ?: "")
                for (index in 0 until images.length()) idMapOriginal.append(' ').append(images.optJSONObject(index)?.optString("label") ?: "")
                builder.put("summary", summary).put("searchText", idMapOriginal.toString())
                val result: JSONObject = if (includeEstateObjectTitle) {
                    indexReceivedEstateRecordTitle(objectId, builder)
                } else {
                    builder
                }
                try {
                    // The full record with searchText is cached, not the title-only result.
                    estateSearchIndex.write(
                        masterKey,
                        recipientUserId,
                        ownerUserId,
                        objectId,
                        cacheAtShareVersionId,
                        builder.toString(),
                    )
                    // cacheId is set only when the write succeeded, so its absence marks an
                    // uncached result.
                    result.put("cacheId", cacheAtShareVersionId)
                } catch (e: IOException) {
                    Log.w("VaultCache", "Estate search cache write unavailable")
                }
                result
            }
        } finally {
            masterKey.fill(0)
        }
    }

    private fun indexReceivedEstateRecordTitle(id: String, payload: JSONObject): JSONObject =
        JSONObject()
            .put("id", id)
            .put("title", payload.optString("displayTitle").ifBlank { payload.optString("title") })

}
