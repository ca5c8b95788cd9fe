/*
 * Hosts a single SurfaceView and starts a Mobile Vision CameraSource on it only when two
 * conditions hold: start has been called and the surface exists. Whichever of start and
 * surfaceCreated comes second actually starts the camera through startIfReady. After a start it
 * reports the preview size to the GraphicOverlay, with width and height swapped for the screen
 * orientation, so graphics can be scaled. stop and release pass through to the source, and release
 * also drops it.
 */
package valreren.com.otpapp.ui.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

/**
 * Shows the camera's picture: starts the camera source on its surface once both the start was
 * asked for and the surface exists, and tells the overlay the preview size.
 */
public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = "CameraSourcePreview";

    private final SurfaceView surfaceView;
    private boolean startRequested;
    private boolean surfaceAvailable;
    private CameraSource cameraSource;
    private GraphicOverlay overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        // The callback sets surfaceAvailable, the second condition that startIfReady waits for.
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        this.cameraSource = cameraSource;
        this.overlay = overlay;
        // If the surface already exists the camera starts right away; otherwise surfaceCreated
        // starts it later.
        startRequested = true;
        try {
            startIfReady();
        } catch (IOException e) {
            // the caller releases a source that could not start
            this.cameraSource = null;
            throw e;
        }
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            // Cleared so that later stop or release calls do nothing.
            cameraSource = null;
        }
    }

    @SuppressLint("MissingPermission")
    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            cameraSource.start(surfaceView.getHolder());
            Size size = cameraSource.getPreviewSize();
            if (overlay != null && size != null) {
                // A 1280x720 preview reaches the overlay as 720 wide and 1280 high in portrait,
                // and as 1280 by 720 otherwise.
                int shorter = Math.min(size.getWidth(), size.getHeight());
                int longer = Math.max(size.getWidth(), size.getHeight());
                // in portrait the detector sees the frames turned upright
                boolean portrait = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
                overlay.setCameraInfo(portrait ? shorter : longer, portrait ? longer : shorter, cameraSource.getCameraFacing());
            }
            // Cleared so that a surface that is destroyed and created again does not restart the
            // camera unless start is called again.
            startRequested = false;
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                // A surface callback cannot throw a checked exception, so a failed start here is
                // only logged and the preview stays blank.
                Log.e(TAG, "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceAvailable = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            // Every child, which here is the one SurfaceView, fills the whole view.
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
