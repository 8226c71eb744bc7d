/*
 * Reads strings from the app's manifest meta-data; with no meta-data bundle or no such key the
 * result is null, and isTencent is then false.
 */
package com.jiuzhou.h5game.channel

import android.content.Context
import android.content.pm.PackageManager

object ConfigUtils {

    fun getMetaData(ctx: Context, key: String): String? =
        ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString(key)

    fun isTencent(ctx: Context) = getMetaData(ctx, "CHANNEL") == "tencent"
}
