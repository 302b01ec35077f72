/*
 * Splits slot names between purposes: backup-cache owns the index slot and cloud_ plus 64 hex
 * digits, and drafts get every other valid name.
 */
package com.soltetix.privacyvault.vault

internal enum class VaultSlotPurpose {
    DRAFT,
    BACKUP_CACHE;

    fun accepts(slot: String): Boolean {
        if (!validSlot.matches(slot)) return false
        val backupSlot = slot == "backup_ref_index" || backupRecordSlot.matches(slot)
        return backupSlot == (this == BACKUP_CACHE)
    }

    private companion object {
        val validSlot = Regex("[a-zA-Z0-9_-]{1,160}")
        val backupRecordSlot = Regex("cloud_[0-9a-f]{64}")
    }
}
