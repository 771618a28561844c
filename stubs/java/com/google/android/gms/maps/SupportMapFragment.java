// Stand-in for Google's maps renderer (no Google Play services here): see README, "Stand-ins".
// The map draws nothing; its view holds only the info window of the marker last asked to show one.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        map = new GoogleMap(view);
        return view;
    }

    /** Hands the map to the callback on the main thread once its view is attached to a window, as a real map loads. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        getView().post(() -> callback.onMapReady(map));
    }
}
