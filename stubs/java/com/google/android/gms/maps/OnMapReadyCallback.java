// Stand-in for Google's maps renderer (no Google Play services here): see README, "Stand-ins".
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
