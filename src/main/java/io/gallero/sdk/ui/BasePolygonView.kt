package io.gallero.sdk.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * A view drawn over the camera preview; both camera views set its margins so it covers exactly
 * the shown part of the preview frame.
 */
open class BasePolygonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs)
