/*
 * Places a DevicesFragment directly in the activity's content view, without a layout of its own.
 */
package br.inf.gr.lidercar;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import br.inf.gr.lidercar.Fragment.DevicesFragment;

/**
 * Hosts the device list.
 */
public class DevicesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the existing fragment, so adding another
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new DevicesFragment()).commit();
        }
    }
}
