/*
 * Tests the update check end to end. A PageSession starts MainActivity against
 * UpdateServerStandIn, whose releases file decides whether the launch check shows the update
 * dialog. Host lines press dialog buttons, reinstall, pause, resume or wait. The policy test calls
 * OfficialUpdatePolicy.isAllowed directly: it starts from one accepted release and changes a
 * single argument at a time. UpdateServerStandIn is global, so @After restarts it with its default
 * releases and no swapped file carries into the next test.
 */
package com.soltetix.privacyvault

import android.content.Intent
import com.soltetix.privacyvault.host.UpdateServerStandIn
import com.soltetix.privacyvault.updates.OfficialUpdatePolicy
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
  @After
  fun defaultReleases() {
    UpdateServerStandIn.start()
  }

  @Test
  fun newerReleaseShowsDialogAndDownloadOpensBrowser() {
    val page = PageSession()
    // Launch alone runs the check. The default releases hold a newer version, so exactly one
    // dialog event exists.
    val text = page.hostEvents("dialog").single().getString("text")
    assertTrue(text, "发现新版本 1.0.4\n更新时间  2025-06-18 10:30\n1. 修复部分机型指纹解锁失败的问题。" in text)
    // Pressing 下载更新 must open the release URL through ACTION_VIEW with CATEGORY_BROWSABLE. It must
    // also close the dialog exactly once.
    page.host("""{"host": "dialog", "button": "下载更新"}""")
    val intent = Intent.parseUri(page.hostEvents("startedActivity").single().getString("intent"), 0)
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals("https://vault-updates.example/downloads/privacyvault-1.0.4.apk", intent.dataString)
    assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))
    assertEquals(1, page.hostEvents("dialogClosed").size)
  }

  @Test
  fun policyRefusesReleasesOffTheOfficialOne() {
    fun allowed(code: Long = 130, channel: String = "stable", pkg: String = "com.soltetix.privacyvault",
                cert: String = "3e211235f2f4a3133b767820178e7dcfac9f2735b8a215a30a03c80bd0deb1d5",
                url: String = "https://vault-updates.example/downloads/privacyvault-1.0.4.apk") =
      OfficialUpdatePolicy.isAllowed(129, "stable", code, "1.0.4", channel, pkg, cert, url, "ab".repeat(32), 48_213_504, "说明")
    assertTrue(allowed())
    assertFalse(allowed(cert = "0".repeat(64)))
    // A host that only starts with the official one, plain http, and a file name with nothing
    // before .apk are each refused.
    assertFalse(allowed(url = "https://vault-updates.example.evil/downloads/privacyvault.apk"))
    assertFalse(allowed(url = "http://vault-updates.example/downloads/privacyvault.apk"))
    assertFalse(allowed(url = "https://vault-updates.example/downloads/.apk"))
    assertFalse(allowed(pkg = "com.soltetix.privacyvault.fake"))
    assertFalse(allowed(channel = "beta"))
    // Code 2_100_000_001 is refused as well, so accepted codes have an upper limit at or below it.
    assertFalse(allowed(code = 129) || allowed(code = 2_100_000_001))
  }

  @Test
  fun laterClosesNoNewerShowsNothingAndRetriesWaitAMinute() {
    val page = PageSession()
    // The launch check has shown the dialog, and 稍后更新 closes it.
    page.host("""{"host": "dialog", "button": "稍后更新"}""")
    assertEquals(1, page.hostEvents("dialogClosed").size)
    val releases = File.createTempFile("releases", ".json").apply { deleteOnExit() }
    val official = JSONArray(File(System.getProperty("update.server.releases")).readText())
    releases.writeText(official.apply { getJSONObject(0).put("versionCode", 129) }.toString())
    UpdateServerStandIn.start(releases)
    val before = UpdateServerStandIn.requests
    // reinstall triggers a fresh check, and wait lets it finish, so exactly one more request
    // arrives.
    page.host("""{"host": "reinstall"}""")
    page.host("""{"host": "wait", "seconds": 1}""")
    assertEquals(before + 1, UpdateServerStandIn.requests)
    // A failed check (no releases file: the server answers 500) is retried on resume, at most once a minute.
    UpdateServerStandIn.start(File(releases.path + ".missing"))
    page.host("""{"host": "reinstall"}""")
    page.host("""{"host": "wait", "seconds": 1}""")
    assertEquals(before + 2, UpdateServerStandIn.requests)
    UpdateServerStandIn.start()
    page.host("""{"host": "pause"}""")
    page.host("""{"host": "resume"}""")
    page.host("""{"host": "wait", "seconds": 1}""")
    assertEquals(before + 2, UpdateServerStandIn.requests)
    assertEquals(1, page.hostEvents("dialog").size)
    // Advancing the main looper 60 seconds opens the retry window. The next resume fetches the
    // default releases and shows a second dialog.
    ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
    page.host("""{"host": "pause"}""")
    page.host("""{"host": "resume"}""")
    page.host("""{"host": "wait", "seconds": 1}""")
    assertEquals(before + 3, UpdateServerStandIn.requests)
    assertEquals(2, page.hostEvents("dialog").size)
  }
}
