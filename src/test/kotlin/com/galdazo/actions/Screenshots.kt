/*
 * Renders an activity's whole window into a PNG file for the tests and the start command. The
 * decor view may not have been laid out yet, and a width or height of zero would make the bitmap
 * creation fail. In that case it is measured exactly to the display's pixel size and laid out at
 * the origin before drawing.
 */
package com.galdazo.actions

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File

object Screenshots {
    /** Draws the activity's window into a bitmap (Robolectric NATIVE graphics) and writes a PNG. */
    fun capture(activity: Activity, file: File): File {
        val decor = activity.window.decorView
        if (decor.width == 0 || decor.height == 0) {
            val dm = activity.resources.displayMetrics
            decor.measure(
                View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY))
            decor.layout(0, 0, decor.measuredWidth, decor.measuredHeight)
        }
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The absolute form is taken first because a relative bare name such as start.png has no
        // parent; missing folders are then created.
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath} (${bitmap.width}x${bitmap.height})")
        return file
    }
}
