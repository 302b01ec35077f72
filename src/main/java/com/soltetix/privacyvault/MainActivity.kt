/*
 * Runs the app's single screen: a WebView that loads the bundled index.html with a
 * Content-Security-Policy tag inserted, plus a JavaScript bridge through which the page calls
 * native code. Each page message is either a page action, handled on the main thread, or a vault
 * call, dispatched by reflection onto VaultDatabase or VaultKeyManager on one background thread.
 * Every call gets exactly one result message from answer(). Unlock prompts, OCR and WeChat report
 * their outcomes later as separate events. After each vault call, the window's FLAG_SECURE and the
 * page's vault state are brought in line with the key manager, and lastSentState suppresses
 * repeated state events.
 */
package com.soltetix.privacyvault

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.biometric.BiometricManager.Authenticators
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import com.soltetix.privacyvault.updates.AppUpdateCoordinator
import com.soltetix.privacyvault.vault.VaultDatabase
import com.soltetix.privacyvault.vault.VaultKeyManager
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hosts the web page and joins it to the native parts. The page posts one JSON message per call,
 * {"requestId", "action", ...arguments by parameter name}; each call runs off the main thread and
 * is answered with {"type": "result", "requestId", "ok", "result" | "error"}. Events reach the page
 * the same way.
 */
class MainActivity : FragmentActivity(), WechatAuthDispatcher.Callback {
  /**
   * Readable from outside the activity but assigned only in onCreate; the state snapshot, the
   * bridge and both unlock paths all read this one instance.
   */
  lateinit var vaultKeyManager: VaultKeyManager
    private set
  /**
   * Built over the key manager, so onCreate must create it after that manager.
   */
  lateinit var vaultDatabase: VaultDatabase
    private set
  private lateinit var webView: WebView
  private lateinit var ocrClient: OcrWorkerClient
  private lateinit var updateCoordinator: AppUpdateCoordinator
  private lateinit var estateNotices: EstateNotificationGate
  /**
   * One named thread runs every vault call, so the page's vault calls execute one at a time, in
   * the order they were posted, and never on the main thread.
   */
  private val bridgeExecutor = Executors.newSingleThreadExecutor { task -> Thread(task, "vault-bridge") }
  /**
   * JSON text of the last vault state delivered to the page, written by both state senders; the
   * bridge compares against it so a vaultState event is sent only on a change.
   */
  private var lastSentState: String? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    vaultKeyManager = VaultKeyManager(this)
    vaultDatabase = VaultDatabase(this, vaultKeyManager)
    ocrClient = OcrWorkerClient(this, OcrEventForwarder(this))
    updateCoordinator = AppUpdateCoordinator(this)
    // The gate starts out knowing whether a previous run already asked for the notification
    // permission; notifyEstate stores that flag under the same key.
    estateNotices = EstateNotificationGate(preferences().getBoolean(NOTIFICATION_ASKED_KEY, false))
    WechatDiagnostics.initialize(applicationContext)
    WechatAuthDispatcher.register(this)

    // The whole page is read first so the policy can be derived from its exact contents before
    // anything is loaded.
    val html = assets.open("index.html").bufferedReader().use { it.readText() }
    val csp = WebContentPolicy.forHtml(html)
    webView = WebView(this)
    webView.settings.javaScriptEnabled = true
    webView.settings.allowFileAccess = false
    // Every page request enters through PageBridge.postMessage under this global name.
    webView.addJavascriptInterface(PageBridge(), "PrivacyVaultNative")
    webView.webViewClient = object : WebViewClient() {
      // Sending the state once loading finishes makes vaultState the page's first message, which
      // AppStartTest checks.
      override fun onPageFinished(view: WebView, url: String?) = sendVaultStateChanged()
    }
    // The policy tag is placed right after the first literal "<head>" in the text, and the base
    // URL gives the page an https origin rather than a file one.
    webView.loadDataWithBaseURL(
      PAGE_ORIGIN,
      html.replaceFirst("<head>", "<head><meta http-equiv=\"Content-Security-Policy\" content=\"$csp\">"),
      "text/html",
      "utf-8",
      null
    )
    setContentView(webView)
    // The window starts secure only if the vault is already unlocked.
    updateSecureWindow(vaultKeyManager.isUnlocked)
    updateCoordinator.check()
    // A launch intent may carry an invite link; onNewIntent covers links that arrive while the
    // activity is running.
    handleLink(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replacing the stored intent keeps getIntent in step with the link being handled.
    setIntent(intent)
    handleLink(intent)
  }

