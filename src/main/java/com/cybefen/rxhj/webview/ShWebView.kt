/*
 * Hosts an HTML5 game in a bridge-enabled WebView: it configures the view, registers the
 * JavaScript handlers the page calls, loads the URL and retries the load until the page reports
 * that it is ready. The page's "InitializeInfo" call sets isInitialized, which is the only signal
 * that stops the reload loop. Other handlers hand back device and account data and clipboard text,
 * show and screenshot guest credentials, and return payment parameters with a sign added.
 * Instances come from the nested Builder, and all the setup runs in the constructor.
 */
package com.cybefen.rxhj.webview

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.CountDownTimer
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.jiuzhou.h5game.App
import com.jiuzhou.h5game.bean.ClipDataBean
import com.jiuzhou.h5game.bean.LoginResult
import com.jiuzhou.h5game.bean.RegisterResult
import com.jiuzhou.h5game.channel.ConfigUtils
import com.jiuzhou.h5game.jsbridge.BridgeWebView
import com.jiuzhou.h5game.util.DeviceUtils
import com.jiuzhou.h5game.util.ScreenShotUtil
import com.jiuzhou.h5game.util.getAccountList
import com.jiuzhou.h5game.util.saveAccount
import com.jiuzhou.toutiaotszy.R
import com.sh.loadingdialog.LoadingDialog
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import java.util.TreeMap
import org.json.JSONObject

/**
 * Does all its work in init, so creating an instance starts loading right away.
 */
