/*
 * Keeps small state in one private preferences file: the x5Initialized flag and the accounts as a
 * Gson-encoded array; deviceInfo assembles device and channel details as JSON.
 */
package com.jiuzhou.h5game.util

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.google.gson.Gson
import com.jiuzhou.h5game.bean.RegisterResult
import com.jiuzhou.h5game.channel.ConfigUtils
import org.json.JSONObject

private fun prefs(ctx: Context) = ctx.getSharedPreferences("jiuzhou", Context.MODE_PRIVATE)

class SpUtils(private val ctx: Context) {

    var x5Initialized: Boolean
        get() = prefs(ctx).getBoolean("x5Initialized", false)
        set(value) = prefs(ctx).edit().putBoolean("x5Initialized", value).apply()

    // Rebuilt on each read; a null androidId or channel drops that key, since JSONObject.put
    // removes a key given null.
    val deviceInfo: String
        get() = JSONObject()
            .put("model", Build.MODEL)
            .put("version", Build.VERSION.RELEASE)
            .put("androidId", Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID))
            .put("channel", ConfigUtils.getMetaData(ctx, "CHANNEL"))
            .toString()
}

fun getAccountList(ctx: Context): List<RegisterResult>? =
    prefs(ctx).getString("accounts", null)
        ?.let { Gson().fromJson(it, Array<RegisterResult>::class.java).toList() }

fun saveAccount(ctx: Context, registerResult: RegisterResult) {
    // Drops any entry with the same username and appends the new one, e.g. saving u, v, then u
    // again stores [v, u].
    val list = getAccountList(ctx).orEmpty().filter { it.username != registerResult.username }
    prefs(ctx).edit().putString("accounts", Gson().toJson(list + registerResult)).apply()
}
