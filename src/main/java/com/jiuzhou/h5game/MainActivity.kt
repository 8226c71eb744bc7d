/*
 * Builds the screen in code: a FrameLayout holds the bridge web view with a placeholder image
 * above it, and both are passed with the game URL resource to ShWebView.Builder.
 */
package com.jiuzhou.h5game

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import com.cybefen.rxhj.webview.ShWebView
import com.jiuzhou.h5game.jsbridge.BridgeWebView
import com.jiuzhou.toutiaotszy.R

class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = BridgeWebView(this)
        val ivPlaceholder = ImageView(this)
        setContentView(FrameLayout(this).apply {
            addView(webView)
            // Added second, so it draws over the page.
            addView(ivPlaceholder)
        })
        ShWebView.Builder().webView(webView).url(getString(R.string.game_url))
            .addIvPlaceholder(ivPlaceholder).build()
    }
}
