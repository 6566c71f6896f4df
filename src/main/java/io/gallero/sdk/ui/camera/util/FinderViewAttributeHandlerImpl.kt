/*
 * Reads the finder view id once, in the constructor, and keeps it in a mutable property that can
 * be changed later.
 */
package io.gallero.sdk.ui.camera.util

import android.content.Context
import android.util.AttributeSet
import android.view.View
import io.gallero.sdk.base.R

/**
 * Reads finder_view_id from the view's XML attributes, while they can still be read: an
 * AttributeSet from layout inflation is closed once inflation ends. View.NO_ID when it is not set.
 */
class FinderViewAttributeHandlerImpl(context: Context, attrs: AttributeSet?) : FinderViewAttributeHandler {

    override var finderViewId: Int

    init {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.FinderViewAttributeHandler)
        try {
            finderViewId = ta.getResourceId(R.styleable.FinderViewAttributeHandler_finder_view_id, View.NO_ID)
        } finally {
            // Recycled in finally so that the TypedArray is returned even if the read throws.
            ta.recycle()
        }
    }
}
