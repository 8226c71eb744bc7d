/*
 * Draws a dialog's window into a bitmap and adds that bitmap to the device image collection.
 */
package com.jiuzhou.h5game.util

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.MediaStore
import java.io.IOException

object ScreenShotUtil {

    fun captureScreen(dialog: Dialog): Bitmap {
        val view = dialog.window!!.decorView
        // A zero width or height, as before layout, makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    fun saveImageToGallery(activity: Activity, bitmap: Bitmap) {
        // A null result from insertImage means the save failed.
        MediaStore.Images.Media.insertImage(activity.contentResolver, bitmap, "snapshot", null)
            ?: throw IOException("snapshot not saved")
    }
}
