/*
 * Fragment that takes still frames from the camera while resumed, runs each through the Mobile
 * Vision barcode detector and reports results to the host activity. onAttach casts the host to
 * BarcodeListener and onCreate builds the detector. onResume opens the camera, sets scanning and
 * posts readFrame on the main looper. readFrame reposts itself until stopScanning or onPause
 * clears scanning. The view is a plain black View, and frames are never drawn on it.
 */
package tr.com.galvidex.insectram.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.util.ArrayList;
import java.util.List;

import camera.StillCamera;

/**
 * Camera preview that reads barcodes: while shown it takes a frame from the camera every
 * FRAME_INTERVAL ms, passes it to the detector and tells the activity it is attached to what it
 * found.
 */
public class BarcodeReader extends Fragment {

    /**
     * Delay after one read ends before the next begins, so at most ten reads a second, fewer when
     * a read itself is slow.
     */
    private static final long FRAME_INTERVAL = 100;

    /**
     * Main-looper handler, so reads, camera calls and listener callbacks all run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BarcodeListener listener;
    private BarcodeDetector detector;
    private StillCamera camera;
    /**
     * Checked at both ends of readFrame, so a stop requested from a listener callback during a
     * read ends the loop without reposting.
     */
    private boolean scanning = false;
    private boolean flashOn = false;

    public interface BarcodeListener {
        void onScannerReady();

        void onBarcodeScanned(Barcode barcode);

        void onBarcodesScanned(List<Barcode> barcodes);
    }

    private final Runnable readFrame = new Runnable() {
        @Override
        public void run() {
            if (!scanning) {
                return;
            }
            // A null picture skips detection but still schedules the next read.
            Bitmap picture = camera.takePicture();
            if (picture != null) {
                SparseArray<Barcode> found = detector.detect(new Frame.Builder().setBitmap(picture).build());
                // One barcode goes to onBarcodeScanned, several to onBarcodesScanned as a list,
                // and an empty result calls neither.
                if (found.size() == 1) {
                    listener.onBarcodeScanned(found.valueAt(0));
                } else if (found.size() > 1) {
                    ArrayList<Barcode> barcodes = new ArrayList<>();
                    for (int i = 0; i < found.size(); i++) {
                        barcodes.add(found.valueAt(i));
                    }
                    listener.onBarcodesScanned(barcodes);
                }
            }
            if (scanning) {
                handler.postDelayed(this, FRAME_INTERVAL);
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement BarcodeListener, or this cast throws ClassCastException
        // at attach.
        listener = (BarcodeListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        detector = new BarcodeDetector.Builder(getContext()).build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View preview = new View(inflater.getContext());
        preview.setBackgroundColor(Color.BLACK);
        return preview;
    }

    @Override
    public void onResume() {
        super.onResume();
        camera = StillCamera.open();
        scanning = true;
        // The host hears that the scanner is ready before the first frame is read.
        listener.onScannerReady();
        handler.post(readFrame);
    }

    @Override
    public void onPause() {
        stopScanning();
        // Scanning stops first, so no posted read reaches the camera after it is released.
        camera.release();
        super.onPause();
    }

    public void stopScanning() {
        scanning = false;
        // Drops a read already posted; one running at this moment ends without reposting, since
        // scanning is now false.
        handler.removeCallbacks(readFrame);
    }

    public boolean isFlashOn() {
        return flashOn;
    }

    /** Switches the flash; the camera stand-in has no torch, so only the state is kept. */
    public void setFlash(boolean on) {
        flashOn = on;
    }
}
