/*
 * Decides for each notice whether to post it, show it only in the app, or ask for notification
 * permission. While a permission request is outstanding, notices are queued. submit starts a
 * request through prepare, complete ends it, and discardPending drops the queue.
 */
package com.soltetix.privacyvault

class EstateNotificationGate(
  private var permissionAlreadyRequested: Boolean
) {
  data class Notice(val title: String, val body: String, val token: String)

  sealed class Action {
    data object InAppOnly : Action()
    data object RequestPermission : Action()
    data class Post(val notice: Notice) : Action()
  }

  private val pending = mutableListOf<Notice>()
  private var requestInFlight = false

  fun submit(notice: Notice, permissionGranted: Boolean): Action {
    if (permissionGranted) {
      return Action.Post(notice)
    }
    if (requestInFlight) {
      // The queue holds at most 20 notices, and equal notices under data-class equality are
      // skipped.
      if (pending.size < 20 && pending.none { it == notice }) {
        pending.add(notice)
      }
      return Action.InAppOnly
    }
    // Once a request has been made, or the gate was built with permissionAlreadyRequested set,
    // prepare refuses and the notice stays in the app.
    if (!prepare(false)) {
      return Action.InAppOnly
    }
    pending.add(notice)
    return Action.RequestPermission
  }

  fun prepare(requestPermission: Boolean): Boolean {
    if (requestPermission || permissionAlreadyRequested) {
      return false
    }
    permissionAlreadyRequested = true
    requestInFlight = true
    return true
  }

  fun complete(granted: Boolean): List<Notice> {
    requestInFlight = false
    // When permission is denied, the queued notices are dropped without being returned.
    val delivered = if (granted) pending.toList() else emptyList()
    pending.clear()
    return delivered
  }

  fun discardPending() {
    pending.clear()
  }
}
