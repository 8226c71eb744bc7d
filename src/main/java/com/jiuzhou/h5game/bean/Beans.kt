/*
 * Plain data holders for stored accounts, login results and clipboard text.
 */
package com.jiuzhou.h5game.bean

data class RegisterResult(val username: String?, val password: String?)

class LoginResult

data class ClipDataBean(val desc: String)
