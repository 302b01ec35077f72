package com.soltetix.privacyvault.vault

import android.util.Base64
import java.security.KeyStore
import java.security.KeyStoreException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/**
 * Opens a sealed catalogue_titles value: "sealed:v1:" followed by a JSON object with ciphertext
 * ("c") and nonce ("n"), AES-GCM under the device key "privacy_vault_catalogue_v1" in
 * AndroidKeyStore, with owner and record id as AAD. The plaintext is {"title", "displayTitle"}.
 * No user authentication is needed, so titles open while the vault is locked.
 */
internal class VaultCatalogueCipher {
    fun open(ownerId: String, recordId: String, encoded: String): JSONObject {
        require(encoded.startsWith("sealed:v1:")) { "目录标题格式无效" }
        val box = JSONObject(encoded.removePrefix("sealed:v1:"))
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val key = store.getKey("privacy_vault_catalogue_v1", null) as? SecretKey
            ?: throw KeyStoreException("目录标题密钥不可用")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            key,
            GCMParameterSpec(128, Base64.decode(box.getString("n"), Base64.NO_WRAP))
        )
        cipher.updateAAD("catalogue:v1:$ownerId:$recordId".toByteArray(Charsets.UTF_8))
        return JSONObject(
            cipher.doFinal(Base64.decode(box.getString("c"), Base64.NO_WRAP)).toString(Charsets.UTF_8)
        )
    }
}
