/*
 * STAND-IN for CameraX's androidx.camera.core.ImageCapture, which no registry here serves.
 * takePicture has the bound camera expose a frame, writes it as a JPEG to the requested file on a
 * worker thread and reports through the caller's executor.
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.net.Uri;

import androidx.camera.core.impl.StandInSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {
    public static final int FLASH_MODE_ON = 1;
    public static final int FLASH_MODE_OFF = 2;
    public static final int ERROR_FILE_IO = 1;
    public static final int ERROR_CAMERA_CLOSED = 3;

    private int flashMode = FLASH_MODE_OFF;

    private ImageCapture() {}

    public void setFlashMode(int mode) { flashMode = mode; }

    public int getFlashMode() { return flashMode; }

    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        Camera camera = getCamera();
        if (!(camera instanceof StandInSensor)) {
            executor.execute(() -> callback.onError(
                    new ImageCaptureException(ERROR_CAMERA_CLOSED, "Not bound to a valid Camera", null)));
            return;
        }
        StandInSensor sensor = (StandInSensor) camera;
        boolean flash = flashMode == FLASH_MODE_ON;
        new Thread(() -> {
            // The frame is always 960×1280 from the drawing sensor, unlike CameraX, which captures
            // at the camera's output resolution; flash only brightens the drawing and applies even
            // on the front lens, which has no flash unit.
            Bitmap frame = sensor.frame(960, 1280, flash);
            try (FileOutputStream out = new FileOutputStream(options.file)) {
                if (!frame.compress(Bitmap.CompressFormat.JPEG, 92, out)) throw new java.io.IOException("JPEG encoding failed");
                executor.execute(() -> callback.onImageSaved(new OutputFileResults(Uri.fromFile(options.file))));
            } catch (Exception e) {
                executor.execute(() -> callback.onError(
                        new ImageCaptureException(ERROR_FILE_IO, "Failed to write " + options.file, e)));
            } finally {
                frame.recycle();
            }
        }, "CameraX-capture").start();
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);
        void onError(ImageCaptureException exception);
    }

    public static final class OutputFileOptions {
        final File file;

        OutputFileOptions(File file) { this.file = file; }

        public static final class Builder {
            private final File file;

            public Builder(File file) { this.file = file; }

            public OutputFileOptions build() { return new OutputFileOptions(file); }
        }
    }

    public static final class OutputFileResults {
        private final Uri savedUri;

        OutputFileResults(Uri savedUri) { this.savedUri = savedUri; }

        public Uri getSavedUri() { return savedUri; }
    }

    public static final class Builder {
        public ImageCapture build() { return new ImageCapture(); }
    }
}
