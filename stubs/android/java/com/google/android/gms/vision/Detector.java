// Stand-in for Detector of the Google Mobile Vision API (play-services-vision), which needs Google
// Play services and cannot work here. Written from ParentsQRCodeAttendanceActivity's use:
// setProcessor with a Detector.Processor whose receiveDetections reads
// Detections.getDetectedItems(), and release(), which releases the processor. Subclasses hand detections to the processor through
// receiveFrameDetections (BarcodeDetector.deliver does, for tests).
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {

        private final SparseArray<T> mItems;

        public Detections(SparseArray<T> items) {
            mItems = items;
        }

        public SparseArray<T> getDetectedItems() {
            return mItems;
        }
    }

    private Processor<T> mProcessor;

    public void setProcessor(Processor<T> processor) {
        mProcessor = processor;
    }

    public void release() {
        if (mProcessor != null) {
            mProcessor.release();
        }
    }

    protected void receiveFrameDetections(SparseArray<T> items) {
        if (mProcessor != null) {
            mProcessor.receiveDetections(new Detections<T>(items));
        }
    }
}
