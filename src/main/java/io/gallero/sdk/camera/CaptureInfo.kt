/*
 * Carries a captured picture's orientation and auto-capture flag, both parcelable and
 * serializable.
 */
package io.gallero.sdk.camera

import android.os.Parcelable
import java.io.Serializable
import kotlinx.parcelize.Parcelize

@Parcelize
data class CaptureInfo(
        val imageOrientation: Int,
        val isCapturedAutomatically: Boolean
): Parcelable, Serializable