  override fun onResume() {
    super.onResume()
    WechatAuthDispatcher.onHostResumed()
    updateCoordinator.onResume()
  }

  override fun onPause() {
    WechatAuthDispatcher.onHostPaused()
    super.onPause()
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    if (hasFocus) updateCoordinator.onFocus()
  }

  override fun onDestroy() {
    updateCoordinator.dispose()
    ocrClient.close()
    // shutdown refuses new bridge tasks but lets already queued ones run; the database is closed
    // after that.
    bridgeExecutor.shutdown()
    vaultDatabase.close()
    super.onDestroy()
  }

  /**
   * FLAG_SECURE keeps screenshots and recent-apps previews from showing the window, so it is set
   * only while the vault is open and cleared once it is locked.
   */
  fun updateSecureWindow(open: Boolean) {
    if (open) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
  }

  fun vaultState(): JSONObject = JSONObject()
    .put("initialized", vaultKeyManager.isInitialized)
    .put("unlocked", vaultKeyManager.isUnlocked)
    .put("hasPin", vaultKeyManager.hasPin)
    .put("hasBiometric", vaultKeyManager.hasBiometric)
    .put("preferredUnlockMethod", vaultKeyManager.preferredUnlockMethod)
    .put("hasSystemProtection", vaultKeyManager.hasSystemProtection)
    .put("hasLocalProtection", vaultKeyManager.hasLocalProtection)
    .put("noLockNoticeAccepted", vaultKeyManager.noLockNoticeAccepted)

  /**
   * Recording the text here lets the bridge's change check after the next vault call treat this
   * state as already delivered.
   */
  fun sendVaultStateChanged() {
    val state = vaultState()
    lastSentState = state.toString()
    sendToPage(JSONObject().put("type", "vaultState").put("state", state))
  }

  fun sendVaultBiometricResult(requestId: String, ok: Boolean, error: String?, state: JSONObject?) {
    // A result that carries state counts as a state delivery too. Failures pass null and leave
    // lastSentState untouched.
    state?.let { lastSentState = it.toString() }
    sendToPage(
      JSONObject().put("type", "vaultBiometricResult").put("requestId", requestId).put("ok", ok)
        .put("error", error ?: JSONObject.NULL).put("state", state ?: JSONObject.NULL)
    )
  }

  fun sendOcrEvent(event: JSONObject) {
    sendToPage(JSONObject().put("type", "ocr").put("event", event))
  }

  override fun onWechatLoginReturned(requestId: String) {
    sendToPage(JSONObject().put("type", "wechatLoginReturned").put("requestId", requestId))
  }

  override fun onWechatLoginResult(result: JSONObject) {
    sendToPage(JSONObject().put("type", "wechatLoginResult").put("result", result))
  }

  private fun sendToPage(message: JSONObject) {
    // evaluateJavascript has to run on the main thread; the message's JSON text is inlined as an
    // object literal argument.
    runOnUiThread { webView.evaluateJavascript("window.privacyVaultReceive($message)", null) }
  }

  private fun preferences() = getSharedPreferences("privacy_vault", MODE_PRIVATE)

  private fun handleLink(intent: Intent?) {
    // Only a link that the policy turns into a token reaches the page; a null intent or null data
    // sends nothing.
    FamilyInviteLinkPolicy.tokenFrom(intent?.dataString)?.let {
      sendToPage(JSONObject().put("type", "familyInvite").put("token", it))
    }
  }

  /** The page's one entry point. */
  inner class PageBridge {
    @JavascriptInterface
    fun postMessage(message: String) {
      // Text that is not valid JSON is dropped without an answer, because no requestId can be read
      // from it.
      val request = try {
        JSONObject(message)
      } catch (error: Exception) {
        return
      }
      // Missing fields read as empty strings, so a message without an action takes the vault path
      // and is refused there as an unknown action.
      val requestId = request.optString("requestId")
      val action = request.optString("action")
      if (action in PAGE_ACTIONS) {
        // Page actions run on the main thread because they open prompts, drive the OCR client and
        // post notifications.
        runOnUiThread { answer(requestId) { pageAction(action, requestId, request) } }
      } else {
        bridgeExecutor.execute {
          answer(requestId) { vaultCall(action, request) }
          // This runs after the answer has been queued, so the page sees the call's result before
          // any state event that the call caused.
          runOnUiThread {
            updateSecureWindow(vaultKeyManager.isUnlocked)
            // Example: after "lock", "unlocked" turns false, the JSON no longer matches
            // lastSentState, and a vaultState event follows. A call that changes no flag sends
            // nothing.
            if (vaultState().toString() != lastSentState) sendVaultStateChanged()
          }
        }
      }
    }
  }

