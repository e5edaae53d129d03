/*
 * STAND-IN for the scanner screen of zxing's Barcode Scanner app, which no package registry serves.
 * Written for this project from QRCameraActivity's use of it: only what that subclass calls.
 * While resumed it opens the back camera, takes its preview frames, decodes each one with zxing core
 * and hands a hit to handleDecode, which QRCameraActivity overrides. No viewfinder, beep or history.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * Decodes every preview frame, so a barcode kept in view calls handleDecode repeatedly.
 */
public class CaptureActivity extends Activity implements Camera.PreviewCallback {
    private Camera camera;
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onResume() {
        super.onResume();
        camera = Camera.open();
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            // Always passes null as the bitmap, unlike zxing's app, which supplies the scanned
            // image on a live scan.
            handleDecode(reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))), null);
        } catch (ReaderException e) {
            // no barcode in this frame: wait for the next one
        } finally {
            reader.reset();
        }
    }

    /** Called with each decoded barcode; the scanner screen stays open unless the subclass closes it. */
    public void handleDecode(Result rawResult, Bitmap barcode) {
    }
}
