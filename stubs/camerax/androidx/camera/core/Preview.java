/*
 * STAND-IN for CameraX's androidx.camera.core.Preview, which no registry here serves.
 * When bound to a camera it asks its SurfaceProvider to show that camera's frames.
 */
package androidx.camera.core;

import android.util.Size;

public final class Preview extends UseCase {
    public interface SurfaceProvider {
        void onSurfaceRequested(SurfaceRequest request);
    }

    private SurfaceProvider surfaceProvider;

    private Preview() {}

    public void setSurfaceProvider(SurfaceProvider provider) {
        surfaceProvider = provider;
        request();
    }

    @Override
    public void onBind(Camera camera) {
        super.onBind(camera);
        request();
    }

    private void request() {
        if (surfaceProvider != null && getCamera() != null) {
            surfaceProvider.onSurfaceRequested(new SurfaceRequest(new Size(960, 1280), getCamera()));
        }
    }

    public static final class Builder {
        public Preview build() { return new Preview(); }
    }
}
