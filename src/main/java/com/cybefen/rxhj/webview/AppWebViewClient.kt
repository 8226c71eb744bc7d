/*
 * Decides where in-page navigation goes: a URL matching the optional pattern leaves the app
 * through an ACTION_VIEW intent; otherwise, when headers exist, the URL is reloaded in the bridge
 * view carrying them.
 */
package com.cybefen.rxhj.webview

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.jiuzhou.h5game.jsbridge.BridgeWebView
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

class AppWebViewClient(
    private var ctx: Context,
    private var headers: HashMap<String, String>?,
    private var reg: String?,
    private var webView: BridgeWebView
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // The Regex is rebuilt on every call and may match anywhere in the URL.
        if (reg != null && Regex(reg!!).containsMatchIn(url)) {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            return true
        }
        if (headers != null) {
            webView.loadUrl(url, headers!!)
            return true
        }
        return super.shouldOverrideUrlLoading(view, url)
    }
}