  /**
   * Turns any call into one result message: ok true with the converted value, or ok false with an
   * error text.
   */
  private fun answer(requestId: String, call: () -> Any?) {
    val message = JSONObject().put("type", "result").put("requestId", requestId)
    try {
      message.put("ok", true).put("result", toPage(call()))
    } catch (error: Throwable) {
      // Reflective calls wrap the vault method's exception, so the wrapper is unwrapped to send
      // the method's own message. With no message, the class name, such as "NullPointerException",
      // is sent instead.
      val cause = (error as? InvocationTargetException)?.targetException ?: error
      Log.w("PrivacyVaultWebView", "Bridge call failed", cause)
      message.put("ok", false).put("error", cause.message ?: cause.javaClass.simpleName)
    }
    sendToPage(message)
  }

  /** Runs one of the vault calls of VAULT_ACTIONS with the message's fields as its arguments. */
  private fun vaultCall(action: String, request: JSONObject): Any? {
    // VAULT_ACTIONS works as an allow-list. Any other name is refused with "未知操作：" plus the name,
    // even if a vault class declares such a method; AppStartTest expects this text for "nope".
    require(action in VAULT_ACTIONS) { "未知操作：$action" }
    // The database is searched before the key manager, so a name declared by both resolves to the
    // database. A name declared by neither makes firstNotNullOf throw. Among same-named overloads,
    // whichever the reflection list returns first is used.
    val (target, method) = listOf(vaultDatabase, vaultKeyManager).firstNotNullOf { target ->
      target.javaClass.declaredMethods.firstOrNull { it.name == action && !it.isSynthetic }?.let { target to it }
    }
    // Each parameter is filled from the JSON field of the same name and converted by its Java
    // type.
    val arguments = method.parameters.map { parameter ->
      // "action" names the call itself, so a parameter of that name travels as "fieldAction".
      val name = if (parameter.name == "action") "fieldAction" else parameter.name
      when (parameter.type) {
        // A PIN arrives as text and is handed over as a char array; a missing field throws, and
        // the call answers ok false.
        CharArray::class.java -> request.getString(name).toCharArray()
        // Bytes travel as Base64 without line breaks; an absent or empty field becomes null, not
        // an empty array.
        ByteArray::class.java -> request.optString(name).takeIf { it.isNotEmpty() }?.let { Base64.decode(it, Base64.NO_WRAP) }
        // A missing flag reads as false, while a missing int or long throws and fails the call.
        Boolean::class.javaPrimitiveType -> request.optBoolean(name, false)
        Int::class.javaPrimitiveType -> request.getInt(name)
        Long::class.javaPrimitiveType -> request.getLong(name)
        JSONObject::class.java -> request.optJSONObject(name)
        JSONArray::class.java -> request.optJSONArray(name)
        else -> if (request.isNull(name)) null else request.getString(name)
      }
    }
    return method.invoke(target, *arguments.toTypedArray())
  }

  /**
   * Both null and Unit become JSON null, so methods without a result answer with "result": null;
   * byte arrays go back as Base64.
   */
  private fun toPage(value: Any?): Any = when (value) {
    null, Unit -> JSONObject.NULL
    is ByteArray -> Base64.encodeToString(value, Base64.NO_WRAP)
    else -> value
  }

