// Stand-in for the update server behind https://updates.example (no such server can be had
// here). A small HTTPS server on 127.0.0.1:443 that answers AppUpdateCoordinator's
// GET /api/app/releases/latest?channel=...&versionCode=... from a releases file (a JSON array of
// releases; -Dupdate.server.releases, the repo's stubs/releases.json), read on every request: the newest
// release of that channel above that versionCode, or none. Its key comes from -Dupdate.server.keystore
// (PKCS12, password changeit, made by the build); -Djdk.net.hosts.file and -Djavax.net.ssl.trustStore
// point the app's unchanged URL at it.
package com.soltetix.privacyvault.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object UpdateServerStandIn {
  /** The release fields AppUpdateCoordinator reads. */
  private val fields = listOf("versionCode", "versionName", "channel", "packageName", "certificateSha256", "downloadUrl", "sha256", "sizeBytes", "notes", "releaseAt")
  private var server: HttpsServer? = null
  @Volatile private var releases = File("")
  private val answered = AtomicInteger()

  /** Requests the server has answered since it was started. */
  val requests: Int get() = answered.get()

  /** Starts the server, or only switches its releases file when it already runs. */
  @Synchronized
  fun start(releasesFile: File = File(System.getProperty("update.server.releases", "stubs/releases.json"))) {
    releases = releasesFile
    if (server == null) {
      val password = "changeit".toCharArray()
      val keys = KeyStore.getInstance("PKCS12")
      File(System.getProperty("update.server.keystore", "target/host/update-server.p12")).inputStream().use { keys.load(it, password) }
      val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers
      val tls = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
      answered.set(0)
      server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
        httpsConfigurator = HttpsConfigurator(tls)
        createContext("/api/app/releases/latest", ::answer)
        start()
      }
    }
  }

  private fun answer(exchange: HttpExchange) {
    try {
      answered.incrementAndGet()
      val query = exchange.requestURI.rawQuery.orEmpty().split('&').associate {
        it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
      }
      val channel = query["channel"]
      val above = query["versionCode"]?.toLongOrNull()
      val (status, body) =
        if (exchange.requestMethod != "GET" || channel == null || above == null) {
          400 to JSONObject().put("code", 400).put("message", "channel and versionCode required")
        } else {
          runCatching {
            val all = JSONArray(releases.readText())
            val newest = (0 until all.length()).map(all::getJSONObject)
              .filter { it.optString("channel") == channel && it.optLong("versionCode") > above }
              .maxByOrNull { it.getLong("versionCode") }
            val release = newest?.let { entry -> JSONObject().apply { fields.filter(entry::has).forEach { put(it, entry.get(it)) } } }
            200 to JSONObject().put("code", 200).put("data", JSONObject().put("available", release != null).put("release", release ?: JSONObject.NULL))
          }.getOrElse { 500 to JSONObject().put("code", 500).put("message", it.toString()) }
        }
      val bytes = body.toString().toByteArray(Charsets.UTF_8)
      exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
      exchange.sendResponseHeaders(status, bytes.size.toLong())
      exchange.responseBody.use { it.write(bytes) }
    } finally {
      exchange.close()
    }
  }
}
