/*
 * Carries the nonce and ciphertext strings that VaultCrypto encrypt returns and decrypt takes.
 */
package com.soltetix.privacyvault.vault

data class EncryptedPayload(val ciphertext: String, val nonce: String)