  /**
   * The unlock and WeChat cases return Unit as soon as their prompt or request has started. The
   * page therefore gets "result": null at once and the real outcome later as its own event.
   */
  private fun pageAction(action: String, requestId: String, request: JSONObject): Any? = when (action) {
    "unlockWithBiometric" -> unlockWithBiometric(requestId)
    "unlockWithDeviceLock" -> unlockWithDeviceLock(requestId, request.optString("method", "device"))
    "recognize" -> ocrClient.recognize(request.getString("id"), request.getString("image"))
    "ocrCancel" -> ocrClient.cancel(request.getString("id"))
    "wechatLogin" -> wechatLogin(requestId, request.getString("state"))
    "wechatCancel" -> WechatAuthDispatcher.cancel(requestId)
    "notifyEstate" -> notifyEstate(
      EstateNotificationGate.Notice(request.getString("title"), request.getString("body"), request.getString("token"))
    )
    "recordPrivacyConsent" -> check(
      preferences().edit().putString("explicit_privacy_version", request.getString("version")).commit()
    )
    else -> error("未知操作：$action")
  }

  private fun unlockWithBiometric(requestId: String) {
    val cipher = try {
      // When the cipher can't be made, such as before biometrics are enabled, the failure reaches
      // the page as a vaultBiometricResult and not as an error of the call.
      vaultKeyManager.createBiometricDecryptCipher()
    } catch (error: Exception) {
      sendVaultBiometricResult(requestId, ok = false, error = error.message ?: "无法使用生物识别", state = null)
      return
    }
    // A biometric-only prompt needs a negative button. The device-lock prompt below allows the
    // device credential and so sets none.
    val prompt = BiometricPrompt.PromptInfo.Builder()
      .setTitle("验证身份以解锁资料")
      .setNegativeButtonText("取消")
      .setAllowedAuthenticators(Authenticators.BIOMETRIC_STRONG)
      .build()
    // The cipher is usable only after this authentication succeeds; the callback receives it back
    // inside the result.
    BiometricPrompt(this, mainExecutor, BiometricUnlockCallback(this, requestId))
      .authenticate(prompt, BiometricPrompt.CryptoObject(cipher))
  }

