// Stand-in for the preview strategy of the CWAC-camera fork that the library was built on,
// written from its callers here. A strategy owns the child view that shows the camera preview;
// io.gallero.sdk.camera.CameraView reads that view through a().
package com.commonsware.cwac.camera;

import android.view.View;

public interface PreviewStrategy {

    /**
     * The view that shows the preview. The camera view adds it as its child when the camera opens.
     */
    View a();
}
