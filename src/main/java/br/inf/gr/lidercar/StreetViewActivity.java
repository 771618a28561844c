/*
 * Parses the two coordinate extras and attaches a Street View panorama fragment over the whole
 * content area. Once the panorama is ready, it moves to that point.
 */
package br.inf.gr.lidercar;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

/**
 * Shows the street-level panorama at the "latitude" and "longitude" extras.
 */
public class StreetViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both extras must be present as decimal strings, such as "-23.5512", for parsing to
        // succeed.
        final LatLng position = new LatLng(Double.parseDouble(getIntent().getStringExtra("latitude")),
                Double.parseDouble(getIntent().getStringExtra("longitude")));
        SupportStreetViewPanoramaFragment fragment = new SupportStreetViewPanoramaFragment();
        // commitNow attaches the fragment synchronously, so it is in place before the panorama is
        // requested from it.
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.getStreetViewPanoramaAsync(panorama -> panorama.setPosition(position));
    }
}
