// Stand-in for CameraUpdate of the Google Maps SDK (play-services-maps), which needs Google Play
// services and cannot work here. Written from MapsActivity's use: made by
// CameraUpdateFactory.newCameraPosition and passed to GoogleMap.animateCamera; it holds the position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition cameraPosition;

    CameraUpdate(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }
}
