/*
 * Shows a MapFragment filling the activity's content area.
 */
package br.inf.gr.lidercar;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import br.inf.gr.lidercar.Fragment.MapFragment;

/**
 * Hosts the map screen.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the earlier MapFragment, so adding it again
        // would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MapFragment()).commit();
        }
    }
}
