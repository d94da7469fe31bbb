// Stand-in for Marker of the Google Maps SDK (play-services-maps), which needs Google Play services
// and cannot work here. Written from the app's use: GoogleMap.addMarker returns it, MapsActivity
// keeps it, and MarkerAnimation moves it through getPosition/setPosition. A test reads the position.
package com.google.android.gms.maps.model;

public final class Marker {

    private LatLng mPosition;

    public Marker(MarkerOptions options) {
        mPosition = options.getPosition();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }
}
