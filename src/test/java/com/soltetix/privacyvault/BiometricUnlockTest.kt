/*
 * Drives both unlock prompts through PageSession. Each unlock call is followed by a simulated host
 * biometric event, and the test then reads the vaultBiometricResult that the activity sends back.
 * The checks cover success, sensor errors, cancellation and the no-lock mode, together with the
 * state events that must follow.
 */
package com.soltetix.privacyvault

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BiometricUnlockTest {
  private val page = PageSession()

  /**
   * Posts the action, then injects the prompt's outcome as a host event when one is given. With
   * null, no prompt result is simulated, which suits paths that fail before prompting.
   */
  private fun unlock(action: String, sensor: String?, vararg args: Pair<String, Any?>): JSONObject {
    page.ok(action, *args)
    sensor?.let { page.host("""{"host": "biometric", $it}""") }
    return page.pageMessages("vaultBiometricResult").last()
  }

  /** The state event that must follow the last call. */
  private fun unlocked() = page.out.last { it.has("page") }.getJSONObject("page").getJSONObject("state").getBoolean("unlocked")

  @Test
  fun biometricUnlockOpensTheVaultAndErrorsReachThePage() {
    page.ok("setActiveUser", "userId" to "alice")
    page.ok("initializeWithPin", "pin" to "123456")
    // Before enableBiometric, the cipher can't be made, so the error comes back as a result
    // message without any prompt.
    assertEquals("尚未设置系统生物识别", unlock("unlockWithBiometric", null).getString("error"))
    page.ok("enableBiometric")
    page.ok("lock")
    val opened = unlock("unlockWithBiometric", "\"result\": \"success\"")
    assertTrue(opened.toString(), opened.getBoolean("ok") && opened.getJSONObject("state").getBoolean("unlocked"))
    page.ok("lock")
    assertEquals(false, unlocked())
    // The sensor's error code and message pass straight through; the page sees only the message
    // text.
    val failed = unlock("unlockWithBiometric", "\"result\": \"error\", \"code\": 7, \"message\": \"尝试次数过多\"")
    assertEquals(false, failed.getBoolean("ok"))
    assertEquals("尝试次数过多", failed.getString("error"))
    assertEquals(false, unlock("unlockWithBiometric", "\"result\": \"cancel\"").getBoolean("ok"))
    // page.ok returns the call's result, which here confirms that the cancelled and failed
    // attempts left alice's vault locked.
    assertEquals(false, page.ok("isActiveVaultUnlocked", "userId" to "alice"))
  }

  @Test
  fun deviceLockAndNoLockModeOpenTheVault() {
    page.ok("setActiveUser", "userId" to "alice")
    // The device path creates system protection on first use, which the returned state shows.
    val system = unlock("unlockWithDeviceLock", "\"result\": \"success\"", "method" to "device")
    assertTrue(system.toString(), system.getBoolean("ok") && system.getJSONObject("state").getBoolean("hasSystemProtection"))
    page.ok("setActiveUser", "userId" to "bob")
    page.ok("continueWithoutDeviceLock")
    assertEquals(true, page.pageMessages("vaultState").last().getJSONObject("state").getBoolean("noLockNoticeAccepted"))
    page.ok("resetNoLockNotice")
    assertEquals(false, unlocked())
    assertEquals(false, unlock("unlockWithDeviceLock", "\"result\": \"error\", \"code\": 10, \"message\": \"已取消\"").getBoolean("ok"))
    // Without a method field, the activity defaults to "device".
    assertTrue(unlock("unlockWithDeviceLock", "\"result\": \"success\"").getBoolean("ok"))
    page.ok("lock")
    // After a lock, recovery with allowRecovery leaves the vault unlocked, according to the state
    // event that follows.
    page.ok("recoverAfterStateReadFailure", "allowRecovery" to true)
    assertEquals(true, unlocked())
  }
}
