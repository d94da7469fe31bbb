// Stand-in for Barcode of the Google Mobile Vision API (play-services-vision), which needs Google
// Play services and cannot work here. Written from ParentsQRCodeAttendanceActivity's use: the
// ALL_FORMATS constant for the detector and the displayValue of a detected code (rawValue and
// format are filled alike by BarcodeDetector.deliver).
package com.google.android.gms.vision.barcode;

public class Barcode {

    public static final int ALL_FORMATS = 0;
    public static final int QR_CODE = 256;

    public int format;
    public String rawValue;
    public String displayValue;

    public Barcode(int format, String rawValue, String displayValue) {
        this.format = format;
        this.rawValue = rawValue;
        this.displayValue = displayValue;
    }
}
