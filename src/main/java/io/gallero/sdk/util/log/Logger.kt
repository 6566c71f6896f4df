/*
 * Wraps android.util.Log; its methods are open so that a subclass can redirect logging.
 */
package io.gallero.sdk.util.log

import android.util.Log

open class Logger {

    /**
     * Logs the name of the calling method, at verbose level.
     */
    open fun logMethod() {
        // The check avoids building a stack trace unless verbose logging is on for the tag.
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            // Index 0 is logMethod itself, and index 1 is the method that called it.
            val caller = Throwable().stackTrace.getOrNull(1)
            Log.v(TAG, "${caller?.className}.${caller?.methodName}")
        }
    }

    open fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    open fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    open fun logException(e: Throwable) {
        Log.e(TAG, e.message, e)
    }

    companion object {
        private const val TAG = "GalleroSDK"
    }
}
