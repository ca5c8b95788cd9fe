/*
 * Gives each barcode the multi-processor reports its own tracker and overlay graphic. The graphic
 * takes the barcode's id when it first appears, joins the overlay and takes the latest barcode on
 * each update, and leaves the overlay when the barcode goes missing or its tracking ends.
 */
package unnamed;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import valreren.com.otpapp.ui.camera.GraphicOverlay;

/**
 * Makes a tracker for each barcode the detector finds; the tracker keeps the barcode's graphic on
 * the overlay while the barcode is in view.
 */
public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode>
{
    public final GraphicOverlay graphicOverlay;

    public BarcodeTrackerFactory(GraphicOverlay graphicOverlay)
    {
        this.graphicOverlay = graphicOverlay;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode)
    {
        // A fresh graphic per barcode, so several barcodes in view each draw separately on the
        // shared overlay.
        return new BarcodeGraphicTracker(new BarcodeOverlayGraphic(graphicOverlay));
    }

    public class BarcodeGraphicTracker extends Tracker<Barcode>
    {
        public final BarcodeOverlayGraphic graphic;

        public BarcodeGraphicTracker(BarcodeOverlayGraphic graphic)
        {
            this.graphic = graphic;
        }

        @Override
        public void onNewItem(int id, Barcode item)
        {
            graphic.setIndex(id);
        }

        @Override
        public void onUpdate(Detector.Detections<Barcode> detections, Barcode item)
        {
            // Added on every update rather than in onNewItem, so a graphic that onMissing removed
            // comes back when the barcode is seen again.
            graphicOverlay.add(graphic);
            graphic.setBarcode(item);
        }

        @Override
        public void onMissing(Detector.Detections<Barcode> detections)
        {
            graphicOverlay.remove(graphic);
        }

        @Override
        public void onDone()
        {
            graphicOverlay.remove(graphic);
        }
    }
}
