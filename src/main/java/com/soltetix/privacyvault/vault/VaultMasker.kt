/*
 * Masks a stored field value for display and picks the rule from hints in the field key and label
 * first, then from sensitivity or digit count.
 */
package com.soltetix.privacyvault.vault

internal object VaultMasker {
    private val passwordHints = listOf(
        "password", "密码", "口令", "pin", "恢复码", "验证码"
    )
    private val accountHints = listOf(
        "account", "username", "账号", "用户名", "邮箱"
    )

    /**
     * Rules apply in order: password hints beat account hints, which beat the identifier rule, so
     * key "pin" with value "1234" always gives eight asterisks.
     */
    fun mask(fieldKey: String, fieldLabel: String, value: String, sensitivity: String): String {
        if (value.isBlank()) return ""
        val key = "$fieldKey $fieldLabel".lowercase()
        if (passwordHints.any { key.contains(it) }) return "********"
        val clean = value.trim()
        if (accountHints.any { key.contains(it) }) {
            return maskAccount(clean)
        }
        if (sensitivity == "high" || clean.count { it.isDigit() } >= 7) {
            return maskIdentifier(clean)
        }
        // Values of up to 8 characters are shown as they are, while "abcdefghij" becomes
        // "ab***ij".
        return if (clean.length <= 8) clean else clean.take(2) + "***" + clean.takeLast(2)
    }

    private fun maskIdentifier(value: String): String {
        if (value.length <= 4) return "****"
        // "13812345678" (11 chars) gives prefix 3, suffix 4, hidden 4, so "138****5678"; at least
        // four stars are always hidden.
        val prefix = if (value.length >= 11) 3 else 1
        val suffix = if (value.length >= 8) 4 else 2
        val hiddenCount = (value.length - prefix - suffix).coerceAtLeast(4)
        return value.take(prefix) + "*".repeat(hiddenCount) + value.takeLast(suffix)
    }

    private fun maskAccount(value: String): String {
        val atIndex = value.indexOf('@')
        // A leading '@' gives index 0 and falls through to the plain rule.
        if (atIndex > 0) {
            val local = value.substring(0, atIndex)
            val domain = value.substring(atIndex)
            return local.take(2) + "***" + domain
        }
        if (value.length <= 4) return "****"
        return value.take(2) + "***" + value.takeLast(2)
    }
}
