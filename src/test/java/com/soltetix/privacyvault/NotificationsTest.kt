/*
 * Checks that estate notices wait for the notification permission and are posted once it is
 * granted, while the page sees every notice at once. It also checks that an invite link yields no
 * familyInvite message.
 */
package com.soltetix.privacyvault

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
  @Test
  fun estateNoticesWaitForThePermissionAndInviteLinksAreChecked() {
    val page = PageSession()
    val notice = { token: String -> page.ok("notifyEstate", "title" to "资料传承", "body" to token, "token" to token) }
    // The first notice triggers the permission request instead of a notification.
    notice("e1")
    assertEquals(1, page.hostEvents("permissionRequested").size)
    assertEquals(0, page.hostEvents("notification").size)
    page.host("""{"host": "permission", "grant": true}""")
    notice("e2")
    // Granting releases the held e1; e2 then posts directly, and the page received both tokens in
    // order.
    assertEquals(listOf("e1", "e2"), page.hostEvents("notification").map { it.getString("text") })
    assertEquals(listOf("e1", "e2"), page.pageMessages("estateNotice").map { it.getString("token") })
    // The invite policy's literals are blank in the source, so no link yields a token.
    page.host("""{"host": "link", "uri": "privacyvault://family-invite?token=abc123"}""")
    assertEquals(0, page.pageMessages("familyInvite").size)
  }
}
