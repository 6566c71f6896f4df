/*
 * Throws IllegalStateException unless called on the main thread, including when called from a
 * thread that has no looper.
 */
package io.gallero.sdk.util.thread

import android.os.Looper

object ExecutionUtils {
    fun ensureMainThread() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "This method must be called on the main thread" }
    }
}
