/*
 * STAND-IN (not a CameraX class): the plain camera device behind the CameraX stand-ins. It draws
 * the scene its lens "sees" (sky, buildings, ground, a moving sun, the lens and the clock) for the
 * PreviewView and for ImageCapture. The back lens has a flash unit, the front lens has none.
 */
package androidx.camera.core.impl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class StandInSensor implements Camera, CameraInfo {
    private final int lensFacing;
    private volatile boolean open = true;

    public StandInSensor(int lensFacing) { this.lensFacing = lensFacing; }

    @Override public CameraInfo getCameraInfo() { return this; }
    @Override public boolean hasFlashUnit() { return lensFacing == CameraSelector.LENS_FACING_BACK; }
    @Override public int getLensFacing() { return lensFacing; }

    public boolean isOpen() { return open; }

    public void close() { open = false; }

    /** One frame of w×h pixels; with the flash the scene is lit brighter. */
    public Bitmap frame(int w, int h, boolean flash) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        draw(new Canvas(b), w, h);
        if (flash) new Canvas(b).drawColor(0x30FFFFFF);
        return b;
    }

    public void draw(Canvas c, int w, int h) {
        long now = System.currentTimeMillis();
        boolean back = lensFacing == CameraSelector.LENS_FACING_BACK;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(new LinearGradient(0, 0, 0, h * 0.7f, back ? 0xFF6FA8DC : 0xFFD9B99B,
                back ? 0xFFCFE2F3 : 0xFF8D6E63, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, w, h, p);
        p.setShader(null);
        p.setColor(0xFFFFE082);
        c.drawCircle(w * (0.2f + (now / 1000 % 60) / 100f), h * 0.15f, w * 0.07f, p);
        p.setColor(0xFF78909C);
        for (int i = 0; i < 5; i++) {
            float x = w * (0.05f + i * 0.19f);
            c.drawRect(x, h * (0.35f + (i % 3) * 0.06f), x + w * 0.14f, h * 0.72f, p);
        }
        p.setColor(0xFF5D4037);
        c.drawRect(0, h * 0.72f, w, h, p);
        p.setColor(0xFFFFFFFF);
        p.setTextSize(w / 24f);
        c.drawText((back ? "BACK " : "FRONT ") + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(now)),
                w * 0.05f, h * 0.06f, p);
    }
}
