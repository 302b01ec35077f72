/*
 * Correlates WeChat login responses with the single login the app started, and reports the outcome
 * to a weakly held callback. begin records the requestId and state, and the host pause and resume
 * pair tells the callback when the user comes back. handleIntent passes each SDK response through
 * the state checks before it delivers a result and clears the pending request. fail, failFor and
 * cancel end a request early, and cancel also opens a window in which stray answers are dropped.
 * All state sits in plain fields with no locking.
 */
package com.soltetix.privacyvault

import android.content.Intent
import android.util.Log
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import org.json.JSONObject
import java.lang.ref.WeakReference

object WechatAuthDispatcher {
    interface Callback {
        fun onWechatLoginReturned(requestId: String)
        fun onWechatLoginResult(result: JSONObject)
    }

    /**
     * first is the requestId and second is the expected state. null means no login is in progress.
     */
    private var pendingRequest: Pair<String, String>? = null
    /**
     * If the callback has been collected, responses are treated as having no session.
     */
    private var callbackRef: WeakReference<Callback>? = null
    /**
     * Set by onHostPaused only while a request is pending, so onHostResumed reports a return only
     * after the app was left during a login.
     */
    private var leftHost = false
    /**
     * A System.nanoTime deadline, where 0 means no window. It is compared by subtraction so that
     * the check still holds if nanoTime wraps around.
     */
    private var ignoreUncorrelatedUntil = 0L

    fun hasPendingAuthorization(): Boolean = pendingRequest != null && callbackRef?.get() != null

    /** True while no request is pending and the ignore window opened by [cancel] lasts. */
    fun isIgnoringLateAnswers(): Boolean = pendingRequest == null &&
        ignoreUncorrelatedUntil != 0L && System.nanoTime() - ignoreUncorrelatedUntil < 0

    /**
     * begin leaves the ignore window set, so after a cancel, replies with a blank state are still
     * dropped for a new request until the window ends.
     */
    fun begin(requestId: String, state: String) {
        leftHost = false
        pendingRequest = requestId to state
    }

    fun onHostPaused() {
        leftHost = pendingRequest != null
    }

    fun onHostResumed() {
        val pending = pendingRequest ?: return
        if (!leftHost) return
        leftHost = false
        // Fires on the first resume after a pause only, because leftHost is reset here. The
        // request stays pending.
        callbackRef?.get()?.onWechatLoginReturned(pending.first)
    }

    fun fail(message: String) {
        // The diagnostics finish is recorded even when nothing is pending.
        WechatDiagnostics.finish(-999)
        val pending = pendingRequest ?: return
        pendingRequest = null
        callbackRef?.get()?.onWechatLoginResult(
            JSONObject()
                .put("requestId", pending.first)
                .put("state", pending.second)
                .put("success", false)
                .put("error", message)
        )
    }

    fun failFor(requestId: String, message: String) {
        if (pendingRequest?.first == requestId) fail(message)
    }

    fun cancel(requestId: String) {
        if (pendingRequest?.first != requestId) return
        // For 90 s (90_000_000_000 ns), responses with a blank state, and any response while no
        // request is pending, are dropped silently, so a late answer to the cancelled request
        // cannot settle a newer one or report the session as missing.
        ignoreUncorrelatedUntil = System.nanoTime() + 90_000_000_000L
        pendingRequest = null
        leftHost = false
        WechatDiagnostics.finish(-998)
    }

    fun register(callback: Callback) {
        // A different callback instance clears all request state. Registering the same instance
        // again keeps a login in progress.
        if (callbackRef?.get() !== callback) {
            pendingRequest = null
            leftHost = false
            ignoreUncorrelatedUntil = 0L
        }
        callbackRef = WeakReference(callback)
    }

    fun handleIntent(intent: Intent?, api: IWXAPI, onSessionMissing: () -> Unit) {
        WechatDiagnostics.record("callback_activity")
        val handled = api.handleIntent(intent, object : IWXAPIEventHandler {
            override fun onReq(req: BaseReq) = Unit

            override fun onResp(resp: BaseResp) {
                // Only SendAuth (login) responses are handled
                if (resp.type != ConstantsAPI.COMMAND_SENDAUTH) return
                val auth = resp as? SendAuth.Resp
                val request = pendingRequest
                val callback = callbackRef?.get()
                // With no pending request or no live callback, the answer is dropped during the
                // ignore window; otherwise the host is told the session is missing.
                if (request == null || callback == null) {
                    if (isIgnoringLateAnswers()) return
                    pendingRequest = null
                    WechatDiagnostics.record("callback_session_missing")
                    onSessionMissing()
                    return
                }
                val state = auth?.state
                if (ignoreUncorrelatedUntil != 0L &&
                    System.nanoTime() - ignoreUncorrelatedUntil < 0 &&
                    state.isNullOrBlank()
                ) return
                // A non-blank state that does not match is ignored and the request stays pending,
                // so the genuine reply can still settle it.
                if (!state.isNullOrBlank() && state != request.second) {
                    WechatDiagnostics.record("callback_state_ignored")
                    return
                }
                // A blank state fails only on success. An error reply without a state, such as a
                // user cancel, is accepted and reported with the stored state and success false.
                if (resp.errCode == 0 && state != request.second) {
                    fail("\u5fae\u4fe1\u6388\u6743\u6821\u9a8c\u672a\u901a\u8fc7\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55")
                    return
                }
                Log.i("PrivacyVaultWechat", "callback received; result=${resp.errCode}")
                WechatDiagnostics.finish(resp.errCode)
                pendingRequest = null
                // code is JSONObject.NULL when the response is not a SendAuth.Resp, and success is
                // true only for ERR_OK.
                callbackRef?.get()?.onWechatLoginResult(JSONObject()
                    .put("requestId", request.first)
                    .put("success", resp.errCode == BaseResp.ErrCode.ERR_OK)
                    .put("code", auth?.code ?: JSONObject.NULL)
                    .put("state", request.second)
                    .put("errorCode", resp.errCode)
                    .put("error", when (resp.errCode) {
                        BaseResp.ErrCode.ERR_OK -> JSONObject.NULL
                        BaseResp.ErrCode.ERR_USER_CANCEL -> "\u5df2\u53d6\u6d88\u5fae\u4fe1\u6388\u6743"
                        BaseResp.ErrCode.ERR_AUTH_DENIED -> "\u5fae\u4fe1\u6388\u6743\u672a\u540c\u610f\uff0c\u53ef\u4ee5\u91cd\u8bd5\u6216\u4f7f\u7528\u624b\u673a\u53f7\u767b\u5f55"
                        else -> "\u5fae\u4fe1\u6388\u6743\u672a\u5b8c\u6210\uff08${resp.errCode}\uff09\uff0c\u8bf7\u91cd\u8bd5"
                    }))
            }
        })
        // handled is false when the SDK did not accept the intent, in which case no handler method
        // was run for this intent.
        if (!handled) WechatDiagnostics.record("callback_intent_rejected")
    }
}
