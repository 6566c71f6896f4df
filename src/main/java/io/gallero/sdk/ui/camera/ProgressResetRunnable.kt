/*
 * Posted after the sweep ends; zeroes auto-snap progress only if it passed the hold stage.
 */
package io.gallero.sdk.ui.camera

class ProgressResetRunnable(private val finderOverlayView: FinderOverlayView) : Runnable {

    override fun run() {
        if(finderOverlayView.autoSnapProgress > FinderOverlayView.HOLD_PROGRESS) {
            finderOverlayView.autoSnapProgress = 0
            finderOverlayView.invalidate()
        }
    }
}
