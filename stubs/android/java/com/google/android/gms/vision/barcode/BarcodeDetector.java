// Stand-in for BarcodeDetector of the Google Mobile Vision API (play-services-vision), which needs
// Google Play services and cannot work here. Written from ParentsQRCodeAttendanceActivity's calls:
// new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.ALL_FORMATS).build() and
// setProcessor (Detector). A camera is a device, so the detections it would see come from a test:
// deliver("value", ...) hands the registered processor one frame's Detections holding one QR code
// Barcode per value (keys 0..n-1), on the calling thread, as the detector would from its own thread.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;

public class BarcodeDetector extends Detector<Barcode> {

    private BarcodeDetector() {
    }

    public void deliver(String... values) {
        SparseArray<Barcode> barcodes = new SparseArray<>();
        for (int i = 0; i < values.length; i++) {
            barcodes.append(i, new Barcode(Barcode.QR_CODE, values[i], values[i]));
        }
        receiveFrameDetections(barcodes);
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
