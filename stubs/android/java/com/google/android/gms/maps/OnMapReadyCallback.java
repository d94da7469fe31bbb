// Stand-in for OnMapReadyCallback of the Google Maps SDK (play-services-maps), which needs Google
// Play services and cannot work here. Written from MapsActivity's use: SupportMapFragment.getMapAsync
// calls onMapReady with the map.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
