/*
 * Full-screen camera view that decodes a code and hands it back to the caller. The camera runs
 * only between onResume and onPause, and the first decoded result ends the activity.
 */
package com.dornefen.dnhoffix.Utils;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Camera scan of a QR / bar code; returns RESULT_OK with extras "DATA" (the text) and
 * "CODETYPE" (the format, e.g. "QR_CODE").
 */
public class Scanner extends AppCompatActivity implements ZXingScannerView.ResultHandler {
    /**
     * Request code passed with the camera permission prompt.
     */
    private static final int CAMERA_PERMISSION = 3;
    private ZXingScannerView scannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scannerView = new ZXingScannerView(this);
        setContentView(scannerView);
        // Asks for the camera only when it is not yet granted; the view is already set, so the
        // scanner shows behind the prompt.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handler is set on every resume, before the camera starts, so decoded results reach
        // this activity.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera whenever the screen leaves the foreground, so the next resume, or
        // another app, can open it.
        scannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        Intent data = new Intent();
        data.putExtra("DATA", rawResult.getText());
        data.putExtra("CODETYPE", rawResult.getBarcodeFormat().toString());
        // setResult followed by finish delivers the text and format to the caller's
        // onActivityResult.
        setResult(RESULT_OK, data);
        finish();
    }
}
