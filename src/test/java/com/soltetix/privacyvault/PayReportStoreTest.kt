// In the SDK's package: the pay-report store is package-private there.
package com.tencent.mm.opensdk.a

import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class PayReportStoreTest {
  private val context = RuntimeEnvironment.getApplication()

  /** Resolves a record; the store's one worker runs it after every task handed in before. */
  private fun resolve(key: String): i.b {
    val done = CountDownLatch(1)
    var record: i.b? = null
    i.a(context, key, object : i.a {
      override fun a(found: i.b) { record = found; done.countDown() }
    })
    done.await(5, TimeUnit.SECONDS)
    return record!!
  }

  @Test
  fun savedRecordsResolveOneIsRemovedAndTheOtherExpires() {
    i.a(context, "T1", "pay", 100L, "P1")
    i.a(context, "T2", "refund", 5L, null)
    val first = resolve("T1")
    assertEquals(listOf("pay", 100L, "P1"), listOf(first.J, first.aq, first.partnerId))
    i.a(context, "T2", "refund")
    assertNull(resolve("T2").J)
    assertEquals("pay", resolve("T1").J)

    // The store reads the clock Robolectric keeps: records are dropped ten minutes after writing.
    ShadowSystemClock.advanceBy(Duration.ofMillis(600_001))
    assertNull(resolve("T1").J)
    assertEquals("{}", context.getSharedPreferences("wx_pay_report_pending", 0).getString("pending_map", null))
  }
}
