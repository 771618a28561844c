/*
 * Shows one recorded position of a device on a Google map as a single marker with a custom info
 * window. onCreate reads the device and position ids from the launching intent, starts the
 * position request and asks the fragment for its map, and these two can finish in either order.
 * drawMarker is where they meet: while the map is still null it parks positions in waiting, and
 * onMapReady replays them once the map exists. Drawing a marker also centres the camera on it,
 * dismisses the loading dialog and points the street-view button at that marker's coordinates.
 */
package br.inf.gr.lidercar;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.style.ImageSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.inf.gr.lidercar.APIService.WebService;
import br.inf.gr.lidercar.APIService.WebServiceCallback;
import br.inf.gr.lidercar.Model.Position;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

public class StopPosition extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Set from intent extras in onCreate; deviceName becomes the title of every marker drawn.
     */
    public String startFrom, endTo, start, deviceName;
    private ToggleButton streetView, mapLayer;
    private GoogleMap map;
    private long deviceId;
    private ProgressDialog progress;
    /**
     * Positions that arrived before the map was ready, kept in arrival order until onMapReady
     * draws them.
     */
    private final List<Position> waiting = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stop_position);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        streetView = findViewById(R.id.street_view);
        ImageSpan buttonIcon = new ImageSpan(this, R.drawable.ic_street);
        streetView.setBackgroundDrawable(buttonIcon.getDrawable());
        mapLayer = findViewById(R.id.map_layer);
        ImageSpan mapIcon = new ImageSpan(this, R.drawable.satellite_on);
        mapLayer.setBackgroundDrawable(mapIcon.getDrawable());
        // The ids arrive as decimal strings and are parsed here, so a missing or non-numeric
        // "device_Id" or "posId" extra makes Long.parseLong throw before anything is shown.
        deviceId = Long.parseLong(getIntent().getStringExtra("device_Id"));
        deviceName = getIntent().getStringExtra("name");
        startFrom = getIntent().getStringExtra("startTimeMap");
        endTo = getIntent().getStringExtra("endTimeMap");
        long posId = Long.parseLong(getIntent().getStringExtra("posId"));
        // Cancelable, so the user can close it with back; otherwise it stays up until the first
        // marker is drawn.
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        progress.show();
        // The request can finish before onMapReady runs; drawMarker then keeps the position
        // waiting, and onMapReady draws it.
        fetchPosition(deviceId, posId);
        // Map and position load in parallel; the marker is drawn once both have completed,
        // whichever comes first.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView1);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
        // A ToggleButton flips its checked state before its click listener runs, so updateMapType
        // reads the new state.
        mapLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateMapType();
            }
        });

    }

    /**
     * Maps the toggle to a map type. Checked gives hybrid satellite imagery and shows the
     * satellite_off icon, and unchecked gives the normal map and shows satellite_on. Before the
     * map is ready it returns without changing anything, even though the toggle has already
     * flipped.
     */
    private void updateMapType() {
        if (map == null)
            return;
        if (mapLayer.isChecked()) {
            ImageSpan mapIcon = new ImageSpan(Objects.requireNonNull(getApplicationContext()), R.drawable.satellite_off);
            mapLayer.setBackgroundDrawable(mapIcon.getDrawable());
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            ImageSpan mapIcon = new ImageSpan(Objects.requireNonNull(getApplicationContext()), R.drawable.satellite_on);
            mapLayer.setBackgroundDrawable(mapIcon.getDrawable());
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Must be set before the replay below, because drawMarker checks this field: from here on,
        // results are drawn directly instead of queued.
        map = googleMap;
        map.getUiSettings().setZoomControlsEnabled(false);
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                map.setTrafficEnabled(false);

            }
        });
        // Draws the positions that fetchPosition delivered before the map existed.
        for (Position position : waiting) {
            drawMarker(position);
        }

    }

    /**
     * Requests the positions for deviceId and posId through the application's shared service. Each
     * non-null entry in the body goes to drawMarker, so a null body or an empty list draws nothing
     * and leaves the dialog up.
     */
    public void fetchPosition(final long deviceId, final long posId) {
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {

            @Override
            public void onServiceReady(OkHttpClient httpClient, Retrofit retrofit, WebService webService) {
                webService.getPositions(deviceId, posId)
                        .enqueue(new WebServiceCallback<List<Position>>(StopPosition.this.getApplicationContext()) {
                            @Override
                            public void onSuccess(Response<List<Position>> response) {
                                if (response.body() != null)
                                    for (Position position : response.body()) {
                                        if (position != null) {
                                            drawMarker(position);
                                        }
                                    }
                            }
                        });
            }

            @Override
            public boolean onFailure() {
                return false;
            }
        });
    }

    public void drawMarker(final Position position) {
        if (map == null) {
            waiting.add(position);
            return;
        }
        // Treats the reported speed as knots, since 1 knot is 1.852 km/h; a speed of 10 shows as
        // 18.5 km/h.
        double speed = 1.852 * position.getSpeed();
        // 12-hour clock with an AM/PM marker, using the device's default locale and time zone.
        SimpleDateFormat displayFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");
        String address = position.getAddress();
        // Until an address has been resolved, the snippet shows the loading text in its place.
        if (address == null) {
            address = getString(R.string.app_loading);
        }
        final double latitude = position.getLatitude();
        final double longitude = position.getLongitude();

        BitmapDrawable bitmapDraw = (BitmapDrawable) getResources().getDrawable(R.drawable.event_marker);
        Bitmap b = bitmapDraw.getBitmap();
        // The marker image is scaled to 80 by 80 pixels without filtering.
        Bitmap smallMarker = Bitmap.createScaledBitmap(b, 80, 80, false);
        // Speed, fix time and address are joined with line breaks. The info window adapter below
        // shows them in a TextView as the details text.
        String snippet = getString(R.string.speed) + ": " + String.format("%.1f", speed) + " km/h" + "\n" + getString(R.string.last_update) + ": " + displayFormat.format(position.getFixTime()) + "\n" + getString(R.string.address) + ": " + address;
        map.addMarker(new MarkerOptions()
                .position(new LatLng(latitude, longitude))
                .title(deviceName)
                .snippet(snippet)
                .icon(BitmapDescriptorFactory.fromBitmap(smallMarker)));

        // Every drawn position moves the camera to itself at zoom 14, so when several arrive, the
        // last one drawn ends up centred.
        LatLng location = new LatLng(position.getLatitude(), position.getLongitude());
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(location)      // Sets the center of the map to the stop location
                .zoom(14)                   // Sets the zoom
                .build();                   // Creates a CameraPosition from the builder
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        // getInfoWindow returns a complete view, so the map uses it as the whole window and does
        // not ask getInfoContents.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                View v = getLayoutInflater().inflate(R.layout.view_info, null);
                TextView title = v.findViewById(R.id.title);
                TextView details = v.findViewById(R.id.details);
                title.setText(marker.getTitle());
                details.setText(marker.getSnippet());
                return v;

            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });
        // The first marker drawn ends the loading dialog.
        progress.dismiss();
        // The listener is replaced on every draw, so street view opens at the coordinates of the
        // most recently drawn marker, passed as strings.
        streetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), StreetViewActivity.class);
                intent.putExtra("latitude", String.valueOf(latitude));
                intent.putExtra("longitude", String.valueOf(longitude));
                startActivity(intent);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button

        switch (item.getItemId()) {
            case android.R.id.home:
                StopPosition.this.finish();
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);

    }
}
