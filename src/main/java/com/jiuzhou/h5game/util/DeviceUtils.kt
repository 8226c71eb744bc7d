/*
 * Escapes non-ASCII text and builds MD5 payment signatures.
 */
package com.jiuzhou.h5game.util

import android.content.Context
import com.jiuzhou.h5game.channel.ConfigUtils
import java.security.MessageDigest

object DeviceUtils {

    fun toUnicode(text: String, charset: String): String =
        text.map { if (it.code < 128) "$it" else "\\u%04x".format(it.code) }.joinToString("")

    fun encryptPaySign(ctx: Context, map: Map<String?, String>): String {
        // Pairs join in the map's iteration order, and PAY_KEY is appended last.
        val text = map.entries.joinToString("&") { "${it.key}=${it.value}" } +
                "&key=" + ConfigUtils.getMetaData(ctx, "PAY_KEY")
        return MessageDigest.getInstance("MD5").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
