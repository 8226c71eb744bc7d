// Stand-in for the loading-dialog library, which no registry here serves: a Dialog showing its message.
package com.sh.loadingdialog

import android.app.Dialog
import android.content.Context
import android.widget.TextView

class LoadingDialog(context: Context, msg: String) : Dialog(context) {

    private val textView = TextView(context).apply { text = msg }

    init {
        setContentView(textView)
    }

    fun show(msg: String) {
        textView.text = msg
        show()
    }
}
