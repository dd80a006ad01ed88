/*
 * STAND-IN for CameraX's androidx.camera.core.CameraInfo, which no registry here serves.
 */
package androidx.camera.core;

public interface CameraInfo {
    boolean hasFlashUnit();
    int getLensFacing();
}