class ShWebView(
    private var webView: BridgeWebView,
    private var url: String,
    private var headers: HashMap<String, String>?,
    private var jsInterface: Any?,
    private var jsName: String?,
    private var reg: String? = null,
    private var ivPlaceholder: ImageView? = null,
    private var loadingDialog: LoadingDialog? = null
) {

    private val APP_CACHE_DIRNAME = "cache_web_app"

    //订单号
    private lateinit var orderId: String

    //登录结果
    private lateinit var loginResult: LoginResult

    private lateinit var registerResult: RegisterResult

    /**
     * Set only by the InitializeInfo handler and never reset; it is read by the 10-second check
     * and by LoopTimer.
     */
    private var isInitialized = false
    init {
        val ctx = webView.context
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        if (jsInterface != null && jsName != null) {
            webView.addJavascriptInterface(jsInterface!!, jsName!!)
        }
        webSettings.domStorageEnabled = true
        // The app cache is capped at 8 MB (8,388,608 bytes) and kept in the application's cache
        // directory.
        webSettings.setAppCacheMaxSize((1024 * 1024 * 8).toLong())
        val appCachePath = ctx.applicationContext.cacheDir.absolutePath
        webSettings.setAppCachePath(appCachePath)
        webSettings.allowFileAccess = true
        webSettings.setAppCacheEnabled(true)
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        // Replies with {"Header": device info, "accountList": …}; accountList is a JSON string,
        // not a nested array, so an empty store sends the string "[]".
        webView.registerHandler("InitializeInfo") { data, function ->
            isInitialized = true
            //设备信息
            val deviceInfo = DeviceUtils.toUnicode(App.sp.deviceInfo, "UTF-8")

            val jsonObject = JsonObject()
            jsonObject.addProperty("Header", deviceInfo)
            val accountList = getAccountList(ctx)
            jsonObject.addProperty(
                "accountList",
                if (accountList == null) "[]" else Gson().toJson(accountList)
            )
            function.onCallBack(jsonObject.toString())
            // This runs only after the page has been answered, so the flag marks a completed
            // handshake.
            App.sp.x5Initialized = true
        }
        //游戏平台截图
        webView.registerHandler("takeSnapShot") { data, function ->
            registerResult =
                Gson().fromJson(data, RegisterResult::class.java)

            var message = ""
            message += "亲爱的玩家，您的游客账号为：${registerResult.username}，密码为${registerResult.password}"
            message += "\n\n请妥善保存账号，账号密码截图已为您保存至相册。"
            message += "\n\n游客模式下无法保障数据安全，删除游戏、更换设备都可能导致游戏数据被清除，强烈建议您在个人中心绑定手机。"
            val dialog =
                AlertDialog.Builder(ctx)
                    .setTitle("温馨提示")
                    .setMessage(message)
                    .setNegativeButton("确定") { dialog, which ->
                        dialog.dismiss()
                    }
                    .show()
            // The 500 ms delay lets the dialog draw before captureScreen takes its pixels.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    try {
                        val bitmap =
                            ScreenShotUtil.captureScreen(dialog)
                        ScreenShotUtil.saveImageToGallery(
                            ctx as Activity,
                            bitmap
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // If capture or saving fails, the save notice in the message is swapped
                        // for a warning to write the credentials down by hand, and the dialog is
                        // shown again while the activity is alive.
                        dialog.setMessage(message.replace("账号密码截图已为您保存至相册", "账号密码截图保存失败，请手动记下账号密码"))
                        if (!(ctx as Activity).isDestroyed) dialog.show()
                    }
                }
            }, 500)
        }
        webView.registerHandler("setAccount") { data, function ->
            val registerResult = Gson().fromJson<RegisterResult>(
                data,
                RegisterResult::class.java
            )
            // Gson returns null for empty input, and then nothing is saved.
            if (registerResult != null) {
                saveAccount(ctx, registerResult)
            }
        }

        //剪切板内容获得
        webView.registerHandler("getCopyText") { data, function ->
            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clipData = cm.primaryClip
            val item = clipData?.getItemAt(0)
            // With an empty clipboard or a non-text item, the reply carries an empty string.
            val desc = item?.text?.toString() ?: ""
            function.onCallBack(Gson().toJson(ClipDataBean(desc)))
        }

        //注册游戏回调(通知)
        webView.registerHandler("loginSuccessful") { data, function ->
            loginResult = Gson().fromJson(data, LoginResult::class.java)
        }

        //支付能力
        if (!ConfigUtils.isTencent(ctx)) {
            // This handler is registered only when ConfigUtils.isTencent reports false for this
            // context.
            webView.registerHandler("makeSafe") { data, function ->
                //支付签名
                val treeMap = TreeMap<String?, String>()
                val json = JSONObject(data)
                val iterator = json.keys()
                while (iterator.hasNext()) {
                    val key = iterator.next()
                    val value = json[key]
                    // Only scalar values are signed; nested objects, arrays, JSON null and the
                    // extend_data key are left out.
                    if (key != "extend_data" && (value is Float || value is Double || value is Short ||
                                value is Int || value is Long || value is String
                                || value is CharSequence || value is Boolean)
                    ) {
                        // Empty values are skipped, and kept values are rewritten in the JSON as
                        // strings, so {"amount":6,"name":"","extend_data":"x"} signs {amount="6"},
                        // replies with amount "6", and leaves name and extend_data unchanged.
                        if (!TextUtils.isEmpty(value.toString())) {
                            treeMap[key] = value.toString()
                            json.putOpt(key, value.toString())
                        }
                    }
                }
                // The TreeMap hands the entries to encryptPaySign in ascending key order.
                val sign = DeviceUtils.encryptPaySign(webView.context, treeMap)
                json.put("sign", sign)
                function.onCallBack(json.toString())
            }
        }
        webView.registerHandler("takeTransaction") { data, function ->
            orderId = data
        }
        // Always registered, and it uses the same filtering and signing as makeSafe, with ctx as
        // the context.
        webView.registerHandler("makeSafeAgain") { data, function ->
            //支付签名
            val treeMap = TreeMap<String?, String>()
            val json = JSONObject(data)
            val iterator = json.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                val value = json[key]
                if (key != "extend_data" && (value is Float || value is Double || value is Short ||
                            value is Int || value is Long || value is String
                            || value is CharSequence || value is Boolean)
                ) {
                    if (!TextUtils.isEmpty(value.toString())) {
                        treeMap[key] = value.toString()
                        json.putOpt(key, value.toString())
                    }
                }
            }
            val sign = DeviceUtils.encryptPaySign(ctx, treeMap)
            json.put("sign", sign)
            function.onCallBack(json.toString())
        }

        // 渠道自制版的js_sdk回调
        App.channel.webViewRegisterJavaScriptMethod(webView, loadingDialog, ivPlaceholder)
        webView.webViewClient = AppWebViewClient(ctx, headers, reg, webView)
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // The Builder never sets a dialog, so one is normally created on the first
                // progress event.
                if (loadingDialog == null) {
                    loadingDialog = LoadingDialog(ctx, "")
                }
                // Progress is shown only for an Activity context that is not finishing: the dialog
                // shows below 100 and is dismissed at 100.
                if (ctx is Activity) {
                    if (ctx.isFinishing) {
                        return
                    }
                    if (newProgress < 100) {
                        loadingDialog!!.show("游戏加载中")
                    } else if (newProgress == 100) {
                        loadingDialog!!.dismiss()
                    }
                }
            }
        }
        loadUrl()
        if (ivPlaceholder != null) {
            ivPlaceholder!!.visibility = View.VISIBLE
            // Only the exact SCREEN_ORIENTATION_LANDSCAPE value picks the landscape image; any
            // other orientation, sensor landscape included, gets the portrait one.
            if (ctx is Activity && ctx.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                ivPlaceholder!!.setImageResource(R.mipmap.jiuzhou_splash_land)
            } else {
                ivPlaceholder!!.setImageResource(R.mipmap.jiuzhou_splash_portrait)
            }
        }
        // If the page has not called InitializeInfo within 10 seconds, LoopTimer starts reloading.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                if (!isInitialized) {
                    LoopTimer().start()
                }
            }
        }, 10000)
    }

    private fun loadUrl() {
        // Headers set through the Builder are sent with every load, including the reloads from
        // LoopTimer.
        if (headers != null) {
            webView.loadUrl(url, headers!!)
        } else {
            webView.loadUrl(url)
        }
    }

    /**
     * 循环刷新
     */
    private inner class LoopTimer :
        CountDownTimer(50000, 5000) {
        /**
         * CountDownTimer(50000, 5000) ticks as soon as it starts and then about every 5 seconds,
         * so there are roughly ten reloads over 50 seconds; it cancels once the page initializes
         * or the activity is destroyed.
         */
        override fun onTick(millisUntilFinished: Long) {
            val activity = webView.context
            if (!isInitialized && !(activity is Activity && activity.isDestroyed)) {
                loadUrl()
            } else {
                cancel()
            }
        }

        /**
         * Nothing happens after the last tick, so if the page never initializes it stays as last
         * loaded.
         */
        override fun onFinish() {}
    }


    /**
     * webView and url are lateinit, so build() throws if either setter was not called first.
     */
    class Builder {

        private lateinit var webView: BridgeWebView

        private lateinit var url: String

        private var headers: HashMap<String, String>? = null

        private var jsInterface: Any? = null

        private var jsName: String? = null

        private var reg: String? = null

        private var ivPlaceholder: ImageView? = null

        private var loadingDialog: LoadingDialog? = null

        fun webView(webView: BridgeWebView): Builder {
            this.webView = webView
            return this
        }

        fun url(url: String): Builder {
            this.url = url
            return this
        }

        /**
         * Keeps the caller's map itself, not a copy, so later addHeader(key, value) calls write
         * into that map.
         */
        fun addHeader(headers: HashMap<String, String>): Builder {
            this.headers = headers
            return this
        }

        /**
         * Creates the map on first use; the cast lets a null value be stored under the key.
         */
        fun addHeader(key: String, value: String?): Builder {
            if (headers == null) {
                headers = HashMap()
            }
            (headers!! as MutableMap<String, String?>)[key] = value
            return this
        }

        fun addJavaScriptInterface(jsInterface: Any, jsName: String): Builder {
            this.jsInterface = jsInterface
            this.jsName = jsName
            return this
        }

        fun addReg(reg: String?): Builder {
            this.reg = reg
            return this
        }

        fun addIvPlaceholder(ivPlaceholder: ImageView): Builder {
            this.ivPlaceholder = ivPlaceholder
            return this
        }

        /**
         * loadingDialog has no setter, so it is always passed as null.
         */
        fun build(): ShWebView {
            return ShWebView(
                webView, url, headers, jsInterface, jsName,
                reg, ivPlaceholder, loadingDialog
            )
        }


    }


}
