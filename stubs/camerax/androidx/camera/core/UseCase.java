/*
 * STAND-IN for CameraX's androidx.camera.core.UseCase, which no registry here serves.
 * Base of Preview and ImageCapture: remembers the camera the provider bound it to.
 */
package androidx.camera.core;

public abstract class UseCase {
    private Camera camera;

    /** Stand-in wiring (not CameraX API): the provider hands over the bound camera, or null on unbind. */
    public void onBind(Camera camera) { this.camera = camera; }

    public Camera getCamera() { return camera; }
}
