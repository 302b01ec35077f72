/*
 * Takes the WeChat SDK callback intent, hands it to the shared authorization dispatcher, then
 * finishes at once without any UI. A fresh launch and a reused instance both take this path.
 */
package com.soltetix.privacyvault.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.soltetix.privacyvault.BuildConfig
import com.soltetix.privacyvault.MainActivity
import com.soltetix.privacyvault.WechatAuthDispatcher
import com.soltetix.privacyvault.WechatDiagnostics

class WXEntryActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleWechatIntent(intent)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent() in step with the newest callback.
        setIntent(intent)
        handleWechatIntent(intent)
        finish()
    }

    private fun handleWechatIntent(intent: Intent) {
        // Callbacks are ignored completely until the stored privacy consent version equals the
        // expected value.
        val privacyRecorded = getSharedPreferences("privacy_vault", MODE_PRIVATE)
            .getString("explicit_privacy_version", null) == "2026-11-18"
        if (!privacyRecorded) {
            return
        }
        // With no pending login, the user goes back to the existing main screen, with the
        // activities above it cleared, and is asked to start login again; a late answer to a
        // cancelled login is dropped silently instead.
        if (!WechatAuthDispatcher.hasPendingAuthorization()) {
            if (WechatAuthDispatcher.isIgnoringLateAnswers()) return
            startActivity(Intent(this, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            ))
            Toast.makeText(
                this,
                "微信登录会话已结束，请重新点击微信登录",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        WechatDiagnostics.initialize(applicationContext)
        val api = WXAPIFactory.createWXAPI(this, BuildConfig.WECHAT_APP_ID, true)
        try {
            // The callback given here repeats the return-to-main handling, and the dispatcher
            // decides when to call it.
            WechatAuthDispatcher.handleIntent(intent, api) {
                startActivity(Intent(this, MainActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                ))
                Toast.makeText(
                    this,
                    "微信登录会话已结束，请重新点击微信登录",
                    Toast.LENGTH_LONG
                ).show()
            }
        } catch (_: Exception) {
            // A malformed intent is only recorded as a diagnostic event, and the activity still
            // finishes.
            WechatDiagnostics.record("callback_intent_invalid")
        } finally {
            // Releases the API object made for this single callback, whether handling succeeded or
            // failed.
            api.detach()
        }
    }
}
