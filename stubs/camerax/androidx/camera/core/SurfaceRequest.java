/*
 * STAND-IN for CameraX's androidx.camera.core.SurfaceRequest, which no registry here serves.
 * What a Preview asks its SurfaceProvider (the PreviewView) to show: the camera's frames at a size.
 */
package androidx.camera.core;

import android.util.Size;

public final class SurfaceRequest {
    private final Size resolution;
    private final Camera camera;

    public SurfaceRequest(Size resolution, Camera camera) {
        this.resolution = resolution;
        this.camera = camera;
    }

    public Size getResolution() { return resolution; }

    public Camera getCamera() { return camera; }
}
