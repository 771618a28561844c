/*
 * Shows one device on a Google map and keeps it refreshed while the screen is in the foreground.
 * The device id comes from the launching intent. Each poll runs fetchInfo, which keeps only the
 * matching device from the device list and passes its position id to fetchPos; fetchPos stores the
 * returned positions, and drawMarker then places or moves the marker, recentres the camera and
 * fills the info panel. The devices, positions and markers arrays and the map field are shared by
 * these steps; drawMarker does nothing until onMapReady has set the map, and onMapReady then draws
 * any position already stored. A timer drives the polling; onPause cancels it and onResume starts
 * a new one.
 */
package br.inf.gr.lidercar;

import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.style.ImageSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;

import br.inf.gr.lidercar.APIService.WebService;
import br.inf.gr.lidercar.APIService.WebServiceCallback;
import br.inf.gr.lidercar.Dialog.ReportConfigure;
import br.inf.gr.lidercar.Dialog.SendDeviceCommand;
import br.inf.gr.lidercar.Fragment.MapFragment;
import br.inf.gr.lidercar.Model.ConfigModel;
import br.inf.gr.lidercar.Model.Device;
import br.inf.gr.lidercar.Model.Position;
import br.inf.gr.lidercar.Repository.ConfigRepository;
import br.inf.gr.lidercar.Util.GerarIcone;
import br.inf.gr.lidercar.Util.Tools;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Implementing OnMapReadyCallback lets onCreate pass this activity to getMapAsync, so the map
 * arrives later through onMapReady.
 */
