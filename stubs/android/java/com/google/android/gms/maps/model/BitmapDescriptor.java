// Stand-in for BitmapDescriptor of the Google Maps SDK (play-services-maps), which needs Google Play
// services and cannot work here. Written from MapsActivity's use: the marker icon that
// BitmapDescriptorFactory.defaultMarker() gives; nothing is drawn, so it holds nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
