/*
 * Draws a list of graphics over the camera preview and maps their preview-pixel coordinates to
 * view pixels. CameraSourcePreview reports the preview size and camera facing through
 * setCameraInfo. Each onDraw then recomputes the scale factors from the view size, and each
 * Graphic uses translateX and translateY to convert its own coordinates. A lock guards the list
 * and the preview info because add, remove and setCameraInfo can be called away from drawing; they
 * request a redraw with postInvalidate, which may be called from any thread.
 */
package valreren.com.otpapp.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.vision.CameraSource;

import java.util.ArrayList;
import java.util.List;

/**
 * A view drawn over the camera preview that draws the graphics added to it, scaled from preview
 * coordinates to view coordinates.
 */
public class GraphicOverlay extends View {
    private final Object lock = new Object();
    private final List<Graphic> graphics = new ArrayList<>();
    private int previewWidth;
    private int previewHeight;
    private int facing = CameraSource.CAMERA_FACING_BACK;
    /**
     * Both factors stay 1 until an onDraw runs with a preview size that is not zero.
     */
    private float widthScaleFactor = 1.0f;
    private float heightScaleFactor = 1.0f;

    /**
     * Something drawn on the overlay; coordinates are given in preview pixels.
     */
    public abstract static class Graphic {
        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public float translateX(float x) {
            float scaled = x * overlay.widthScaleFactor;
            // The front camera's image is mirrored. For example, with a 1080-wide view and a scale
            // of 1.5, x = 100 becomes 150, or 930 for the front camera.
            return overlay.facing == CameraSource.CAMERA_FACING_FRONT ? overlay.getWidth() - scaled : scaled;
        }

        public float translateY(float y) {
            return y * overlay.heightScaleFactor;
        }

        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void add(Graphic graphic) {
        synchronized (lock) {
            // A graphic that is already in the list is not added twice.
            if (!graphics.contains(graphic)) {
                graphics.add(graphic);
            }
        }
        postInvalidate();
    }

    public void remove(Graphic graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    public Graphic getFirstGraphic() {
        synchronized (lock) {
            // Null when nothing is drawn.
            return graphics.isEmpty() ? null : graphics.get(0);
        }
    }

    /**
     * Size of the camera preview (as the detector sees it) and which camera it comes from.
     */
    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.facing = facing;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            if (previewWidth != 0 && previewHeight != 0) {
                // For example, a 1080x1920 view over a 720x1280 preview gives 1.5 on both axes.
                widthScaleFactor = (float) getWidth() / previewWidth;
                heightScaleFactor = (float) getHeight() / previewHeight;
            }
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
