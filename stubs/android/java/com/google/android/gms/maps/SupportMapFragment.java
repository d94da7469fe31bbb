// Stand-in for SupportMapFragment of the Google Maps SDK (play-services-maps), which needs Google
// Play services and cannot work here. Written from MapsActivity's use: a Fragment placed in a layout
// by <fragment android:name=...>, whose getMapAsync posts onMapReady to the main thread with this
// fragment's GoogleMap. The map draws no tiles; its view is an empty frame. The GoogleMap records
// the markers and camera moves so that a test can read them (getMapAsync from the test gives the
// same map).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }
}
