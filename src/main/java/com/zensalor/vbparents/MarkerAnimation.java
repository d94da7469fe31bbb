/*
 * Moves a map marker from its current position to a target over DURATION_MS by reposting a
 * Runnable on the main looper. Each step places the marker at an eased fraction through the
 * supplied LatLngInterpolator.
 */
package com.zensalor.vbparents;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Moves a map marker smoothly from where it is to a new position on the UI thread.
 */
public class MarkerAnimation {
    /**
     * Length of the move in milliseconds. It is a float so that the elapsed-time division gives a
     * fractional t.
     */
    static final float DURATION_MS = 2000;

    public static void animateMarkerToGB(final Marker marker, final LatLng finalPosition, final LatLngInterpolator latLngInterpolator) {
        // Captured once, so every step interpolates from the original start, not from the previous
        // step.
        final LatLng startPosition = marker.getPosition();
        final Handler handler = new Handler(Looper.getMainLooper());
        final long start = SystemClock.uptimeMillis();
        final Interpolator interpolator = new AccelerateDecelerateInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Clamped to 1. For example, 500 ms in gives t = 0.25, which the
                // accelerate-decelerate curve turns into about 0.15 of the way.
                float t = Math.min(1f, (SystemClock.uptimeMillis() - start) / DURATION_MS);
                if (t < 1f) {
                    marker.setPosition(latLngInterpolator.interpolate(interpolator.getInterpolation(t), startPosition, finalPosition));
                    // About 60 steps a second until the duration is over.
                    handler.postDelayed(this, 16);
                }
                else {
                    // The last step sets the target itself, so the marker ends exactly there.
                    marker.setPosition(finalPosition);
                }
            }
        });
    }
}
