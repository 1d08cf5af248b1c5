package com.dordera.clientes

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import java.io.File

/**
 * Screenshot of everything on screen (activity window plus dialogs/popups), drawn with Robolectric's
 * native graphics. Needs @GraphicsMode(NATIVE). compose.onRoot().captureToImage() does not work on
 * SDK 35 under Robolectric (it waits for a frame-commit callback that never comes).
 */
object Screenshots {
    fun capture(out: File): File {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        fun <T> field(name: String): List<T> =
            global.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(global) as List<T>
        val views = field<View>("mViews")
        val params = field<WindowManager.LayoutParams>("mParams")
        val metrics = views.first().resources.displayMetrics
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        views.zip(params).filter { (v, _) -> v.visibility == View.VISIBLE && v.width > 0 }.forEach { (v, p) ->
            if (p.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((p.dimAmount * 255).toInt(), 0, 0, 0))
            }
            // Robolectric does not place windows by gravity (dialogs sit at 0,0): do it here.
            val frame = Rect()
            Gravity.apply(p.gravity, v.width, v.height, Rect(0, 0, bitmap.width, bitmap.height), p.x, p.y, frame)
            canvas.save()
            canvas.translate(frame.left.toFloat(), frame.top.toFloat())
            v.draw(canvas)
            canvas.restore()
        }
        out.absoluteFile.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return out
    }
}
