/*
 * STAND-IN for CameraX's androidx.camera.view.PreviewView, which no registry here serves.
 * Its SurfaceProvider takes the frames of the camera a Preview is bound to and draws them live
 * (about five a second) until that camera is closed.
 */
package androidx.camera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceRequest;
import androidx.camera.core.impl.StandInSensor;

public final class PreviewView extends FrameLayout {
    private volatile SurfaceRequest request;

    public PreviewView(Context context) { this(context, null); }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return r -> { request = r; postInvalidate(); };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        SurfaceRequest r = request;
        if (r == null || !(r.getCamera() instanceof StandInSensor) || !((StandInSensor) r.getCamera()).isOpen()) return;
        ((StandInSensor) r.getCamera()).draw(canvas, getWidth(), getHeight());
        postInvalidateDelayed(200);
    }
}
