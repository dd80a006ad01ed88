/*
 * STAND-IN for CameraX's androidx.camera.lifecycle.ProcessCameraProvider, which no registry here
 * serves. The process-wide provider: binding use cases to a lens opens a StandInSensor for it and
 * hands it to each use case; unbindAll closes it again.
 */
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.camera.core.impl.StandInSensor;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final List<UseCase> bound = new ArrayList<>();
    private StandInSensor sensor;

    private ProcessCameraProvider() {}

    /** Ready at once: the listener runs through its executor. */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        // This future is already done when returned and cannot be cancelled, unlike CameraX, whose
        // future completes only after camera initialisation finishes.
        return new ListenableFuture<ProcessCameraProvider>() {
            @Override public void addListener(Runnable listener, Executor executor) { executor.execute(listener); }
            @Override public boolean cancel(boolean mayInterrupt) { return false; }
            @Override public boolean isCancelled() { return false; }
            @Override public boolean isDone() { return true; }
            @Override public ProcessCameraProvider get() { return INSTANCE; }
            @Override public ProcessCameraProvider get(long timeout, TimeUnit unit) { return INSTANCE; }
        };
    }

    /**
     * No main-thread check here, unlike CameraX, which requires bindToLifecycle and unbindAll to
     * be called on the main thread; this stub only synchronizes.
     */
    public synchronized Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            throw new IllegalArgumentException("Trying to create use case mediator with destroyed lifecycle.");
        }
        if (sensor == null || sensor.getLensFacing() != selector.getLensFacing()) {
            if (!bound.isEmpty()) throw new IllegalArgumentException("Use cases are bound to another camera; unbind them first.");
            sensor = new StandInSensor(selector.getLensFacing());
        }
        for (UseCase u : useCases) {
            if (!bound.contains(u)) bound.add(u);
            u.onBind(sensor);
        }
        return sensor;
    }

    public synchronized void unbindAll() {
        for (UseCase u : bound) u.onBind(null);
        bound.clear();
        if (sensor != null) sensor.close();
        sensor = null;
    }
}
