/*
 * Follows baseContext links, so an activity inside a wrapper context is still found. It returns
 * null when the chain ends at a context that is neither a ContextWrapper nor a LifecycleOwner.
 */
package io.gallero.sdk.util.view

import android.content.Context
import android.content.ContextWrapper
import androidx.lifecycle.LifecycleOwner

/**
 * The first context, from this one through the base contexts it wraps, that is a LifecycleOwner.
 */
fun Context.unwrapLifecycleOwner(): LifecycleOwner? {
    var context: Context? = this
    while (context != null) {
        if (context is LifecycleOwner) return context
        context = (context as? ContextWrapper)?.baseContext
    }
    return null
}
