/*
 * Holds app-wide singletons: a Channel made when the class loads, and SpUtils, which is assigned
 * in onCreate and unusable before it.
 */
package com.jiuzhou.h5game

import android.app.Application
import com.jiuzhou.h5game.channel.Channel
import com.jiuzhou.h5game.util.SpUtils

class App : Application() {

    companion object {
        lateinit var sp: SpUtils
        val channel = Channel()
    }

    override fun onCreate() {
        super.onCreate()
        sp = SpUtils(this)
    }
}
