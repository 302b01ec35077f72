/*
 * Handles the outcome of a biometric prompt for one vault unlock request. On success it hands the
 * authenticated cipher to the key manager, refreshes catalogue titles and the secure-window
 * setting, then reports the new vault state under the request id. If any of those steps throws,
 * the error is logged, a state-changed event is sent and a failed result is reported. On an
 * authentication error the pending unlock is cancelled before failure is reported.
 */
package com.soltetix.privacyvault

import android.util.Log
import androidx.biometric.BiometricPrompt

class BiometricUnlockCallback internal constructor(
  private val activity: MainActivity,
  private val requestId: String
) : BiometricPrompt.AuthenticationCallback() {
  override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
    try {
      // A result without a cipher throws here, so it takes the same failure path as a key unlock
      // that fails.
      activity.vaultKeyManager.completeBiometricUnlock(result.cryptoObject?.cipher ?: throw IllegalStateException(""))
      activity.vaultDatabase.refreshCatalogueTitles()
      activity.updateSecureWindow(activity.vaultKeyManager.isUnlocked)
      activity.sendVaultBiometricResult(requestId, ok = true, error = null, state = activity.vaultState())
    } catch (error: Throwable) {
      Log.e("PrivacyVaultWebView", "Biometric authentication passed but local key unlock failed", error)
      // Refresh the renderer even though the local unlock failed.
      activity.sendVaultStateChanged()
      activity.sendVaultBiometricResult(
        requestId,
        ok = false,
        error = error.localizedMessage ?: "无法解开本地密钥",
        state = null
      )
    }
  }

  override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
    activity.vaultKeyManager.cancelPendingUnlock()
    activity.sendVaultBiometricResult(
      requestId,
      ok = false,
      error = errString.toString(),
      state = null
    )
  }
}
