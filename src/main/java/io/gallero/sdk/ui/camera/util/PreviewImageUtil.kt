/*
 * Converts between CameraX YUV images, NV21 byte arrays and rotated ARGB bitmaps.
 * convertYUV420toNV21Fast writes the NV21 layout and convertNV21ToBitmap reads that same layout
 * back. Both use width * height * 3 / 2 bytes.
 */
package io.gallero.sdk.ui.camera.util

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import androidx.camera.core.ImageProxy

object PreviewImageUtil {

    /**
     * Copies a YUV_420_888 image into one NV21 buffer: the Y plane, then V and U interleaved.
     */
    fun convertYUV420toNV21Fast(image: ImageProxy): ByteArray {
        val width = image.width
        val height = image.height
        val nv21 = ByteArray(width * height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8)
        val planes = image.planes

        val yPlane = planes[0]
        val yBuffer = yPlane.buffer
        var out = 0
        for (row in 0 until height) {
            for (col in 0 until width) {
                // The offsets honour row and pixel stride, so padded rows work: with a rowStride
                // of 648 for a 640-wide image, row 2 column 5 is byte 1301.
                nv21[out++] = yBuffer.get(row * yPlane.rowStride + col * yPlane.pixelStride)
            }
        }

        val uPlane = planes[1]
        val vPlane = planes[2]
        val uBuffer = uPlane.buffer
        val vBuffer = vPlane.buffer
        // Chroma is half size both ways: a 640x480 image gives 320x240 pairs, which are 153600
        // bytes after the 307200 luma bytes.
        for (row in 0 until height / 2) {
            for (col in 0 until width / 2) {
                // A pixelStride of 2 steps over the other colour's interleaved byte.
                nv21[out++] = vBuffer.get(row * vPlane.rowStride + col * vPlane.pixelStride)
                nv21[out++] = uBuffer.get(row * uPlane.rowStride + col * uPlane.pixelStride)
            }
        }
        return nv21
    }

    /**
     * Decodes an NV21 frame into an ARGB bitmap, turned clockwise by rotation degrees.
     */
    fun convertNV21ToBitmap(nv21: ByteArray, width: Int, height: Int, rotation: Int): Bitmap {
        val pixels = IntArray(width * height)
        val chromaStart = width * height
        for (row in 0 until height) {
            for (col in 0 until width) {
                val y = (nv21[row * width + col].toInt() and 0xff) - 16
                // Each pair of rows shares one chroma row of width bytes: in a 4x2 frame, the
                // pixel at row 1, column 3 reads V at 8 + 0 + 2 = 10 and U at 11.
                val chroma = chromaStart + (row / 2) * width + (col / 2) * 2
                val v = (nv21[chroma].toInt() and 0xff) - 128
                val u = (nv21[chroma + 1].toInt() and 0xff) - 128
                // Luma below 16 counts as black. For Y 235 with neutral chroma, 1.164 * 219 =
                // 254.9, which is truncated to 254 on all three channels.
                val luma = 1.164f * maxOf(y, 0)
                val r = (luma + 1.596f * v).toInt().coerceIn(0, 255)
                val g = (luma - 0.813f * v - 0.391f * u).toInt().coerceIn(0, 255)
                val b = (luma + 2.018f * u).toInt().coerceIn(0, 255)
                pixels[row * width + col] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        // No second bitmap is made for 0, 360 or -360.
        if (rotation % 360 == 0) {
            return bitmap
        }
        val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
        // A 90 or 270 turn gives a bitmap that is height by width. The unrotated bitmap is
        // recycled because only the rotated copy is returned.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true).also { bitmap.recycle() }
    }
}
