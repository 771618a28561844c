// Stand-in for Google's street view (no Google Play services here): see README, "Stand-ins".
// It keeps the position it is sent to and draws no imagery.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

public class StreetViewPanorama {

    private StreetViewPanoramaLocation location;

    public void setPosition(LatLng position) {
        location = new StreetViewPanoramaLocation(position);
    }

    public StreetViewPanoramaLocation getLocation() {
        return location;
    }
}
