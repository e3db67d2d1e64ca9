package jp.dralerix.poorgame.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the device's display, for Robolectric runs only (registered in
 * robolectric.properties). A SurfaceView's holder gives a real Canvas over a Bitmap the size of
 * the view and keeps the last posted frame. As on a device, the surface is created (surfaceCreated,
 * then surfaceChanged) once the view is laid out, and destroyed when the view leaves its window.
 */
@Implements(SurfaceView.class)
public class ShadowScreen extends ShadowSurfaceView {
    private final Screen screen = new Screen();
    private boolean created;

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return screen;
    }

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        realView.getViewTreeObserver().addOnPreDrawListener(() -> {
            if (!created && realView.getWidth() > 0) {
                created = true;
                screen.create(realView.getWidth(), realView.getHeight());
            }
            return true;
        });
    }

    @Implementation
    protected void onDetachedFromWindow() {
        if (created) {
            created = false;
            for (SurfaceHolder.Callback callback : screen.getCallbacks()) {
                callback.surfaceDestroyed(screen);
            }
        }
    }

    /** The last frame posted by unlockCanvasAndPost, or null before the first. */
    public Bitmap getPostedFrame() {
        return screen.posted;
    }

    /** How many frames have been posted. */
    public int getPostedFrames() {
        return screen.frames;
    }

    private static class Screen extends FakeSurfaceHolder {
        private Canvas canvas;
        private Bitmap buffer;
        private volatile Bitmap posted;
        private volatile int frames;

        void create(int width, int height) {
            buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(buffer);
            for (SurfaceHolder.Callback callback : getCallbacks()) {
                callback.surfaceCreated(this);
            }
            emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
        }

        @Override
        public Canvas lockCanvas() {
            // Every call returns the same canvas over the kept buffer and locks nothing; on
            // Android, a lock holds the surface for the caller until it is posted.
            return canvas;
        }

        @Override
        public void unlockCanvasAndPost(Canvas c) {
            // The canvas passed in is ignored, and a copy of the buffer is kept instead; Android
            // posts the given canvas to the display.
            posted = buffer.copy(Bitmap.Config.ARGB_8888, false);
            frames++;
        }
    }
}
