/*
 * Builds a WeChat login request with the userinfo scope, the caller's state, and nonAutomatic
 * enabled.
 */
package com.soltetix.privacyvault

import com.tencent.mm.opensdk.modelmsg.SendAuth

object WechatLoginRequest {
    fun create(state: String): SendAuth.Req = SendAuth.Req().apply {
        scope = "snsapi_userinfo"
        this.state = state
        nonAutomatic = true
    }
}
