// Stand-in for CameraUpdateFactory of the Google Maps SDK (play-services-maps), which needs Google
// Play services and cannot work here. Written from MapsActivity's one call, newCameraPosition.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition);
    }
}
