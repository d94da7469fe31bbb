// Stand-in for GoogleMap of the Google Maps SDK (play-services-maps), which needs Google Play
// services and cannot work here. Written from MapsActivity's calls addMarker and animateCamera.
// Nothing is drawn: the map records what the app did. Test hooks: getMarkers() (markers added, in
// order, each with its current position), getCameraMoves() (every camera position applied, in order)
// and getCameraPosition() (the last one, or null before any move).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<CameraPosition> mCameraMoves = new ArrayList<>();

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    public void animateCamera(CameraUpdate update) {
        mCameraMoves.add(update.cameraPosition);
    }

    public CameraPosition getCameraPosition() {
        return mCameraMoves.isEmpty() ? null : mCameraMoves.get(mCameraMoves.size() - 1);
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(mMarkers);
    }

    public List<CameraPosition> getCameraMoves() {
        return Collections.unmodifiableList(mCameraMoves);
    }
}
