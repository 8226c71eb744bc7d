/*
 * Robolectric tests that drive the wrapper end to end: each builds an activity and bridge view,
 * plays the page by invoking the injected bridge object reflectively, and checks shadows of the
 * system WebView, dialogs, content resolver and started activities. idle loads about:blank before
 * running the looper, so any later value of last is a load made in that window.
 */
package com.jiuzhou.h5game

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.cybefen.rxhj.webview.ShWebView
import com.jiuzhou.h5game.jsbridge.BridgeWebView
import com.jiuzhou.toutiaotszy.R
import java.math.BigInteger
import java.security.MessageDigest
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppTest {

    private val url = "http://127.0.0.1:8080/index.html"
    private lateinit var activity: Activity
    private lateinit var iv: ImageView
    private lateinit var sys: WebView
    /**
     * Read fresh each time, so it follows whichever sys the latest open assigned.
     */
    private val last get() = shadowOf(sys).lastLoadedUrl

    /**
     * Every call replaces activity, iv and sys; the orientation is set before the builder runs so
     * the splash choice can see it.
     */
    private fun open(landscape: Boolean = false, configure: ShWebView.Builder.() -> Unit = {}): ShWebView {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        if (landscape) activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        iv = ImageView(activity)
        val webView = BridgeWebView(activity)
        sys = webView.view as WebView
        return ShWebView.Builder().webView(webView).url(url).addIvPlaceholder(iv).apply(configure).build()
    }

    private fun idle(ms: Long = 0) {
        sys.loadUrl("about:blank")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    private fun call(name: String, data: String = "{}"): String? {
        val bridge = shadowOf(sys).getJavascriptInterface("WebViewJavascriptBridge")
        // callHandler lives on an anonymous class, so it is reached by reflection with
        // isAccessible set.
        bridge.javaClass.getMethod("callHandler", String::class.java, String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(bridge, name, data, "cb")
        idle()
        // An answer arrives as javascript:cb(<literal>); stripping both ends and parsing inside a
        // JSONArray undoes the quoting, e.g. javascript:cb("a\"b") gives a"b, and if nothing
        // answered the about:blank marker remains.
        val answer = last.removePrefix("javascript:cb(")
        return if (answer == "about:blank") null else JSONArray("[" + answer.dropLast(1) + "]").getString(0)
    }

    @Test
    fun startLoadsGameUnderPortraitSplashHiddenWhenReady() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // MainActivity's FrameLayout holds the web view first and the placeholder second, and
        // these indexes rely on that.
        val root = main.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        sys = (root.getChildAt(0) as BridgeWebView).view as WebView
        iv = root.getChildAt(1) as ImageView
        assertEquals(url, last)
        assertTrue(sys.settings.javaScriptEnabled)
        assertEquals(R.mipmap.jiuzhou_splash_portrait, shadowOf(iv.drawable).createdFromResId)
        assertEquals(View.VISIBLE, iv.visibility)
        // An unregistered name posts no callback.
        assertNull(call("nobody"))
        call("hideLoading")
        assertEquals(View.GONE, iv.visibility)
    }

    @Test
    fun builderSetsUpViewWithHeadersInterfaceAndLandscapeSplash() {
        val js = Any()
        open(true) { addHeader("token", "t").addJavaScriptInterface(js, "native") }
        assertEquals(mapOf("token" to "t"), shadowOf(sys).lastAdditionalHttpHeaders)
        assertSame(js, shadowOf(sys).getJavascriptInterface("native"))
        sys.settings.run { assertTrue(domStorageEnabled && allowFileAccess && javaScriptCanOpenWindowsAutomatically) }
        assertEquals(R.mipmap.jiuzhou_splash_land, shadowOf(iv.drawable).createdFromResId)
    }

    @Test
    fun loadingDialogFollowsProgressUnlessFinishing() {
        open()
        // Progress shows the loading dialog and 100 dismisses it; once the activity is finishing,
        // progress must not bring it back.
        val chrome = shadowOf(sys).webChromeClient
        chrome.onProgressChanged(sys, 50)
        val dialog = ShadowDialog.getLatestDialog()
        val text = dialog.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
        assertEquals("游戏加载中", text.text.toString())
        chrome.onProgressChanged(sys, 100)
        assertFalse(dialog.isShowing)
        activity.finish()
        chrome.onProgressChanged(sys, 50)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun reloadsEveryFiveSecondsUntilInitialized() {
        open()
        // Before InitializeInfo the URL reloads every five seconds; because idle loads about:blank
        // first, seeing url again proves a fresh reload.
        idle(10000)
        assertEquals(url, last)
        idle(5000)
        assertEquals(url, last)
        call("InitializeInfo")
        idle(5000)
        // Once initialized no reload follows, so the marker stays last.
        assertEquals("about:blank", last)
    }

    @Test
    fun initializeInfoAnswersEscapedDeviceAndSavedAccounts() {
        ShadowBuild.setModel("小米")
        open()
        // accountList is itself a JSON string, an empty array when nothing is saved.
        val answer = JSONObject(call("InitializeInfo")!!)
        assertEquals("[]", answer.getString("accountList"))
        assertTrue(answer.getString("Header").contains("\\u5c0f\\u7c73"))
        assertEquals("toutiao", JSONObject(answer.getString("Header")).getString("channel"))
        assertTrue(App.sp.x5Initialized)
        call("setAccount", """{"username":"u","password":"p"}""")
        call("setAccount", """{"username":"v","password":"r"}""")
        call("setAccount", """{"username":"u","password":"q"}""")
        // Saving u again removes its old entry and appends the new one, so v ends first.
        assertEquals(
            """[{"username":"v","password":"r"},{"username":"u","password":"q"}]""",
            JSONObject(call("InitializeInfo")!!).getString("accountList")
        )
    }

    @Test
    fun snapShotShowsGuestAccountThenSavesToGallery() {
        open()
        call("takeSnapShot", """{"username":"u","password":"p"}""")
        // The credentials show in an alert at once, while the gallery insert is deferred about
        // half a second.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("账号为：u，密码为p"))
        assertTrue(shadowOf(activity.contentResolver).insertStatements.isEmpty())
        idle(500)
        assertEquals(1, shadowOf(activity.contentResolver).insertStatements.size)
    }

    @Test
    fun copyTextAnswersClipboardOrEmpty() {
        open()
        assertEquals("""{"desc":""}""", call("getCopyText"))
        activity.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", "abc"))
        assertEquals("""{"desc":"abc"}""", call("getCopyText"))
    }

    @Test
    fun keepsLoginResultAndOrderId() {
        val shWebView = open()
        call("loginSuccessful", """{"uid":"1"}""")
        call("takeTransaction", "A1")
        // loginResult and orderId are private ShWebView fields read by reflection, so renaming
        // them breaks this test.
        val field = { name: String -> ShWebView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(shWebView) }
        assertNotNull(field("loginResult"))
        assertEquals("A1", field("orderId"))
    }

    @Test
    fun paySignCoversNonEmptyScalarsAndTencentHasOnlyMakeSafeAgain() {
        // The empty value and the nested extend_data must stay out of the signature, so the
        // expected MD5 covers amount and name plus the key.
        val data = """{"amount":6,"name":"x","empty":"","extend_data":{"a":1}}"""
        val md5 = MessageDigest.getInstance("MD5").digest("amount=6&name=x&key=change-me".toByteArray())
        open()
        for (name in listOf("makeSafe", "makeSafeAgain")) {
            val answer = JSONObject(call(name, data)!!)
            assertEquals("6", answer.get("amount"))
            // BigInteger hex drops leading zeros; padStart restores the 32 digits that
            // encryptPaySign always writes.
            assertEquals(BigInteger(1, md5).toString(16).padStart(32, '0'), answer.getString("sign"))
        }
        // The channel is switched in the package info, then a fresh view is built under it.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
            .applicationInfo!!.metaData.putString("CHANNEL", "tencent")
        open()
        // Under that channel makeSafe gives no answer, while makeSafeAgain still signs.
        assertNull(call("makeSafe", data))
        assertNotNull(call("makeSafeAgain", data))
    }

    @Test
    fun linksMatchingPatternOpenOutsideOthersStayWithHeaders() {
        // Links matching the pattern go to an outside activity; others reload in the view with the
        // header map.
        open { addReg("^weixin://").addHeader(hashMapOf("token" to "t")) }
        val client = shadowOf(sys).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(sys, "weixin://pay"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        assertTrue(client.shouldOverrideUrlLoading(sys, "http://game/2"))
        assertEquals("http://game/2", last)
        assertEquals(mapOf("token" to "t"), shadowOf(sys).lastAdditionalHttpHeaders)
        open()
        // With neither pattern nor headers the client falls back to the default, which must report
        // false so the view loads the URL itself.
        assertFalse(shadowOf(sys).webViewClient.shouldOverrideUrlLoading(sys, "http://game/3"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
