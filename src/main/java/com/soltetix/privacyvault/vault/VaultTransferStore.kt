/*
 * Keeps per-user transfer payloads as JSON files in the app's private files directory, one file
 * per user and kind. AtomicFile means a failed write leaves the previous content in place. Every
 * public method is synchronized on the instance and finds its file through file(), which checks
 * the kind and creates the directory first.
 */
package com.soltetix.privacyvault.vault

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.security.MessageDigest

internal class VaultTransferStore(context: Context) {
    private val directory = File(context.filesDir, "vault-transfers")

    private fun file(userId: String, kind: String): AtomicFile {
        require(
            kind == "restore" || kind == "upload" ||
                kind == "family" || kind == "estate" ||
                Regex("(in|out)-[0-9a-f]{64}").matches(kind)
        ) { "同步任务类型无效" }
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IllegalStateException("无法创建同步任务目录")
        }
        // Each byte is masked to 0..255 and printed as two hex digits, so the file prefix is a
        // 64-character hash and not the raw user id.
        val owner = MessageDigest.getInstance("SHA-256")
            .digest(userId.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
        return AtomicFile(File(directory, "$owner.$kind.json"))
    }

    @Synchronized
    fun exists(userId: String, kind: String): Boolean =
        file(userId, kind).baseFile.isFile

    @Synchronized
    fun read(userId: String, kind: String): String? {
        val target = file(userId, kind)
        return try {
            target.openRead().use { it.readBytes().toString(Charsets.UTF_8) }
        } catch (_: FileNotFoundException) {
            null
        }
    }

    @Synchronized
    fun write(userId: String, kind: String, payload: String) {
        // The limit counts UTF-16 characters, not encoded bytes.
        require(payload.isNotBlank() && payload.length <= 70 * 1024 * 1024) {
            "同步任务过大或为空"
        }
        val target = file(userId, kind)
        val output = target.startWrite()
        try {
            output.write(payload.toByteArray(Charsets.UTF_8))
            target.finishWrite(output)
        } catch (error: Throwable) {
            // failWrite drops the partial temporary file before the error is rethrown, so the old
            // file stays as it was.
            target.failWrite(output)
            throw error
        }
    }

    @Synchronized
    fun clear(userId: String, kind: String) {
        val target = file(userId, kind)
        target.delete()
        // Only restore and upload own chunk files of kinds in-/out-; other kinds stop after their
        // main file is deleted.
        val chunkPrefix = when (kind) {
            "restore" -> "in-"
            "upload" -> "out-"
            else -> return
        }
        val fileName = target.baseFile.name
        val ownerName = fileName.substringBefore('.')
        val chunkName = "$ownerName.$chunkPrefix"
        // Deletes this user's owner.in- or owner.out- files, which are the chunk kinds that file()
        // accepts.
        directory.listFiles()
            ?.filter { candidate -> candidate.name.startsWith(chunkName) }
            ?.forEach(File::delete)
    }
}
