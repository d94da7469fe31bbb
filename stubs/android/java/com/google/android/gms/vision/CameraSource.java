// Stand-in for CameraSource of the Google Mobile Vision API (play-services-vision), which needs
// Google Play services and cannot work here. Written from ParentsQRCodeAttendanceActivity's calls:
// the Builder (setFacing, setRequestedPreviewSize, setAutoFocusEnabled, build), start(SurfaceHolder)
// and stop() (release() stops it too), with CAMERA_FACING_BACK. A camera is a device: start opens
// none and shows nothing, it only marks the source as running (isRunning(), for tests); frames never
// come from here, a test feeds them through BarcodeDetector.deliver.
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource {

    public static final int CAMERA_FACING_BACK = 0;

    private boolean mRunning;

    private CameraSource() {
    }

    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        mRunning = true;
        return this;
    }

    public void stop() {
        mRunning = false;
    }

    public void release() {
        stop();
    }

    public boolean isRunning() {
        return mRunning;
    }

    public static class Builder {

        public Builder(Context context, Detector<?> detector) {
        }

        public Builder setFacing(int facing) {
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource();
        }
    }
}
