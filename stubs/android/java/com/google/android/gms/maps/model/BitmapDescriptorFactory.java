// Stand-in for BitmapDescriptorFactory of the Google Maps SDK (play-services-maps), which needs
// Google Play services and cannot work here. Written from MapsActivity's one call, defaultMarker().
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker() {
        return new BitmapDescriptor();
    }
}
