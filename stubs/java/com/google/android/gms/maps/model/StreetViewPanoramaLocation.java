// Stand-in for Google's street view (no Google Play services here): see README, "Stand-ins".
package com.google.android.gms.maps.model;

public class StreetViewPanoramaLocation {

    public final LatLng position;

    public StreetViewPanoramaLocation(LatLng position) {
        this.position = position;
    }
}
