package com.soltetix.privacyvault

import com.soltetix.privacyvault.host.HostDevice
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue

/** The tests' page: MainActivity under the host, driven through its bridge as the page drives it. */
class PageSession {
  val out = mutableListOf<JSONObject>()
  val device = HostDevice { out += it }.apply { start() }
  private var next = 0

  /** Posts one bridge message and returns its answer. */
  fun call(action: String, vararg args: Pair<String, Any?>): JSONObject {
    val requestId = "t${next++}"
    val message = JSONObject().put("requestId", requestId).put("action", action)
    args.forEach { (name, value) -> message.put(name, value ?: JSONObject.NULL) }
    device.post(message.toString())
    return pageMessages("result").last { it.optString("requestId") == requestId }
  }

  /** The result of a call that must succeed. */
  fun ok(action: String, vararg args: Pair<String, Any?>): Any? =
    call(action, *args).also { assertTrue(it.toString(), it.getBoolean("ok")) }.opt("result")

  /** The error of a call that must fail. */
  fun error(action: String, vararg args: Pair<String, Any?>): String =
    call(action, *args).also { assertFalse(it.toString(), it.getBoolean("ok")) }.getString("error")

  fun host(line: String) = device.host(JSONObject(line))

  fun pageMessages(type: String): List<JSONObject> =
    out.mapNotNull { it.optJSONObject("page") }.filter { it.optString("type") == type }

  fun hostEvents(kind: String): List<JSONObject> = out.filter { it.optString("host") == kind }
}
