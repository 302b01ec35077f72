/*
 * Starts the activity through PageSession and checks the start-up contract. The page's first
 * message must be the vault state, the CSP must carry the hash of the inline script, and the
 * window must be secure only while the vault is unlocked.
 */
package com.soltetix.privacyvault

import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import java.security.MessageDigest
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun pageGetsVaultStateFirstAndAnswersCalls() {
    val page = PageSession()
    assertEquals("vaultState", page.out.first().getJSONObject("page").getString("type"))
    val html = shadowOf(page.device.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView)
      .lastLoadDataWithBaseURL.data
    // The first inline script's SHA-256, Base64-encoded, must sit in the policy right after
    // 'self'; any edit to that script changes the hash that WebContentPolicy has to emit.
    val script = Regex("<script>([\\s\\S]*?)</script>").find(html)!!.groupValues[1]
    val hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(script.toByteArray()))
    val csp = Regex("http-equiv=\"Content-Security-Policy\" content=\"([^\"]*)\"").find(html)!!.groupValues[1]
    assertTrue(csp, csp.contains("script-src 'self' 'sha256-$hash';"))
    page.ok("setActiveUser", "userId" to "alice")
    assertEquals("未知操作：nope", page.error("nope"))
  }

  @Test
  fun windowIsSecureOnlyWhileTheVaultIsOpen() {
    val page = PageSession()
    val secure = { page.device.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
    // Setting a user alone leaves the flag off, creating a PIN turns it on, and lock clears it
    // again. The last state event confirms the page saw the lock.
    page.ok("setActiveUser", "userId" to "alice")
    assertEquals(false, secure())
    page.ok("initializeWithPin", "pin" to "123456")
    assertEquals(true, secure())
    page.ok("lock")
    assertEquals(false, secure())
    assertEquals(false, page.pageMessages("vaultState").last().getJSONObject("state").getBoolean("unlocked"))
  }
}
