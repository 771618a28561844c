// Stand-in for Google's maps renderer (no Google Play services here): see README, "Stand-ins".
// The stand-in draws no controls, so there is nothing to switch.
package com.google.android.gms.maps;

public class UiSettings {

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
