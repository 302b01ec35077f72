/*
 * Hands out at most one active ticket at a time, guarded by the object's monitor. Tickets are
 * matched by instance, not by requestId, so a stale ticket is refused even when its requestId is
 * equal. close blocks new tickets permanently.
 */
package com.soltetix.privacyvault

class SingleRequestGate {
    class Ticket(val requestId: String)

    private var active: Ticket? = null
    private var closed = false

    @Synchronized
    fun acquire(requestId: String): Ticket? =
        if (closed || active != null) null else Ticket(requestId).also { active = it }

    @Synchronized
    fun isCurrent(ticket: Ticket): Boolean = !closed && active === ticket

    @Synchronized
    fun release(ticket: Ticket): Boolean {
        if (active !== ticket) return false
        active = null
        return true
    }

    @Synchronized
    fun close() { closed = true; active = null }
}
