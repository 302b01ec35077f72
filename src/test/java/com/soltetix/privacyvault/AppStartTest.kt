package com.soltetix.privacyvault

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun pageGetsVaultStateFirstAndAnswersCalls() {
    val page = PageSession()
    assertEquals("vaultState", page.out.first().getJSONObject("page").getString("type"))
    page.ok("setActiveUser", "userId" to "alice")
    assertEquals("未知操作：nope", page.error("nope"))
  }
}
