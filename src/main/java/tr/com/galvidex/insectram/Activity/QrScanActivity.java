/*
 * Hosts a barcode reader fragment in landscape, listens for its scan callbacks and hands the scan
 * result back to the caller through setResult before finishing. onCreate hides the action bar,
 * installs a crash handler, sets the layout and only then calls initViews, which looks up the
 * fragment and wires the flash button, so that order is required. A single scan is returned under
 * the extra "Barcode" and several under "Barcodes", while a back press returns RESULT_CANCELED
 * with no data.
 */
package tr.com.galvidex.insectram.Activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.vision.barcode.Barcode;

import java.util.ArrayList;
import java.util.List;

import tr.com.galvidex.insectram.R;
import tr.com.galvidex.insectram.barcode.BarcodeReader;
import tr.com.galvidex.insectram.crash.CrashHandler;

public class QrScanActivity extends AppCompatActivity implements BarcodeReader.BarcodeListener {

    private BarcodeReader barcodeReader;
    private Button flashButton;

    private void returnBarcode(Barcode barcode) {
        Intent intent = new Intent("Scanned_one_barcode");
        intent.putExtra("Barcode", barcode);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * putParcelableArrayListExtra accepts only an ArrayList, so the list handed in by the reader
     * must be an ArrayList at runtime or the cast throws ClassCastException.
     */
    private void returnBarcodes(List<Barcode> barcodes) {
        Intent intent = new Intent("Scanned_multiple_barcodes");
        ArrayList<Barcode> arrayList = (ArrayList<Barcode>) barcodes;
        intent.putParcelableArrayListExtra("Barcodes", arrayList);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void initViews() {

        // The fragment is found by ID in the inflated layout, so this lookup returns a result only
        // after setContentView has run.
        barcodeReader = (BarcodeReader) getSupportFragmentManager().findFragmentById(R.id.barcode_fragment);

        flashButton = findViewById(R.id.button_scan_qr_camera_flash);
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap switches the reader's flash, and the icon follows its new state.
                barcodeReader.setFlash(!barcodeReader.isFlashOn());
                if (barcodeReader.isFlashOn()) {
                    flashButton.setBackgroundResource(R.drawable.ic_flash_on);
                } else {
                    flashButton.setBackgroundResource(R.drawable.ic_flash_off);
                }
            }
        });
    }

    private void cancelScan() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBarcodeScanned(Barcode barcode) {
        Log.e("QrScanActivity", "OnScanned");
        // Scanning is stopped before the result is set and the activity finishes.
        barcodeReader.stopScanning();
        returnBarcode(barcode);
    }

    @Override
    public void onBarcodesScanned(List<Barcode> barcodes) {
        Log.e("QrScanActivity", "OnScanned");
        barcodeReader.stopScanning();
        returnBarcodes(barcodes);

    }

    @Override
    public void onScannerReady() {

    }

    @Override
    public void onBackPressed() {
        cancelScan();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
            actionBar.hide();

        // This replaces the process-wide default handler, so it applies to every thread that has
        // no handler of its own.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_scan_qr);

        initViews();
    }
}
