// Stand-in for Google's street view (no Google Play services here): see README, "Stand-ins".
package com.google.android.gms.maps;

public interface OnStreetViewPanoramaReadyCallback {
    void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