public class TrackDeviceActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Keyed by device id. fetchInfo only ever puts the device whose id equals device_id, so
     * drawMarker skips positions for any other device.
     */
    private LongSparseArray<Device> devices = new LongSparseArray<>();
    /**
     * Keyed by each position's own device id; fetchPos and drawMarker both overwrite the entry
     * with the newest position.
     */
    private LongSparseArray<Position> positions = new LongSparseArray<>();
    /**
     * One marker per device id, created on the first draw and then moved in place by later draws.
     */
    private LongSparseArray<Marker> markers = new LongSparseArray<>();
    private ConfigModel configuracoes;
    private ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Shown at the end of onCreate and dismissed by whichever callback finishes first, on success
     * or on failure.
     */
    private ProgressDialog progress;
    /**
     * Replaced on every startPolling call, because a cancelled java.util.Timer cannot schedule new
     * tasks.
     */
    private Timer timer;
    /**
     * Set only in onPause, so onResume restarts polling after a pause but not on the first resume,
     * when onCreate has already started it.
     */
    private boolean paused;
    /**
     * Parsed from the "deviceId" string extra; every lookup in the three arrays uses it.
     */
    private long device_id;
    private GerarIcone gerarIcone;
    private Tools tools = new Tools();
    /**
     * Null until onMapReady; updateTraffic, updateMapType and drawMarker all return early while it
     * is null.
     */
    private GoogleMap map;
    private ToggleButton traffic, mapLayer, StopResumeButton, direction, streetView, share, routes;
    private FragmentTransaction fragmentTransaction;
    private ReportConfigure reportConfigure;
    /**
     * Elapsed time since the last fix, as text, rebuilt by drawMarker on each draw and shown in
     * the status line.
     */
    private String diff;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_device);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // setSupportActionBar has just run, so the action bar exists here; the up arrow is handled
        // in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        final ConfigRepository settingsRepository = new ConfigRepository(getApplicationContext());
        configuracoes = settingsRepository.GetConfig("configuracoes");
        gerarIcone = new GerarIcone();
        traffic = findViewById(R.id.layer_traffic);
        mapLayer = findViewById(R.id.map_layer);
        StopResumeButton = findViewById(R.id.device_info);
        streetView = findViewById(R.id.street_view);
        direction = findViewById(R.id.direction);
        routes = findViewById(R.id.device_routes);
        share = findViewById(R.id.share);

        // The map fragment is declared in the layout; if it is found, getMapAsync calls onMapReady
        // once the map is ready.
        final SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager()
                .findFragmentById(R.id.mapView1);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        // The initial images show the state a tap will switch to, matching the unchecked toggles:
        // traffic_light_on while traffic is off and satellite_on while the normal map is shown.
        ImageSpan imageSpan = new ImageSpan(Objects.requireNonNull(getApplicationContext()), R.drawable.traffic_light_on);
        traffic.setBackgroundDrawable(imageSpan.getDrawable());

        imageSpan = new ImageSpan(getApplicationContext(), R.drawable.satellite_on);
        mapLayer.setBackgroundDrawable(imageSpan.getDrawable());

        imageSpan = new ImageSpan(getApplicationContext(), R.drawable.ic_info);
        StopResumeButton.setBackgroundDrawable(imageSpan.getDrawable());

        imageSpan = new ImageSpan(getApplicationContext(), R.drawable.ic_menu_share);
        share.setBackgroundDrawable(imageSpan.getDrawable());

        imageSpan = new ImageSpan(getApplicationContext(), R.drawable.ic_direction);
        direction.setBackgroundDrawable(imageSpan.getDrawable());

        imageSpan = new ImageSpan(getApplicationContext(), R.drawable.ic_street);
        streetView.setBackgroundDrawable(imageSpan.getDrawable());

        imageSpan = new ImageSpan(getApplicationContext(), R.drawable.ic_report);
        routes.setBackgroundDrawable(imageSpan.getDrawable());

        streetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the first position there is no place to show.
                if (positions.get(device_id) == null) {
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), StreetViewActivity.class);
                // Coordinates travel to StreetViewActivity as strings under "latitude" and
                // "longitude".
                intent.putExtra("latitude", String.valueOf(positions.get(device_id).getLatitude()));
                intent.putExtra("longitude", String.valueOf(positions.get(device_id).getLongitude()));
                startActivity(intent);
            }
        });

        // Opens the SendDeviceCommand dialog for this device, passing its id as a string under
        // "deviceID"; this does not wait for any data to load.
        StopResumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putString("deviceID", String.valueOf(device_id));
                fragmentTransaction = getFragmentManager().beginTransaction();
                SendDeviceCommand sendDeviceCommand = new SendDeviceCommand();
                sendDeviceCommand.setArguments(args);
                sendDeviceCommand.show(fragmentTransaction, "sendDeviceCommand_tag");
            }
        });

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the first marker there is nothing to share.
                if (markers.get(device_id) == null) {
                    return;
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // devices.get is not checked here because a marker exists only after drawMarker
                // found the device in devices.
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        tools.CompartilharRota(
                                markers.get(device_id).getPosition().latitude,
                                markers.get(device_id).getPosition().longitude,
                                devices.get(device_id).getName(),
                                devices.get(device_id).getContact()
                        ));
                sendIntent.setType("text/plain");
                Intent shareIntent = Intent.createChooser(sendIntent, null);
                startActivity(shareIntent);
            }
        });

        direction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markers.get(device_id) == null) {
                    return;
                }
                // Builds a maps directions URL with api=1 and the marker's "latitude,longitude" as
                // destination; the empty path segment adds a trailing slash after "dir".
                Uri gmmIntentUri = new Uri.Builder()
                        .scheme("https")
                        .authority("www.google.com")
                        .appendPath("maps")
                        .appendPath("dir")
                        .appendPath("")
                        .appendQueryParameter("api", "1")
                        .appendQueryParameter("destination", markers.get(device_id).getPosition().latitude +
                                "," + markers.get(device_id).getPosition().longitude)
                        .build();
                // ACTION_VIEW on the URL lets the system choose a maps app or a browser to open
                // it.
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                startActivity(mapIntent);
            }
        });

        traffic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTraffic();
            }
        });

        mapLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateMapType();
            }
        });

        routes.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 // The report needs the device's name, known once the device has loaded.
                 if (devices.get(device_id) == null) {
                     return;
                 }
                 Bundle args = new Bundle();
                 args.putString("deviceID", String.valueOf(device_id));
                 args.putString("name", devices.get(device_id).getName());
                 fragmentTransaction = getFragmentManager().beginTransaction();
                 reportConfigure = new ReportConfigure();
                 reportConfigure.setArguments(args);
                 reportConfigure.show(fragmentTransaction, "Report_Configure");
             }
         });

        // The dialog is cancelable, so the user can dismiss it if no response ever arrives.
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        progress.show();

        // Long.parseLong throws NumberFormatException if the extra is missing or not a number, so
        // the launching screen must always supply it.
        device_id = Long.parseLong(getIntent().getStringExtra("deviceId"));

        fetchInfo();

        startPolling();
    }

    /**
     * Starts a new timer whose task runs on the Timer's own thread at once and then with a period
     * of 10000 ms, i.e. one refresh every 10 seconds. Only the request is started there; the view
     * work happens in the response callbacks.
     */
    private void startPolling() {
        // scheduleAtFixedRate with delay 0 makes the first fetch run as soon as the timer thread
        // starts.
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                fetchInfo();
            }
        }, 0, 10000);
    }

    /**
     * Turns the traffic layer on or off to match the toggle. The button shows the "off" image
     * while traffic is enabled, so it indicates the action a tap will take. It does nothing until
     * the map is ready, which then applies the toggle's state.
     */
    private void updateTraffic() {
        if (map == null)
            return;
        if (traffic.isChecked()) {
            // isChecked() is true in this branch, so traffic is switched on.
            map.setTrafficEnabled(traffic.isChecked());
            Toast.makeText(this, "Traffic Enabled", Toast.LENGTH_SHORT).show();
            ImageSpan imageSpan = new ImageSpan(this, R.drawable.traffic_light_off);
            traffic.setBackgroundDrawable(imageSpan.getDrawable());
        }else{
            map.setTrafficEnabled(false);
            ImageSpan imageSpan = new ImageSpan(this, R.drawable.traffic_light_on);
            traffic.setBackgroundDrawable(imageSpan.getDrawable());
        }
    }

    /**
     * Shows the hybrid map while the toggle is checked and the normal map otherwise, swapping the
     * button image so it shows the layer a tap will choose. It does nothing until the map is
     * ready.
     */
    private void updateMapType() {
        if (map == null)
            return;
        if (mapLayer.isChecked()){
            ImageSpan imageSpan = new ImageSpan(getApplicationContext(), R.drawable.satellite_off);
            mapLayer.setBackgroundDrawable(imageSpan.getDrawable());
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }else{
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            ImageSpan imageSpan = new ImageSpan(getApplicationContext(), R.drawable.satellite_on);
            mapLayer.setBackgroundDrawable(imageSpan.getDrawable());
        }
    }

    /**
     * Gets the web service asynchronously from MainApplication, requests the full device list and
     * keeps only the device whose id equals device_id. That device's positionId is then handed to
     * fetchPos, so positions are requested only after the device itself has loaded.
     */
    public void fetchInfo() {
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {

            @Override
            public void onServiceReady(OkHttpClient service_client, Retrofit service_restAdapter, WebService service) {

                service.getDevices().enqueue(new WebServiceCallback<List<Device>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(final Response<List<Device>> response) {
                        // A null body leaves everything as it is; the dialog stays until a
                        // failure, a later poll or the user dismisses it.
                        if (response.body() != null) {
                            for (Device device: response.body()) {
                                if (device != null) {
                                    // Every device in the list with the tracked id is stored and
                                    // triggers its own fetchPos, so duplicates in the list lead to
                                    // duplicate position requests.
                                    if (device.getId() == device_id){
                                        devices.put(device.getId(), device);
                                        fetchPos(device.getPositionId(), device_id);
                                        // The dialog closes once the device is found, before its
                                        // position has arrived.
                                        progress.dismiss();
                                    }
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public boolean onFailure() {
                // Closes the loading dialog so a failed service lookup does not leave it on
                // screen.
                progress.dismiss();
                return false;
            }
        });
    }

    /**
     * Requests the positions for device id and position posId and stores each non-null one under
     * its own device id. Each stored entry triggers drawMarker with the whole response list, so a
     * list of two positions is drawn twice.
     */
    public void fetchPos(final long posId, final long id) {

        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {

            @Override
            public void onServiceReady(OkHttpClient service_client, Retrofit service_restAdapter, WebService service) {

                service.getPositions(id, posId).enqueue(new WebServiceCallback<List<Position>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(final Response<List<Position>> response) {


                        if (response.body() != null) {
                            for (Position position : response.body()) {
                                if (position != null) {
                                    positions.put(position.getDeviceId(), position);
                                    drawMarker(response.body());
                                    progress.dismiss();
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public boolean onFailure() {
                progress.dismiss();
                return false;
            }
        });

    }

    /**
     * Recentres the map on the stored position of deviceId without changing the zoom. If no
     * position has been stored yet, it shows "No Data" and returns.
     */
    private void moveCamera(long deviceId) {
        Position p = null;
        CameraPosition cameraPosition = null;

        // Only the emptiness of the whole array is checked here, not whether deviceId itself has
        // an entry.
        if (!positions.isEmpty()) {
            p = positions.get(deviceId);
        }else{
            Toast.makeText(this, "No Data", Toast.LENGTH_SHORT).show();
            progress.dismiss();
            return;
        }
        // Keep the current zoom level while recentering on the device
        Float currentZoom = map.getCameraPosition().zoom;
        if (p != null)
            cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(p.getLatitude(), p.getLongitude()))
                    .zoom(currentZoom)
                    .build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        progress.dismiss();
    }

    /**
     * For each position it recentres the camera, skips devices not in devices, works out the age
     * of the fix, picks the marker icon from category and status, then creates or moves the marker
     * and refreshes the info panel. The panel always shows the tracked device's data, whichever
     * position is being drawn.
     */
    private void drawMarker(List<Position> response) {
        Drawable mImage;
        int image_id;

        // Until the map is ready the positions are only stored; onMapReady draws them.
        if (map == null) {
            return;
        }

        if (response != null) {
            for (Position position : response) {
                Bitmap image = null;
                Bitmap smallMarker = null;
                // A stored latitude of exactly 0 is taken as no fix, and the camera is left where
                // it is.
                if (positions.get(device_id).getLatitude() != 0) {
                    moveCamera(device_id);
                }
                long deviceId = position.getDeviceId();
                if (devices.containsKey(deviceId)) {
                    LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
                    Marker deviceMarker = markers.get(deviceId);
                    // Speed is reported in knots; convert to km/h
                    double speed = position.getSpeed() * 1.852;

                    int day;
                    int hour;
                    int minute;
                    int second;

                    Date current_time = new Date();
                    Date fixed_time = position.getFixTime();
                    // The age is split into whole days, hours, minutes and seconds by subtracting
                    // each unit in turn. For example 90061000 ms gives 1 day, then 3661000 ms
                    // gives 1 hour, then 61000 ms gives 1 minute, leaving 1 second.
                    long diff_in_ms = current_time.getTime() - fixed_time.getTime();
                    day = (int) TimeUnit.MILLISECONDS.toDays(diff_in_ms);
                    diff_in_ms -= TimeUnit.DAYS.toMillis(day);

                    hour = (int) TimeUnit.MILLISECONDS.toHours(diff_in_ms);
                    diff_in_ms -= TimeUnit.HOURS.toMillis(hour);

                    minute = (int) TimeUnit.MILLISECONDS.toMinutes(diff_in_ms);
                    diff_in_ms -= TimeUnit.MINUTES.toMillis(minute);

                    second = (int) TimeUnit.MILLISECONDS.toSeconds(diff_in_ms) % 60;

                    String s_day = Long.toString(day);
                    String s_hour = Long.toString(hour);
                    String s_minute = Long.toString(minute);
                    String s_second = Long.toString(second);

                    // Days are shown only when non-zero and hours only when days are zero and
                    // hours non-zero; 125000 ms gives "2min 5sec " and the 90061000 ms example
                    // gives "1days 1hr 1min 1sec ".
                    if (day == 0 && !(hour == 0)) {
                        diff = s_hour + "hr " + s_minute + "min " + s_second + "sec ";
                    } else if (day == 0) {
                        diff = s_minute + "min " + s_second + "sec ";
                    } else {
                        diff = s_day + "days " + s_hour + "hr " + s_minute + "min " + s_second + "sec ";
                    }

                    // The order of these checks matters. An online device under 3 km/h is static
                    // regardless of its age; otherwise it is static once the fix is at least a
                    // minute old in total, and moving before that.
                    // The drawable name is built as "marker_<category>_<state>". getIdentifier
                    // returns 0 when no drawable has that name, so a category without icons (or
                    // none) takes the "marker_default_" icons, as on the map.
                    String category = devices.get(deviceId).getCategory();
                    // Only the "_static" icon is looked up when falling back, so a category needs
                    // that drawable to keep its own icons.
                    if (getResources().getIdentifier("marker_" + category + "_static", "drawable", getPackageName()) == 0) {
                        category = "default";
                    }
                    if (Objects.equals(devices.get(deviceId).getStatus(), "online") && speed < 3){
                        image_id = getResources().getIdentifier("marker_" + category + "_static", "drawable", getPackageName());
                    }else if (Objects.equals(devices.get(deviceId).getStatus(), "online") && (day > 0 || hour > 0 || minute >= 1)){
                        image_id = getResources().getIdentifier("marker_" + category + "_static", "drawable", getPackageName());
                    }else if (Objects.equals(devices.get(deviceId).getStatus(), "online") && minute < 1){
                        image_id = getResources().getIdentifier("marker_" + category + "_online", "drawable", getPackageName());
                    }else if (Objects.equals(devices.get(deviceId).getStatus(), "unknown")){
                        image_id = getResources().getIdentifier("marker_" + category + "_static", "drawable", getPackageName());
                    }else{
                        image_id = getResources().getIdentifier("marker_" + category + "_offline", "drawable", getPackageName());
                    }

                    mImage = getDrawable(image_id);
                    //noinspection ConstantConditions
                    if (mImage != null) {
                        // The cast requires the chosen drawable to be a bitmap drawable.
                        image = ((BitmapDrawable) mImage).getBitmap();
                    }

                    if (image != null) {
                        // Icons are scaled to 90 by 90 pixels without filtering, so every marker
                        // has the same size whatever the source image.
                        smallMarker = Bitmap.createScaledBitmap(image, 90, 90, false);
                    }

                    // The course becomes the marker rotation, and flat markers turn with the map
                    // rather than the screen.
                    float direction = (float) position.getCourse();
                    //noinspection ConstantConditions
                    if (deviceMarker == null) {
                            deviceMarker = map.addMarker(new MarkerOptions()
                                    .position(latLng)
                                    .flat(true)
                                    .title(devices.get(deviceId).getName())
                                    .icon(BitmapDescriptorFactory.fromBitmap(smallMarker))
                                    .rotation(direction));
                            markers.put(deviceId, deviceMarker);
                    } else {
                        // An existing marker is moved with MapFragment.animateMarker, and its icon
                        // and title are refreshed because status and name can change between
                        // polls.
                        MapFragment.animateMarker(latLng, deviceMarker, direction);
                        deviceMarker.setIcon(BitmapDescriptorFactory.fromBitmap(smallMarker));
                        deviceMarker.setFlat(true);
                        deviceMarker.setTitle(devices.get(deviceId).getName());
                    }
                    //noinspection ConstantConditions
                    deviceMarker.setTag(devices.get(deviceId).getId());
                    positions.put(deviceId, position);

                    Position p = positions.get(device_id);
                    double mSpeed = p.getSpeed() * 1.852;
                    // One decimal in the default locale, so 18.52 km/h shows as "18.5", or "18,5"
                    // in locales that use a decimal comma.
                    String s_Speed = String.format("%.1f", mSpeed);
                    String alerta, dados_endereco;

                    // Same order of checks as the icon choice, using this position's speed and
                    // age, so the text matches the marker.
                    if (Objects.equals(devices.get(device_id).getStatus(), "online") && speed < 3) {
                        alerta = getString(R.string.static_txt) + " " + diff;
                    } else if (Objects.equals(devices.get(device_id).getStatus(), "online") && (day > 0 || hour > 0 || minute >= 1)) {
                        alerta = getString(R.string.static_txt) + " " + diff;
                    } else if (Objects.equals(devices.get(device_id).getStatus(), "online") && minute < 1) {
                        // The moving text uses the unrounded speed, unlike the speed field, which
                        // uses s_Speed.
                        alerta = getString(R.string.moving) + " " + mSpeed + " km/h";
                    } else if (Objects.equals(devices.get(device_id).getStatus(), "unknown")) {
                        alerta = getString(R.string.unknown) + " " + diff;
                    } else {
                        alerta = getString(R.string.offline) + " " + diff;
                    }

                    // A position without a resolved address shows the loading text instead.
                    if (positions.get(deviceId).getAddress() == null) {
                        dados_endereco = getBaseContext().getResources().getString(R.string.app_loading);
                    } else {
                        dados_endereco = positions.get(deviceId).getAddress();
                    }
                    SimpleDateFormat f = new SimpleDateFormat();
                    f.applyPattern("dd-MM-yyyy hh:mm:ss a");

                    TextView txtDevice = findViewById(R.id.device_name);
                    txtDevice.setText(devices.get(device_id).getName());

                    ImageView imgDevice = findViewById(R.id.device_photo);

                    final TextView textView = findViewById(R.id.status);
                    textView.setText(alerta);

                    TextView txtSpeed = findViewById(R.id.speedTxt);
                    txtSpeed.setText(s_Speed);

                    TextView txtEndereco = findViewById(R.id.address);
                    txtEndereco.setText(dados_endereco);

                    TextView txtLastUpdate = findViewById(R.id.last_update);
                    // The time comes from the device's lastUpdate, not from the position's fix
                    // time, and is formatted by tools.FormataData.
                    txtLastUpdate.setText(getString(R.string.last_update) + " : " + tools.FormataData(devices.get(device_id).getLastUpdate()));

                    final String txtNotConnected = getString(R.string.txt_not_connected);
                    ImageView mIgnition = findViewById(R.id.ignition);

                    // The old photo is cleared first, so a device whose new photo fails to load
                    // does not keep the previous one.
                    imgDevice.setImageDrawable(null);
                    String dadosPhoto = devices.get(device_id).getPhoto();
                    if (dadosPhoto != null){
                        if (!dadosPhoto.isEmpty()){
                                // Long values hold the encoded image itself; short ones are a file name on the platform
                                if (dadosPhoto.length() > 256){
                                    Bitmap bmp = gerarIcone.decodeString2Bitmap(getResources(), dadosPhoto);
                                    imgDevice.setImageBitmap(bmp);
                                } else {
                                    // The image is loaded from the "url" setting in the "APP_PREF"
                                    // preferences plus "/photos/devices/" and the stored file
                                    // name; any exception there is only printed.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Picasso.with(getApplicationContext())
                                                        .load(getSharedPreferences("APP_PREF", MODE_PRIVATE).getString("url", null)+"/photos/devices/"+dadosPhoto).into(imgDevice);
                                            }catch(Exception e){
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                        }else{
                            imgDevice.setImageResource(R.mipmap.ic_launcher);
                        }
                    }else{
                        imgDevice.setImageResource(R.mipmap.ic_launcher);
                    }

                    // A device id of 0 skips the lock and ignition icons.
                    if (device_id != 0) {
                        ImageSpan imageSpan;
                        if (positions.get(device_id).getAttributes().containsKey("blocked")) {
                            // equals(true) compares against a boxed Boolean, so only a Boolean
                            // true counts as blocked; a string "true" or any other value shows the
                            // unlocked icon.
                            if (positions.get(device_id).getAttributes().get("blocked").equals(true)) {
                                imageSpan = new ImageSpan(getApplicationContext(), R.drawable.ic_bloqueado);
                                StopResumeButton.setBackgroundDrawable(imageSpan.getDrawable());
                            } else {
                                imageSpan = new ImageSpan(getApplicationContext(), R.drawable.ic_desbloqueado);
                                StopResumeButton.setBackgroundDrawable(imageSpan.getDrawable());
                            }
                        }else{
                            imageSpan = new ImageSpan(getApplicationContext(), R.drawable.ic_desbloqueado);
                            StopResumeButton.setBackgroundDrawable(imageSpan.getDrawable());
                        }

                        // With no "ignition" attribute the ignition image is left as it was.
                        if (positions.get(device_id).getAttributes().containsKey("ignition")){
                            if (positions.get(device_id).getAttributes().get("ignition").equals(true)){
                                mIgnition.setImageResource(R.drawable.ic_ignition_on);
                            }else {
                                mIgnition.setImageResource(R.drawable.ic_ignition_off);
                            }
                        }
                    }
                    progress.dismiss();
                }
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        // Applies whatever state the traffic toggle had when the map became ready.
        updateTraffic();
        //noinspection ConstantConditions
        map.setMaxZoomPreference(18);

        UiSettings mapUiSettings = map.getUiSettings();

        mapUiSettings.setZoomControlsEnabled(false);
        mapUiSettings.setCompassEnabled(false);

        // Draws a position that arrived before the map was ready.
        if (positions.get(device_id) != null) {
            drawMarker(Collections.singletonList(positions.get(device_id)));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polling stopped in onPause starts again, with a refresh right away.
        if (paused) {
            paused = false;
            startPolling();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the polling thread when the activity is destroyed; Timer.cancel has no effect if
        // onPause already cancelled it.
        timer.cancel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the periodic polling once the screen is no longer in the foreground; onResume
        // starts it again.
        timer.cancel();
        // Lets onResume know that polling was stopped and must be started again.
        paused = true;
    }
}
