/*
 * Registers native handlers on a bridge view: hideLoading hides the placeholder and dismisses the
 * loading dialog, skipping whichever is null, and never answers the callback.
 */
package com.jiuzhou.h5game.channel

import android.view.View
import android.widget.ImageView
import com.jiuzhou.h5game.jsbridge.BridgeWebView
import com.sh.loadingdialog.LoadingDialog

class Channel {

    fun webViewRegisterJavaScriptMethod(
        webView: BridgeWebView,
        loadingDialog: LoadingDialog?,
        ivPlaceholder: ImageView?
    ) {
        //游戏加载完成
        webView.registerHandler("hideLoading") { data, function ->
            ivPlaceholder?.visibility = View.GONE
            loadingDialog?.dismiss()
        }
    }
}