  /** The device-lock path: a system key (or the local key of no-lock mode) behind a prompt that also allows the device credential. */
  private fun unlockWithDeviceLock(requestId: String, method: String) {
    val cipher = try {
      // May return null, in which case the prompt below runs without a crypto object.
      vaultKeyManager.prepareSystemUnlock(method)
    } catch (error: Exception) {
      sendVaultBiometricResult(requestId, ok = false, error = error.message ?: "无法使用手机解锁", state = null)
      return
    }
    val callback = object : BiometricPrompt.AuthenticationCallback() {
      override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        try {
          // Finishes the unlock with the authenticated cipher, or with null. It then reloads
          // catalogue titles and the secure flag before reporting the new state.
          vaultKeyManager.completeSystemUnlock(result.cryptoObject?.cipher)
          vaultDatabase.refreshCatalogueTitles()
          updateSecureWindow(vaultKeyManager.isUnlocked)
          sendVaultBiometricResult(requestId, ok = true, error = null, state = vaultState())
        } catch (error: Throwable) {
          // State goes out before the failure, so the page sees any partial change first.
          sendVaultStateChanged()
          sendVaultBiometricResult(requestId, ok = false, error = error.message ?: "无法解开本地密钥", state = null)
        }
      }

      override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        // Cancel and lockout both end here, and the unlock prepared by prepareSystemUnlock is
        // dropped.
        vaultKeyManager.cancelPendingUnlock()
        sendVaultBiometricResult(requestId, ok = false, error = errString.toString(), state = null)
      }
    }
    val prompt = BiometricPrompt.PromptInfo.Builder()
      .setTitle("验证身份以解锁资料")
      .setAllowedAuthenticators(Authenticators.BIOMETRIC_STRONG or Authenticators.DEVICE_CREDENTIAL)
      .build()
    val biometricPrompt = BiometricPrompt(this, mainExecutor, callback)
    if (cipher == null) biometricPrompt.authenticate(prompt)
    else biometricPrompt.authenticate(prompt, BiometricPrompt.CryptoObject(cipher))
  }

  private fun wechatLogin(requestId: String, state: String) {
    // The dispatcher records the requestId and state before the request leaves, so a reply can be
    // matched to it.
    WechatDiagnostics.begin()
    WechatAuthDispatcher.begin(requestId, state)
    val api = WXAPIFactory.createWXAPI(this, BuildConfig.WECHAT_APP_ID, true)
    val sent = try {
      // sent is false when registration or sending returns false or throws; the dispatcher then
      // fails the pending request with the message below.
      api.registerApp(BuildConfig.WECHAT_APP_ID) && api.sendReq(WechatLoginRequest.create(state))
    } catch (error: Exception) {
      false
    }
    if (!sent) WechatAuthDispatcher.fail("无法打开微信，请确认已安装微信后重试")
  }

  private fun notifyEstate(notice: EstateNotificationGate.Notice) {
    val granted = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    // The page always gets the notice, whatever happens to the system notification.
    sendToPage(JSONObject().put("type", "estateNotice").put("title", notice.title).put("body", notice.body).put("token", notice.token))
    when (val action = estateNotices.submit(notice, granted)) {
      is EstateNotificationGate.Action.Post -> postNotification(action.notice)
      EstateNotificationGate.Action.RequestPermission -> {
        // Stored before asking, so the gate built at the next start knows the permission was
        // already requested once.
        preferences().edit().putBoolean(NOTIFICATION_ASKED_KEY, true).apply()
        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATION_PERMISSION_REQUEST)
      }
      EstateNotificationGate.Action.InAppOnly -> Unit
    }
  }

  @Deprecated("Deprecated in Java")
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (requestCode != NOTIFICATION_PERMISSION_REQUEST) return
    // An empty result array, as for an interrupted request, counts as denied. complete returns the
    // held notices that are to be posted now.
    val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
    estateNotices.complete(granted).forEach(::postNotification)
  }

  private fun postNotification(notice: EstateNotificationGate.Notice) {
    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    // Creating a channel that already exists changes at most its name, so this call is repeated
    // for every notice.
    manager.createNotificationChannel(NotificationChannel(ESTATE_CHANNEL, "资料传承提醒", NotificationManager.IMPORTANCE_DEFAULT))
    // The id comes from the token, so a second notice with the same token replaces the first.
    manager.notify(
      notice.token.hashCode(),
      Notification.Builder(this, ESTATE_CHANNEL)
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle(notice.title)
        .setContentText(notice.body)
        .setAutoCancel(true)
        .build()
    )
  }

  private companion object {
    const val PAGE_ORIGIN = "https://appassets.androidplatform.net/"
    const val NOTIFICATION_ASKED_KEY = "estate_notification_permission_requested"
    const val NOTIFICATION_PERMISSION_REQUEST = 41
    const val ESTATE_CHANNEL = "estate"
    /**
     * These names run on the main thread through pageAction; every other action goes to vaultCall.
     */
    val PAGE_ACTIONS = setOf(
      "unlockWithBiometric", "unlockWithDeviceLock", "recognize", "ocrCancel", "wechatLogin", "wechatCancel",
      "notifyEstate", "recordPrivacyConsent"
    )
    /** The vault calls of the page, by their Kotlin names. */
    val VAULT_ACTIONS = setOf(
      "setActiveUser", "clearActiveUser", "activeOwner", "isActiveVaultUnlocked",
      "initializeWithPin", "unlockWithPin", "lock", "touchSession", "enablePin", "initializeWithBiometric", "disablePin",
      "enableBiometric", "disableBiometric", "setPreferredUnlockMethod",
      "continueWithoutDeviceLock", "resetNoLockNotice", "recoverAfterStateReadFailure",
      "saveRecord", "listRecords", "getRecord", "deleteRecord", "refreshCatalogueTitles",
      "addSearchAlias", "listSearchAliases", "putSearchIndex", "getSearchRecord", "recordFieldAccess",
      "hasDraft", "readDraft", "writeDraft", "clearDraft",
      "readTransfer", "writeTransfer", "clearTransfer", "hasRestoreObject",
      "exportSharingIdentity", "importSharingIdentity", "verifySharingIdentity", "hasReceivingIdentity",
      "exportRecordForRecipient", "decryptReceivedRecord", "forgetReceivedRecord",
      "indexReceivedEstateRecord", "prepareEstateDirectoryBatch", "readEstateSearchIndex", "encryptEstateProof",
      "exportEstateBackupReferences",
      "exportCloudBackup", "exportCompactCloudBackup", "importCloudBackup", "installReceivingIdentity",
      "importAccountIdentity",
      "exportPinRecoveryEnvelope", "importPinRecoveryEnvelope", "exportAccountRecoveryEnvelope",
      "exportAvailableRecoveryEnvelope", "exportRegisteredSharingIdentity", "recoverLegacyReceivingIdentity",
      "exportReceivingIdentities"
    )
  }
}
