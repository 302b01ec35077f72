/*
 * Drives WeChat login through the bridge. The page calls wechatLogin, and a host line of kind
 * wechat plays back the app's answer with a result, an optional code and state. Answers reach the
 * page as wechatLoginResult messages. In these traces that happens only after privacy consent is
 * recorded, while a login is pending and its state matches. A stray approval with no login reopens
 * MainActivity with a toast.
 */
package com.soltetix.privacyvault

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WechatLoginTest {
  /**
   * Unwraps the result object of every wechatLoginResult page message, in arrival order.
   */
  private fun PageSession.results() = pageMessages("wechatLoginResult").map { it.getJSONObject("result") }

  @Test
  fun approvedLoginReachesThePageAndDiagnosticsHoldTheStages() {
    val page = PageSession()
    page.ok("recordPrivacyConsent", "version" to "2026-11-18")
    page.ok("wechatLogin", "state" to "s1")
    page.host("""{"host": "wechat", "result": "approve", "code": "C1"}""")
    val result = page.results().single()
    assertEquals(listOf(true, "C1", "s1"), listOf(result.get("success"), result.get("code"), result.get("state")))

    val app = page.device.application
    // The diagnostics file sits in the external files dir, or in the internal files dir when there
    // is none.
    val file = File(app.getExternalFilesDir(null) ?: app.filesDir, "wechat-launch-diagnostics.json")
    // The file is written asynchronously, so this polls up to 50 times, 100 ms apart, until it
    // parses and holds a callback stage. If that never happens the result is null and the
    // assertion fails.
    val stages = (1..50).firstNotNullOfOrNull {
      runCatching { JSONObject(file.readText()).getJSONArray("events") }.getOrNull()
        ?.let { events -> (0 until events.length()).map { events.getJSONObject(it).getString("stage") } }
        ?.takeIf { "callback" in it } ?: run { Thread.sleep(100); null }
    }
    // sdk_intent_sent appears twice, once before and once after sdk_pending_intent.
    assertEquals(
      listOf("begin", "sdk_intent_sent", "sdk_launch_token_present", "sdk_pending_intent", "sdk_intent_sent", "callback_activity", "callback"),
      stages
    )
  }

  @Test
  fun consentMissingCancelOtherStateAndMissingSession() {
    val page = PageSession()
    page.ok("wechatLogin", "state" to "s2")
    page.host("""{"host": "wechat", "result": "approve"}""")
    assertTrue("ignored without consent", page.results().isEmpty())

    page.ok("recordPrivacyConsent", "version" to "2026-11-18")
    page.host("""{"host": "wechat", "result": "cancel"}""")
    assertEquals("已取消微信授权", page.results().single().getString("error"))
    page.host("""{"host": "wechat", "result": "approve"}""")
    // No login is pending any more, so the approval only reopens MainActivity and shows one toast.
    assertTrue(page.hostEvents("startedActivity").last().getString("intent").endsWith(".MainActivity;end"))
    assertEquals("微信登录会话已结束，请重新点击微信登录", page.hostEvents("toast").single().getString("text"))

    val login = page.call("wechatLogin", "state" to "s3").getString("requestId")
    // State other does not match s3, so no result is added.
    page.host("""{"host": "wechat", "result": "approve", "state": "other"}""")
    assertEquals(1, page.results().size)
    // This reuses the login's own requestId. It is posted raw because call would mint a new id.
    page.device.post("""{"requestId": "$login", "action": "wechatCancel"}""")
    page.host("""{"host": "wechat", "result": "approve"}""")
    // The late answer to the cancelled login is dropped silently.
    assertEquals(1, page.results().size)
    // The dropped answer adds no toast either.
    assertEquals(1, page.hostEvents("toast").size)
  }
}
