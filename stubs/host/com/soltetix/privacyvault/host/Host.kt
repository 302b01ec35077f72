/*
 * The start command's host (a stand-in for the phone and its user): runs MainActivity under
 * Robolectric and plays the page and the user. It reads lines from standard input, each a bridge
 * message exactly as the page posts it, or a host line such as {"host": "biometric", "result":
 * "success"}; after each line it lets the app settle and prints, one JSON line each, what the page
 * received ({"page": ...}) and what the host saw ({"host": ...}). The README lists the host lines.
 */
package com.soltetix.privacyvault.host

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.soltetix.privacyvault.MainActivity
import com.soltetix.privacyvault.wxapi.WXEntryActivity
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.time.Duration
import kotlin.system.exitProcess
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import android.hardware.biometrics.BiometricPrompt.AuthenticationCallback
import android.hardware.biometrics.BiometricPrompt.AuthenticationResult
import android.hardware.biometrics.BiometricPrompt.CryptoObject
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Filter
import org.robolectric.annotation.Implementation
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowKeyguardManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import org.robolectric.Shadows.shadowOf

/**
 * Runs HostSession through JUnitCore so that RobolectricTestRunner builds the Android sandbox.
 * HostSession reads the lines and HostDevice drives the app. The process exits with 1 when the
 * session fails.
 */
object Host {
  @JvmStatic
  fun main(args: Array<String>) {
    val result = JUnitCore.runClasses(HostSession::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
  }
}

/** Keeps every script the app evaluates in its WebView: the page's inbox. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
  /**
   * Robolectric's shadow runs no JavaScript, so nothing here executes the script as a page would.
   * It is only kept until HostDevice.drain takes it out and prints it as what the page received.
   */
  @Implementation
  override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
    super.evaluateJavascript(script, callback)
    synchronized(scripts) { scripts.add(script) }
  }

  companion object {
    val scripts = mutableListOf<String>()
  }
}

/** The fingerprint sensor: Robolectric's prompt, handing the prompt's crypto object back on success as a device does (4.18's drops it). */
@Implements(className = "android.hardware.biometrics.BiometricPrompt", isInAndroidSdk = false)
class SensorPrompt : ShadowBiometricPrompt() {
  @Filter(order = Filter.Order.AFTER)
  override fun authenticate(crypto: CryptoObject, cancel: CancellationSignal, executor: Executor, callback: AuthenticationCallback) =
    super.authenticate(crypto, cancel, executor, object : AuthenticationCallback() {
      override fun onAuthenticationSucceeded(result: AuthenticationResult) = callback.onAuthenticationSucceeded(
        ReflectionHelpers.callConstructor(AuthenticationResult::class.java, ClassParameter.from(CryptoObject::class.java, crypto),
          ClassParameter.from(Int::class.javaPrimitiveType, result.authenticationType))
      )
      override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = callback.onAuthenticationError(errorCode, errString)
      override fun onAuthenticationFailed() = callback.onAuthenticationFailed()
    })
}

/** One running app under Robolectric, as the host and the tests drive it. */
class HostDevice(private val print: (JSONObject) -> Unit) {
  val application: Application = RuntimeEnvironment.getApplication()
  lateinit var controller: ActivityController<MainActivity>
  val activity: MainActivity get() = controller.get()
  private val pendingAnswers = mutableSetOf<String>()
  private val pendingOcr = mutableSetOf<String>()
  private var seenDialog: AlertDialog? = null
  private val seenNotifications = mutableSetOf<android.app.Notification>()
  private var seenToasts = 0
  private var seenPrompt: Any? = null
  private var seenPermission: String? = null
  private var secure: Boolean? = null
  private var webView: WebView? = null

  fun start() {
    AndroidKeyStoreStandIn.install()
    UpdateServerStandIn.start()
    WechatStandIn.install(application)
    shadowOf(application.getSystemService(android.app.KeyguardManager::class.java)).setIsDeviceSecure(true)
    Shadow.extract<ShadowBiometricManager>(application.getSystemService(android.hardware.biometrics.BiometricManager::class.java)).setCanAuthenticate(true)
    launch()
  }

