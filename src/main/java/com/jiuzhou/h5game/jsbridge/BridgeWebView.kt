/*
 * Lets page JavaScript reach native code: the injected object forwards callHandler to the main
 * thread, finds the handler that registerHandler stored under that name, and answers by running
 * the named callback on the page.
 */
package com.jiuzhou.h5game.jsbridge

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import com.tencent.smtt.sdk.WebView
import org.json.JSONObject

fun interface BridgeHandler {
    fun handler(data: String, function: CallBackFunction)
}

fun interface CallBackFunction {
    fun onCallBack(data: String)
}

class BridgeWebView(context: Context) : WebView(context) {

    private val handlers = HashMap<String, BridgeHandler>()

    init {
        addJavascriptInterface(object {
            @JavascriptInterface
            fun callHandler(handlerName: String, data: String, callback: String) {
                // Interface calls do not arrive on the main thread; an unknown name does nothing,
                // and no callback runs.
                Handler(Looper.getMainLooper()).post {
                    handlers[handlerName]?.handler(data) {
                        loadUrl("javascript:" + callback + "(" + JSONObject.quote(it) + ")")
                    }
                }
            }
        }, "WebViewJavascriptBridge")
    }

    fun registerHandler(name: String, handler: BridgeHandler) {
        handlers[name] = handler
    }
}
