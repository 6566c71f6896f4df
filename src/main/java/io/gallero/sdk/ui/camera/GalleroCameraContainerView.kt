/*
 * Hosts one camera implementation view, picked by cameraType, and forwards focus delay,
 * frame-handler lookup and zoom calls to it through galleroCameraView. Setting cameraType removes
 * any GalleroCameraXView or GalleroCameraView child. It then builds the new view from the
 * container's own attributes, wires it to a lifecycle owner and inserts it at index 0, so the
 * other children draw over it. The legacy view is driven by LegacyCameraLifecycleWrapper, while
 * the CameraX view takes its lifecycle owner directly. Camera-open notifications are posted to the
 * view's message queue, with a fixed extra delay for the legacy type.
 */
package io.gallero.sdk.ui.camera

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import io.gallero.sdk.camera.CameraOpenCallback
import io.gallero.sdk.camera.FrameHandler
import io.gallero.sdk.camera.GalleroCameraView

open class GalleroCameraContainerView(
    context: Context,
    attrs: AttributeSet
) : GalleroCameraWrapper(context, attrs) {

    /**
     * Gets or sets the camera type used by the GalleroCameraView. Possible options are:
     * - [CameraType.CAMERA_X] - uses the Jetpack CameraX library
     * - [CameraType.CWAC_CAMERA]: - uses the legacy CWAC Camera library
     */
    var cameraType: CameraType? = null
        set(value) {
            // Assigning the type already in use does nothing, so the existing camera view is not
            // rebuilt.
            if (field != value) {
                field = value
                // remove all child views of corresponding type:
                children.forEach {
                    // Only camera views are removed; overlays or other children of the container
                    // stay in place.
                    if (it is GalleroCameraXView || it is GalleroCameraView) {
                        removeView(it)
                    }
                }
                val cameraView: FrameLayout?
                when (value) {
                    // A null type leaves the container without a camera child and skips the wiring
                    // and addView below.
                    null -> return
                    CameraType.CWAC_CAMERA -> {
                        GalleroCameraView(context, attrs).also {
                            // The container's attributes are read while it is inflated; its
                            // finder view id is handed on here.
                            it.finderViewId = finderViewId
                            // The observer is registered only when customCameraLifecycleOwner is
                            // non-null; without it nothing here resumes or pauses the legacy view.
                            customCameraLifecycleOwner?.lifecycle?.addObserver(LegacyCameraLifecycleWrapper(it))
                            cameraView = it
                        }
                    }
                    CameraType.CAMERA_X -> {
                        GalleroCameraXView(context, attrs).also {
                            it.finderViewId = finderViewId
                            // When both owners are set, externalLifecycleOwner takes precedence
                            // over customCameraLifecycleOwner.
                            it.lifecycleOwner = externalLifecycleOwner ?: customCameraLifecycleOwner
                            cameraView = it
                        }
                    }
                }
                // Both branches must produce a view implementing IGalleroCameraView, or this cast
                // throws ClassCastException.
                galleroCameraView = cameraView as IGalleroCameraView
                addView(cameraView, 0 /* at 0 index */, LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ))
            }
        }

    /**
     * Reads 0 when no camera view exists, and a value set then is dropped; a view created by a
     * later cameraType change does not receive earlier values.
     */
    override var delayAfterFocusCompleteMs: Long
        get() = galleroCameraView?.delayAfterFocusCompleteMs ?: 0L
        set(value) {
            galleroCameraView?.delayAfterFocusCompleteMs = value
        }

    override fun <T : FrameHandler> getAttachedFrameHandler(clazz: Class<T>): T? {
        return galleroCameraView?.getAttachedFrameHandler(clazz)
    }

    override fun setPhysicalZoom(zoomRatio: Float) {
        galleroCameraView?.setPhysicalZoom(zoomRatio)
    }

    override fun setCameraOpenCallback(cameraOpenCallback: CameraOpenCallback) {
        // The caller's callback is wrapped before reaching the superclass, so the caller is
        // notified from a posted message rather than inside the camera's own open callback.
        super.setCameraOpenCallback(object : CameraOpenCallback {
            override fun onCameraOpened() {
                when(cameraType) {
                    // The legacy camera reports open 300 ms (legacyDelayMs) later than the CameraX
                    // camera, which only waits for the next message-queue turn.
                    CameraType.CWAC_CAMERA -> postDelayed({ cameraOpenCallback.onCameraOpened() }, legacyDelayMs)
                    CameraType.CAMERA_X -> post { cameraOpenCallback.onCameraOpened() }
                    else -> error("Unknown camera type: $cameraType")
                }
            }
        })
    }

    /**
     * Maps the owner's ON_START to onResume and ON_STOP to onPause of the legacy camera view.
     */
    class LegacyCameraLifecycleWrapper(val cameraView: GalleroCameraView) : LifecycleObserver {

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onStart(lifecycleOwner: LifecycleOwner) {
            cameraView.onResume()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun onStop(lifecycleOwner: LifecycleOwner) {
            cameraView.onPause()
        }

    }

    enum class CameraType {
        CWAC_CAMERA,
        CAMERA_X,
        ;
    }

    companion object {
        @Deprecated("This is here mostly because of backwards compatibility")
        private const val legacyDelayMs = 300L
    }

}
