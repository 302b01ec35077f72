/*
 * Turns a raw link string into an invite token, or null. Strings longer than 512 characters, shape
 * mismatches and any parsing exception all yield null rather than an error.
 */
package com.soltetix.privacyvault

import java.net.URI
import java.net.URLDecoder

/** 只接受 family-invite 主机上仅带 token 参数的邀请链接。 */
object FamilyInviteLinkPolicy {
  fun tokenFrom(rawUri: String?): String? {
    if (rawUri == null || rawUri.length > 512) return null
    return try {
      val uri = URI(rawUri)
      if (
        uri.scheme != "" ||
        uri.host != "family-invite" ||
        uri.rawUserInfo != null ||
        uri.port != -1 ||
        uri.rawFragment != null ||
        uri.rawPath !in listOf("", "/")
      ) return null
      // A link without a query has no token and is rejected.
      val parts = uri.rawQuery?.split(*charArrayOf()) ?: return null
      if (parts.size != 1) return null
      val pair = parts.single().split(*charArrayOf(), limit = 2)
      if (pair.size != 2 || pair[0] != "token") return null
      // The pattern check runs on the percent-decoded token, not on its raw encoded form.
      val token = URLDecoder.decode(pair[1], "UTF-8")
      token.takeIf { it.matches(Regex("")) }
    } catch (_: Exception) {
      null
    }
  }
}
