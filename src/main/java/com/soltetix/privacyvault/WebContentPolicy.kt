/*
 * Builds a Content-Security-Policy string for one HTML page, allowing its inline scripts by their
 * SHA-256 hashes.
 */
package com.soltetix.privacyvault

import java.security.MessageDigest
import java.util.Base64

object WebContentPolicy {
    fun forHtml(html: String): String {
        // Group 1 holds the tag attributes and group 2 holds the body. The lazy body match stops
        // at the first closing tag, and scripts with a src attribute are skipped.
        val scriptHashes = Regex("<script\\b([^>]*)>([\\s\\S]*?)</script\\s*>", RegexOption.IGNORE_CASE)
            .findAll(html)
            .filterNot { Regex("(?:^|\\s)src\\s*=", RegexOption.IGNORE_CASE).containsMatchIn(it.groupValues[1]) }
            .map {
                // Line endings become LF before hashing, as the HTML parser does, so a CRLF file
                // still produces a hash that matches.
                val source = it.groupValues[2].replace("\r\n", "\n").replace("\r", "\n")
                val digest = MessageDigest.getInstance("SHA-256").digest(source.toByteArray(Charsets.UTF_8))
                "'sha256-${Base64.getEncoder().encodeToString(digest)}'"
            }
            .distinct()
            .joinToString(" ")
        // With no inline scripts the placeholder becomes empty, leaving only 'self' in script-src.
        return "default-src 'self' data: blob:; script-src 'self' __INLINE_SCRIPT_HASHES__; worker-src 'self' blob:; style-src 'self' 'unsafe-inline'; img-src 'self' data: blob: https:; connect-src 'self' blob: https://vault.example; frame-src 'none'; child-src 'none'; object-src 'none'; base-uri 'none'; form-action 'none'"
            .replace("__INLINE_SCRIPT_HASHES__", scriptHashes)
    }
}
