/*
 * STAND-IN for CameraX's androidx.camera.core.Camera, which no registry here serves.
 * The camera a provider bound the use cases to.
 */
package androidx.camera.core;

public interface Camera {
    CameraInfo getCameraInfo();
}
