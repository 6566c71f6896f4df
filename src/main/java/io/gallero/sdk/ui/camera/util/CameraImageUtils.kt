/*
 * Converts ARGB bitmap pixels into an NV21 byte array with the integer BT.601 formulas. The whole
 * luma plane comes first and the chroma follows it.
 */
package io.gallero.sdk.ui.camera.util

import android.graphics.Bitmap
import android.graphics.ImageFormat

object CameraImageUtils {

    /**
     * Encodes the top-left width x height of an ARGB bitmap as an NV21 frame.
     */
    fun bitmapToNv21(bitmap: Bitmap, width: Int, height: Int): ByteArray {
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        // NV21 takes 12 bits per pixel: a 4x2 crop gives 12 bytes, 8 of luma and 4 of chroma.
        val nv21 = ByteArray(width * height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8)
        var chroma = width * height
        for (row in 0 until height) {
            for (col in 0 until width) {
                val argb = pixels[row * width + col]
                val r = (argb shr 16) and 0xff
                val g = (argb shr 8) and 0xff
                val b = argb and 0xff
                // Fixed point scaled by 256: white gives ((220 * 255 + 128) shr 8) + 16 = 235, and
                // black gives 16.
                nv21[row * width + col] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).coerceIn(0, 255).toByte()
                // One V and U pair for each 2x2 block, taken from its top-left pixel.
                if (row % 2 == 0 && col % 2 == 0 && chroma + 1 < nv21.size) {
                    // V is written before U, as NV21 orders them; a grey pixel gives 128 for both.
                    nv21[chroma++] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).coerceIn(0, 255).toByte()
                    nv21[chroma++] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).coerceIn(0, 255).toByte()
                }
            }
        }
        return nv21
    }
}