  /** Starts MainActivity as the launcher does, with its page loaded and the window focused. */
  private fun launch() {
    controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
    val view = findWebView(activity.window.decorView)!!
    webView = view
    // Robolectric's WebView loads no page and calls no WebViewClient callbacks, so the host
    // signals the finished load itself.
    shadowOf(view).webViewClient.onPageFinished(view, "https://appassets.androidplatform.net/")
    controller.windowFocusChanged(true)
    settle(quiet = Duration.ofSeconds(2))
  }

  /** Posts one message exactly as the page does. A recognize line's OCR event comes with the next line (or the end). */
  fun post(message: String) {
    val request = JSONObject(message)
    pendingAnswers += request.optString("requestId")
    val ocr = request.optString("id").takeIf { request.optString("action") == "recognize" }
    ocr?.let { pendingOcr += it }
    val bridge = shadowOf(webView!!).getJavascriptInterface("PrivacyVaultNative") as MainActivity.PageBridge
    bridge.postMessage(message)
    settle(running = ocr)
  }

  fun host(line: JSONObject) {
    when (line.getString("host")) {
      "biometric" -> when (line.optString("result", "success")) {
        "success" -> ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        "fail" -> ShadowBiometricPrompt.failCurrentSessionOnce()
        "cancel" -> ShadowBiometricPrompt.cancelCurrentSession()
        else -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(
          line.optInt("code", 7), line.optString("message", "尝试次数过多，请稍后重试")
        )
      }
      "permission" -> {
        val permission = line.optString("permission", android.Manifest.permission.POST_NOTIFICATIONS)
        val granted = line.optBoolean("grant", true)
        if (granted) shadowOf(application).grantPermissions(permission) else shadowOf(application).denyPermissions(permission)
        val request = shadowOf(activity).lastRequestedPermission
        if (request != null && permission in request.requestedPermissions) {
          activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
          )
        }
      }
      "link" -> controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(line.getString("uri"))))
      "pause" -> controller.pause()
      "resume" -> controller.resume()
      "focus" -> controller.windowFocusChanged(line.optBoolean("hasFocus", true))
      "dialog" -> {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() ?: error("no dialog")
        findByText(dialog.window!!.decorView, line.getString("button"))?.performClick() ?: error("no such button")
      }
      "wechat" -> {
        WechatStandIn.answer(line)
      }
      "reinstall" -> {
        controller.pause().stop().destroy()
        // Like an uninstall, this removes databases, shared preferences, files, cache and keystore
        // entries before a fresh launch, but the Application object itself stays the same one.
        application.databaseList().forEach { application.deleteDatabase(it) }
        File(application.dataDir, "shared_prefs").list()?.forEach { application.deleteSharedPreferences(it.removeSuffix(".xml")) }
        listOf(application.filesDir, application.cacheDir).forEach { dir -> dir.listFiles()?.forEach { it.deleteRecursively() } }
        AndroidKeyStoreStandIn.clear()
        launch()
      }
      "wait" -> {
        val millis = (line.optDouble("seconds", 1.0) * 1000).toLong()
        // Real time passes for background threads, and the main looper's clock, which Robolectric
        // keeps apart from real time, is moved on by as much, so delayed posts come due.
        Thread.sleep(millis)
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS)
      }
      else -> error("unknown host line")
    }
    settle()
  }

  /** Runs the main looper and waits for background work until answers are in (OCR but the running one) and output is quiet. */
  fun settle(quiet: Duration = Duration.ofMillis(400), limit: Duration = Duration.ofSeconds(120), running: String? = null) {
    val deadline = System.nanoTime() + limit.toNanos()
    var quietSince = System.nanoTime()
    while (System.nanoTime() < deadline) {
      // Robolectric's main looper runs posted tasks only when idled, so each round runs them
      // before routing started activities and draining scripts.
      shadowOf(Looper.getMainLooper()).idle()
      routeStartedActivities()
      if (drain()) quietSince = System.nanoTime()
      if (pendingAnswers.isEmpty() && pendingOcr.all { it == running } && System.nanoTime() - quietSince > quiet.toNanos()) break
      Thread.sleep(20)
    }
    observe()
  }

  private fun drain(): Boolean {
    val scripts = synchronized(RecordingWebView.scripts) {
      RecordingWebView.scripts.toList().also { RecordingWebView.scripts.clear() }
    }
    for (script in scripts) {
      val message = JSONObject(script.substringAfter('(').substringBeforeLast(')'))
      if (message.optString("type") == "result") pendingAnswers -= message.optString("requestId")
      if (message.optString("type") == "ocr") pendingOcr -= message.getJSONObject("event").optString("requestId")
      print(JSONObject().put("page", message))
    }
    return scripts.isNotEmpty()
  }

  /** The host plays the system: it starts the activities the app asks for, or shows the intent. */
  private fun routeStartedActivities() {
    while (true) {
      // Under Robolectric, startActivity only records the intent, and nothing starts until the
      // host takes it from this queue. An intent that matches no branch below is only printed.
      val intent = shadowOf(application).nextStartedActivity ?: return
      val className = intent.component?.className
      print(JSONObject().put("host", "startedActivity").put("intent", intent.toUri(0)))
      when {
        className == WXEntryActivity::class.java.name -> {
          Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup()
          if (!activity.isFinishing) controller.resume()
        }
        className == MainActivity::class.java.name -> {
          controller.newIntent(intent)
          controller.resume()
        }
        WechatStandIn.accepts(intent) -> {
          controller.pause()
          WechatStandIn.receive(intent)
        }
      }
    }
  }

  private fun observe() {
    val dialog = ShadowAlertDialog.getLatestAlertDialog()
    if (dialog != null && dialog !== seenDialog && dialog.isShowing) {
      seenDialog = dialog
      print(JSONObject().put("host", "dialog").put("text", texts(dialog.window!!.decorView).joinToString("\n")))
    } else if (dialog != null && dialog === seenDialog && !dialog.isShowing) {
      seenDialog = null
      print(JSONObject().put("host", "dialogClosed"))
    }
    val notifications = shadowOf(application.getSystemService(NotificationManager::class.java)).allNotifications
    notifications.filter { seenNotifications.add(it) }.forEach {
      print(
        JSONObject().put("host", "notification")
          .put("title", it.extras.getCharSequence("android.title")?.toString())
          .put("text", it.extras.getCharSequence("android.text")?.toString())
      )
    }
    val toasts = ShadowToast.shownToastCount()
    if (toasts > seenToasts) print(JSONObject().put("host", "toast").put("text", ShadowToast.getTextOfLatestToast()))
    seenToasts = toasts
    val prompt = ShadowBiometricPrompt.getCurrentPrompt()
    if (prompt != null && prompt !== seenPrompt) {
      print(JSONObject().put("host", "biometricPrompt").put("title", prompt.title?.toString()))
    }
    seenPrompt = prompt
    val permission = shadowOf(activity).lastRequestedPermission?.requestedPermissions?.joinToString()
    if (permission != null && permission != seenPermission) print(JSONObject().put("host", "permissionRequested").put("permissions", permission))
    seenPermission = permission
    val flagSecure = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
    if (flagSecure != secure) print(JSONObject().put("host", "secureWindow").put("on", flagSecure))
    secure = flagSecure
  }

  private fun findWebView(view: View): WebView? = when (view) {
    is WebView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
    else -> null
  }

  private fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
  }

  private fun findByText(view: View, text: String): View? = when {
    view is TextView && view.text.toString() == text -> view
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findByText(view.getChildAt(it), text) }
    else -> null
  }
}

@RunWith(RobolectricTestRunner::class)
class HostSession {
  @Test
  fun run() {
    val out = System.out
    val device = HostDevice { out.println(it.toString()); out.flush() }
    device.start()
    val input = BufferedReader(InputStreamReader(System.`in`, Charsets.UTF_8))
    while (true) {
      val line = input.readLine()?.trim() ?: break
      if (line.isEmpty() || line.startsWith("#")) continue
      try {
        val json = JSONObject(line)
        if (json.has("host")) device.host(json) else device.post(line)
      } catch (error: Exception) {
        out.println(JSONObject().put("host", "error").put("line", line).put("error", error.toString()))
      }
    }
    device.settle()
  }
}
