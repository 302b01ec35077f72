/*
 * Unit tests for three small rule classes, called directly without the host.
 * EstateNotificationGate asks for notification permission once and queues notices.
 * WebContentPolicy builds a CSP from inline scripts. SingleRequestGate hands out one ticket at a
 * time. Each test builds its own instances, so no state crosses tests.
 */
package com.soltetix.privacyvault

import com.soltetix.privacyvault.EstateNotificationGate.Action
import java.security.MessageDigest
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PageRulesTest {
  /**
   * Title and body are fixed, so notices differ only by token. The assertions compare notices
   * built separately, so they rely on Notice equality by value.
   */
  private fun notice(token: String) = EstateNotificationGate.Notice("t", "b", token)

  @Test
  fun estateGateAsksOnceAndDeliversPendingOnlyOnGrant() {
    val gate = EstateNotificationGate(false)
    assertEquals(Action.RequestPermission, gate.submit(notice("a"), false))
    assertEquals(Action.InAppOnly, gate.submit(notice("b"), false))
    // b is submitted twice, yet complete(true) returns a and b once each.
    assertEquals(Action.InAppOnly, gate.submit(notice("b"), false))
    assertEquals(listOf(notice("a"), notice("b")), gate.complete(true))
    assertEquals(Action.InAppOnly, gate.submit(notice("c"), false))
    // After the grant, the permission flag given to each submit decides the result: false keeps c
    // in-app and true posts it.
    assertEquals(Action.Post(notice("c")), gate.submit(notice("c"), true))
    val denied = EstateNotificationGate(false)
    denied.submit(notice("a"), false)
    // When permission is denied, the queued notice is not handed back for posting.
    assertEquals(emptyList<EstateNotificationGate.Notice>(), denied.complete(false))
    // A gate built with true does not request permission on its first submit.
    assertEquals(Action.InAppOnly, EstateNotificationGate(true).submit(notice("a"), false))
  }

  @Test
  fun cspHashesInlineScriptsOnlyWithLineEndingsNormalised() {
    val hash = "'sha256-" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest("a\nb\n".toByteArray())) + "'"
    // The script with src is not hashed, and tag matching ignores case, so only the module script
    // adds a hash.
    val csp = WebContentPolicy.forHtml("<script src=\"x.js\">s</script><SCRIPT type=\"module\">a\r\nb\r</SCRIPT>")
    assertTrue(csp, csp.contains("script-src 'self' $hash;"))
    // Two identical inline scripts give exactly the policy above, so duplicate hashes appear only
    // once.
    assertEquals(csp, WebContentPolicy.forHtml("<script>a\nb\n</script><script>a\nb\n</script>"))
  }

  @Test
  fun requestGateAdmitsOneTicketAndStaleTicketsCannotRelease() {
    val gate = SingleRequestGate()
    val first = gate.acquire("1")!!
    // While a ticket is held, acquire refuses even a different key.
    assertNull(gate.acquire("2"))
    assertTrue(gate.release(first))
    val second = gate.acquire("1")!!
    // A stale ticket cannot release, and the current ticket stays valid.
    assertFalse(gate.release(first))
    assertTrue(gate.isCurrent(second))
    gate.close()
    // close invalidates the current ticket and refuses every later acquire.
    assertFalse(gate.isCurrent(second))
    assertNull(gate.acquire("3"))
  }
}
