/*
 * Shows the account's tracked devices as markers on a map and keeps them moving as live updates
 * arrive. onMapReady applies the saved map type and traffic settings, then createWebSocket centres
 * on the user's saved location, loads the device list and opens a socket; each socket message goes
 * through handleMessage, which fills the devices, positions and markers arrays, all keyed by
 * device id. Clicking a marker, FocusDevice or onActivityResult selects a device through
 * device_id, and updateBottomSheetContent fills the bottom sheet that the toolbar buttons act on.
 * While the fragment is started, a token broadcast is merged into the user's attributes and sent
 * back with a PUT. A failed or closed socket leads to retryDialog, whose Retry button builds a new
 * socket.
 */
package br.inf.gr.lidercar.Fragment;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.inf.gr.lidercar.APIService.WebService;
import br.inf.gr.lidercar.APIService.WebServiceCallback;
import br.inf.gr.lidercar.AboutActivity;
import br.inf.gr.lidercar.ConfiguracoesActivity;
import br.inf.gr.lidercar.DevicesActivity;
import br.inf.gr.lidercar.Dialog.ChangePassword;
import br.inf.gr.lidercar.Dialog.ReportConfigure;
import br.inf.gr.lidercar.Dialog.SendDeviceCommand;
import br.inf.gr.lidercar.LoginActivity;
import br.inf.gr.lidercar.MainApplication;
import br.inf.gr.lidercar.Model.ConfigModel;
import br.inf.gr.lidercar.Model.Device;
import br.inf.gr.lidercar.Model.Position;
import br.inf.gr.lidercar.Model.Update;
import br.inf.gr.lidercar.Model.User;
import br.inf.gr.lidercar.R;
import br.inf.gr.lidercar.ReportAlertasActivity;
import br.inf.gr.lidercar.Repository.ConfigRepository;
import br.inf.gr.lidercar.StreetViewActivity;
import br.inf.gr.lidercar.Util.GerarIcone;
import br.inf.gr.lidercar.Util.PermissionUtils;
import br.inf.gr.lidercar.Util.Tools;
import br.inf.gr.lidercar.WebViewActivity;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.maps.android.ui.IconGenerator;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;

/**
 * The fragment keeps three arrays keyed by device id (device data, last stored position, map
 * marker) plus markersList, which holds the same markers in creation order for bounds fitting.
 * device_id holds the selected device, and 0 means nothing is selected. Most methods assume the
 * map is ready and that the selected id has entries in both devices and positions.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback {
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    /**
     * Name of the intent extra that carries the notification token read by broadcastReceiver.
     */
    public static final String KEY_TOKEN = "keyToken";
    /**
     * Action that broadcastReceiver is registered for in onStart; EVENT_LOGIN below is the action
     * this fragment itself broadcasts there.
     */
    public static final String EVENT_TOKEN = "eventToken";
    public static final String EVENT_LOGIN = "eventLogin";
    /**
     * onActivityResult acts only when both the request code and the result code equal these two
     * values, 1 and 1.
     */
    public static final int REQUEST_DEVICE = 1;
    public static final int RESULT_SUCCESS = 1;
    private UiSettings mUiSettings;
    private GoogleMap map;
    private View dialogView;
    private WebSocket webSocket;
    private ProgressDialog progress;
    private AlertDialog.Builder builder;
    private AlertDialog alert;
    /**
     * True while a device is selected; handleMessage then recentres the camera on that device for
     * each incoming position, and a map click or resetMap sets it back to false.
     */
    private Boolean track = false;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment;
     * socket messages and reconnects are posted here, so handleMessage and createWebSocket run on
     * that thread and not on the socket's thread.
     */
    private Handler handler = new Handler();
    private ObjectMapper objectMapper = new ObjectMapper();
    /**
     * The last Device received for each id, first from the REST list and later from socket
     * messages; handleMessage ignores positions whose device id is not in this array.
     */
    private LongSparseArray<Device> devices = new LongSparseArray<>();
    /**
     * Only positions for known devices are stored here, each replacing the earlier one for its
     * device, at the end of handleMessage's loop body.
     */
    private LongSparseArray<Position> positions = new LongSparseArray<>();
    private LongSparseArray<Marker> markers = new LongSparseArray<>();
    /**
     * Markers are only ever added to this list, never removed, so resetMap and the first-marker
     * fit cover every marker created since the fragment started.
     */
    private List<Marker> markersList = new ArrayList<>();
    private FragmentTransaction fragmentTransaction;
    private LocalBroadcastManager broadcastManager;
    private long device_id;
    /**
     * Padding in pixels around the bounds when the camera fits all markers.
     */
    private static int padding = 200;
    /**
     * Position speeds are multiplied by this before being shown with a km/h label: a speed of 10
     * becomes 18.52.
     */
    private static double factor = 1.852;
    private SendDeviceCommand sendDeviceCommandGPRS;
    private ChangePassword changePassword;
    private ReportConfigure reportConfigure;

    private String address;
    private ToggleButton StopResumeButton;
    private ToggleButton share;
    private ToggleButton direction;
    private ToggleButton streetView;
    private ToggleButton routes;
    /**
     * The drawable id last chosen by handleMessage; it carries over between loop iterations, so
     * when the fragment is not added the previous device's icon id is reused.
     */
    private int customIcon;
    private BottomSheetBehavior behavior;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Reused for the phone's last known location each time the bottom sheet computes its distance.
     */
    Location current = new Location("");
    private String diff;
    private ToggleButton traffic;
    private ToggleButton mapLayer;
    private ToggleButton refresh;
    private GerarIcone gerarIcone;
    private View bottomSheet;
    private Position position;
    private Tools tools = new Tools();
    /**
     * configRepository loads the ConfigModel named "configuracoes" once in onCreate;
     * Ra_configuracao holds "traffic_on" or "traffic_off" and Ra_complemento holds "mapa_normal"
     * or "mapa_hybrid", written by the toggles and read when the map becomes ready.
     */
    private ConfigRepository configRepository;
    private ConfigModel configuracoes;

    /**
     * Runs for each EVENT_TOKEN broadcast while the fragment is between onStart and onStop; it
     * adds the token to the comma-separated "notificationTokens" attribute when absent and then
     * sends the whole user to the server.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String token = intent.getStringExtra(KEY_TOKEN);

            // requireNonNull throws if the fragment has been detached when the broadcast arrives.
            MainApplication mainApplication = (MainApplication) Objects.requireNonNull(getActivity()).getApplication();
            User currentUser = mainApplication.getCurrentUser();

            // adiciona o token
            if (currentUser.getAttributes() != null) {
                Map<String, Object> attributes = currentUser.getAttributes();

                // The split trims spaces around commas, so "a , b" gives ["a", "b"]. If the
                // attribute is missing, String.valueOf(null) yields the text "null", the list is
                // ["null"], and the token is then stored alone in the else branch below.
                List<String> items = Arrays.asList(String.valueOf(attributes.get("notificationTokens")).split("\\s*,\\s*"));
                // Tokens are appended with a comma: an attribute "a" and a new token "b" become
                // "a,b". A token already in the list leaves the attributes unchanged, but the user
                // is still sent.
                if (!items.contains(token)) {
                    if (attributes.containsKey("notificationTokens")) {
                        if (!attributes.get("notificationTokens").equals(token))
                            attributes.put("notificationTokens", attributes.get("notificationTokens") + "," + token);
                    } else attributes.put("notificationTokens", token);
                }

                // JSONObject.wrap turns nested maps, collections and arrays into JSON values; an
                // entry whose put fails is skipped after its stack trace is printed, and the rest
                // are still copied.
                JSONObject finalJson = new JSONObject();
                Iterator<Map.Entry<String, Object>> itr = attributes.entrySet().iterator();
                while (itr.hasNext()) {
                    Map.Entry<String, Object> entry = itr.next();
                    // A null key stops the copy with a NullPointerException carrying the message
                    // "key == null".
                    Objects.requireNonNull(entry.getKey(), "key == null");
                    try {
                        finalJson.put(entry.getKey(),
                                JSONObject.wrap(entry.getValue()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Each field of the current user is copied into the body, with attributes replaced
                // by the merged copy. JSONObject.put with a null value removes the key, so "map",
                // and any getter that returns null, leaves that key out of the body.
                JSONObject jsonBody = new JSONObject();
                try {
                    jsonBody.put("id", currentUser.getId());
                    jsonBody.put("name", currentUser.getName());
                    jsonBody.put("email", currentUser.getEmail());
                    jsonBody.put("attributes", finalJson);
                    jsonBody.put("login", currentUser.getLogin());
                    jsonBody.put("phone", currentUser.getPhone());
                    jsonBody.put("readonly", currentUser.getReadonly());
                    jsonBody.put("administrator", currentUser.getAdministrator());
                    jsonBody.put("map", null);
                    jsonBody.put("latitude", currentUser.getLatitude());
                    jsonBody.put("longitude", currentUser.getLongitude());
                    jsonBody.put("zoom", currentUser.getZoom());
                    jsonBody.put("twelveHourFormat", currentUser.getTwelveHourFormat());
                    jsonBody.put("coordinateFormat", currentUser.getCoordinateFormat());
                    jsonBody.put("disabled", currentUser.isDisabled());
                    jsonBody.put("expirationTime", currentUser.getExpirationTime());
                    jsonBody.put("deviceLimit", currentUser.getDeviceLimit());
                    jsonBody.put("userLimit", currentUser.getUserLimit());
                    jsonBody.put("deviceReadonly", currentUser.isDeviceReadonly());
                    jsonBody.put("token", currentUser.getToken());
                    jsonBody.put("limitCommands", currentUser.isLimitCommands());

                    jsonBody.put("poiLayer", currentUser.getPoiLayer());
                    jsonBody.put("password", currentUser.getPassword());
                    jsonBody.put("telegram", currentUser.getTelegram());
                    jsonBody.put("cpf", currentUser.getCpf());
                    jsonBody.put("photo", currentUser.getPhoto());
                    jsonBody.put("instagram", currentUser.getInstagram());
                    jsonBody.put("whatsapp", currentUser.getWhatsapp());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The server base comes from the "url" preference, so the target is
                // "<url>/api/users/<id>", and the Basic Authorization header is built from the
                // stored "email" and "password" preferences.
                SharedPreferences pref = getActivity().getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
                String url = pref.getString("url", null) + "/api/users/" + currentUser.getId();
                OkHttpClient client = new OkHttpClient();
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                RequestBody body = RequestBody.create(jsonBody.toString(), JSON);
                String credential = Credentials.basic(pref.getString("email", null), pref.getString("password", null));
                Request request = new Request.Builder().url(url).put(body).header("Authorization", credential).build();
                // The call runs asynchronously on OkHttp's threads; the response body is read only
                // to consume and close it, and both outcomes are just printed.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            response.body().string();
                        } catch (IOException e) {
                            System.out.println("Exception caught" + e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        System.out.println("Failed" + e.getMessage());
                    }
                });

            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        configRepository = new ConfigRepository(getContext());
        configuracoes = configRepository.GetConfig("configuracoes");
        gerarIcone = new GerarIcone();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Binds the buttons, asks for the map (onMapReady follows asynchronously), sets the
        // starting icons and listeners, and opens the loading dialog, which moveCamera,
        // handleMessage or a socket callback closes.
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        traffic = view.findViewById(R.id.layer_traffic);
        mapLayer = view.findViewById(R.id.map_layer);
        refresh = view.findViewById(R.id.reset_map);
        StopResumeButton = view.findViewById(R.id.device_info);
        streetView = view.findViewById(R.id.street_view);
        direction = view.findViewById(R.id.direction);
        routes = view.findViewById(R.id.device_routes);
        share = view.findViewById(R.id.share);
        // The map is a child fragment of this layout; without it onMapReady never runs, so no
        // socket is opened and no device is shown.
        final SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        dialogView = inflater.inflate(R.layout.view_settings, null);

        // These are starting icons only: once the map is ready, UpdateTraffic and UpdateMapa set
        // the traffic and layer icons again from the saved settings. Each drawable is taken from
        // an ImageSpan built on the context.
        ImageSpan traffic_on = new ImageSpan(Objects.requireNonNull(getContext()), R.drawable.traffic_light_on);
        traffic.setBackgroundDrawable(traffic_on.getDrawable());

        ImageSpan map_layer = new ImageSpan(getContext(), R.drawable.satellite_off);
        mapLayer.setBackgroundDrawable(map_layer.getDrawable());

        ImageSpan refresh_icon = new ImageSpan(getContext(), R.drawable.refresh);
        refresh.setBackgroundDrawable(refresh_icon.getDrawable());

        ImageSpan info_icon = new ImageSpan(getContext(), R.drawable.ic_info);
        StopResumeButton.setBackgroundDrawable(info_icon.getDrawable());

        ImageSpan share_icon = new ImageSpan(getContext(), R.drawable.ic_menu_share);
        share.setBackgroundDrawable(share_icon.getDrawable());

        ImageSpan direction_icon = new ImageSpan(getContext(), R.drawable.ic_direction);
        direction.setBackgroundDrawable(direction_icon.getDrawable());

        ImageSpan streetView_icon = new ImageSpan(getContext(), R.drawable.ic_street);
        streetView.setBackgroundDrawable(streetView_icon.getDrawable());

        ImageSpan routes_icon = new ImageSpan(getContext(), R.drawable.ic_report);
        routes.setBackgroundDrawable(routes_icon.getDrawable());

        // These device actions read device_id and the arrays for it, so they rely on a device
        // having been selected by a marker click, FocusDevice or onActivityResult.
        streetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentStreet = new Intent(getActivity(), StreetViewActivity.class);
                // The coordinates come from the last stored position and are passed as strings
                // under "latitude" and "longitude".
                intentStreet.putExtra("latitude", String.valueOf(positions.get(device_id).getLatitude()));
                intentStreet.putExtra("longitude", String.valueOf(positions.get(device_id).getLongitude()));
                startActivity(intentStreet);
            }
        });

        StopResumeButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // SendDeviceCommand gets the device id as a string under "deviceID" and is shown
                // through the activity's framework fragment manager, not this fragment's child
                // manager.
                Bundle args = new Bundle();
                args.putString("deviceID", String.valueOf(device_id));
                fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                sendDeviceCommandGPRS = new SendDeviceCommand();
                sendDeviceCommandGPRS.setArguments(args);
                sendDeviceCommandGPRS.show(fragmentTransaction, "sendDeviceCommand_tag");
            }
        });

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The shared text comes from tools.CompartilharRota, using the marker's current
                // position, which can be partway through a one-second move animation, with the
                // device's name and contact.
                sendIntent.putExtra(Intent.EXTRA_TEXT, tools.CompartilharRota(markers.get(device_id).getPosition().latitude, markers.get(device_id).getPosition().longitude, devices.get(device_id).getName(),devices.get(device_id).getContact()));
                sendIntent.setType("text/plain");

                Intent shareIntent = Intent.createChooser(sendIntent, null);
                startActivity(shareIntent);

            }
        });

        direction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a directions address of the form scheme https, host, path "maps/dir/"
                // (the empty segment gives the trailing slash), with api=1 and destination
                // "lat,lng", for example destination=-23.5,-46.6, and opens it with ACTION_VIEW.
                Uri gmmIntentUri = new Uri.Builder().scheme("https")
                        .authority("www.google.com")
                        .appendPath("maps")
                        .appendPath("dir")
                        .appendPath("")
                        .appendQueryParameter("api", "1")
                        .appendQueryParameter("destination", markers.get(device_id).getPosition().latitude + "," + markers.get(device_id).getPosition().longitude)
                        .build();
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                startActivity(mapIntent);
            }
        });

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetMap();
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
                // ReportConfigure gets the selected device's id as a string and its name.
                Bundle args = new Bundle();
                args.putString("deviceID", String.valueOf(device_id));
                args.putString("name", devices.get(device_id).getName());
                fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                reportConfigure = new ReportConfigure();
                reportConfigure.setArguments(args);
                reportConfigure.show(fragmentTransaction, "Report_Configure");
            }
        });

        traffic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTraffic();
            }
        });

        // The dialog can be cancelled by the user, and it is shown again by reconnects and the
        // Retry button.
        progress = new ProgressDialog(getContext());
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        builder = new AlertDialog.Builder(getContext());
        progress.show();

        //Bottomsheet
        bottomSheet = view.findViewById(R.id.bottom_sheet);
        // The sheet starts hidden with a 200-pixel peek height; it is hideable so that a map click
        // or resetMap can hide it again.
        behavior = BottomSheetBehavior.from(bottomSheet);

        behavior.setPeekHeight(200);
        behavior.setHideable(true);
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        return view;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true to consume the event; unknown ids fall through to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.action_devices:
                startActivity(new Intent(getContext(), DevicesActivity.class));
                return true;
            case R.id.action_about:
                startActivity(new Intent(getContext(), AboutActivity.class));
                return true;

            case R.id.action_configurar:
                startActivity(new Intent(getContext(), ConfiguracoesActivity.class));

                return true;
            case R.id.action_suporte:
                // The support address is built from string resources, with the message and app
                // name passed through Tools.TrocaCaracteresEspeciais before being put in the
                // query.
                String contatoSuporte = "https://api.whatsapp.com/send?phone=" + getString(R.string.num_telefone_whatsapp) + "&text=" + Tools.TrocaCaracteresEspeciais(getString(R.string.mensagem_whatsapp) + " " + getString(R.string.app_name));
                Intent intentSuporte = new Intent(Intent.ACTION_VIEW);
                intentSuporte.setData(Uri.parse(contatoSuporte));
                startActivity(intentSuporte);
                return true;
            case R.id.change_password:
                Bundle args = new Bundle();
                fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                changePassword = new ChangePassword();
                changePassword.setArguments(args);
                changePassword.show(fragmentTransaction, "Change_Password");
                return true;

            case R.id.action_notifications:
                this.startActivity(new Intent(getContext(),ReportAlertasActivity.class));

                return true;

            case R.id.action_logout:

                // Logout clears the authenticated flag and the stored password with apply(), which
                // writes asynchronously, before the screen closes.
                getActivity().getSharedPreferences("APP_PREF", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("authenticated", false)
                        .putString("password", null)
                        .apply();
                // Cancelling makes the socket report a failure, but retryDialog posts its work to
                // the main looper, so it runs after finish() below and returns early on the
                // finishing activity.
                if (webSocket != null) {
                    webSocket.cancel();
                }
                ((MainApplication) Objects.requireNonNull(getActivity()).getApplication()).removeService();

                getActivity().finish();
                this.startActivity(new Intent(getContext(), LoginActivity.class));
                return true;
            case R.id.web_view:
                Intent intent_link = new Intent(getContext(), WebViewActivity.class);
                startActivity(intent_link);
                return true;


            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * A checked toggle turns traffic on and shows the traffic_light_off icon; an unchecked one
     * turns it off and shows traffic_light_on. The choice is saved in Ra_configuracao and restored
     * by UpdateTraffic the next time the map is ready.
     */
    private void updateTraffic() {
        if (!checkReady()) {
            return;
        }
        if (traffic.isChecked()) {
            map.setTrafficEnabled(traffic.isChecked());
            Toast.makeText(getContext(), getString(R.string.txt_traffic_on), Toast.LENGTH_SHORT).show();
            ImageSpan trafficoff = new ImageSpan(Objects.requireNonNull(getContext()), R.drawable.traffic_light_off);
            traffic.setBackgroundDrawable(trafficoff.getDrawable());
            configuracoes.setRa_configuracao("traffic_on");
            configRepository.Atualizar(configuracoes);


        } else {
            map.setTrafficEnabled(false);
            Toast.makeText(getContext(), getString(R.string.txt_traffic_off), Toast.LENGTH_SHORT).show();

            ImageSpan trafficOn = new ImageSpan(Objects.requireNonNull(getContext()), R.drawable.traffic_light_on);
            traffic.setBackgroundDrawable(trafficOn.getDrawable());
            configuracoes.setRa_configuracao("traffic_off");
            configRepository.Atualizar(configuracoes);

        }
    }

    /**
     * The map is null until onMapReady, so a tap before that shows a toast and changes nothing.
     */
    private boolean checkReady() {
        if (map == null) {
            Toast.makeText(getContext(), R.string.map_not_ready, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Unlike updateTraffic, this returns silently when the map is not ready. Checked means hybrid
     * with the satellite_off icon; the choice is saved in Ra_complemento.
     */
    private void updateMapType() {
        if (map == null) {
            return;
        }
        if (mapLayer.isChecked()) {
            ImageSpan map_off = new ImageSpan(getContext(), R.drawable.satellite_off);
            mapLayer.setBackgroundDrawable(map_off.getDrawable());
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            configuracoes.setRa_complemento("mapa_hybrid");
            configRepository.Atualizar(configuracoes);
        } else {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            ImageSpan map_on = new ImageSpan(getContext(), R.drawable.satellite_on);
            mapLayer.setBackgroundDrawable(map_on.getDrawable());
            configuracoes.setRa_complemento("mapa_normal");
            configRepository.Atualizar(configuracoes);
        }
    }

    /**
     * Recentres on the device's last stored position while keeping the current zoom, and closes
     * the loading dialog in both branches; with no positions at all it only shows a no-data toast.
     */
    private void moveCamera(long deviceId) {

        if (!positions.isEmpty()) {
            Position position = positions.get(deviceId);
            float mapZoom = map.getCameraPosition().zoom;
            CameraPosition cameraPosition = null;
            if (position != null) {
                cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(position.getLatitude(), position.getLongitude()))
                        .zoom(mapZoom)
                        .build();

            }

            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            progress.dismiss();
        } else {
            Toast.makeText(getContext(), getString(R.string.no_data), Toast.LENGTH_SHORT).show();
            progress.dismiss();
        }
    }

    /**
     * Selects a device only if a position for it has already arrived; otherwise the selection,
     * sheet and camera are left unchanged. Zoom 18 equals the maximum set in onMapReady.
     */
    public void FocusDevice(long deviceId) {
        Position position = positions.get(deviceId);
        Log.e("Position", String.valueOf(positions.size()));
        if (position != null) {
            device_id = deviceId;
            track = true;
            updateBottomSheetContent();
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(position.getLatitude(), position.getLongitude()))
                    .zoom(18f) // Set initial zoom level to 18
                    .build();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_DEVICE && resultCode == RESULT_SUCCESS) {
            // A missing extra gives 0, the same value that means no selection, so the lookup below
            // normally finds nothing and the result is ignored.
            long deviceId = data.getLongExtra("deviceId", 0);
            Position position = positions.get(deviceId);
            if (position != null) {
                device_id = deviceId;
                track = true;
                updateBottomSheetContent();
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(position.getLatitude(), position.getLongitude()))

                        .zoom(18f) // Set initial zoom level to 18
                        .build();
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }


    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map must be assigned first, because UpdateMapa and UpdateTraffic return at once
        // while it is null.
        map = googleMap;
        UpdateMapa();
        UpdateTraffic();
        map.setMaxZoomPreference(18);
        mUiSettings = map.getUiSettings();
        mUiSettings.setZoomControlsEnabled(false);
        mUiSettings.setCompassEnabled(false);

        // The location layer is enabled only if fine location is already granted at this moment;
        // granting it later through the request below does not enable it here.
        if (ContextCompat.checkSelfPermission(Objects.requireNonNull(getContext()),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
            mUiSettings.setMyLocationButtonEnabled(true);
        } else {
            PermissionUtils.requestPermission(getActivity(), LOCATION_PERMISSION_REQUEST_CODE,
                    Manifest.permission.ACCESS_FINE_LOCATION, false);
        }

        // The tag is the device id set in handleMessage, unboxed to long. Returning true consumes
        // the click, so the info window is opened here explicitly and the camera moves to zoom 14
        // instead of the default behaviour.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                device_id = (long) marker.getTag();
                track = true;
                marker.showInfoWindow();
                updateBottomSheetContent();

                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude))
                        .zoom(14f)
                        .build();
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);


                return true;
            }
        });

        // A tap on empty map clears the selection and stops tracking, and the sheet hides;
        // handleMessage then no longer recentres.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {

                device_id = 0;
                track = false;
                behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });

        createWebSocket();
    }

    /**
     * Fits every marker created so far into view with the pixel padding. The map holds one loaded
     * callback, so this replaces any callback set by handleMessage, and the camera animates when
     * that callback fires.
     */
    private void resetMap() {
        // Make sure that there are Markers available to process them.
        if (!markersList.isEmpty()) {
            device_id = 0;
            track = false;
            behavior.setState(BottomSheetBehavior.STATE_HIDDEN);

            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            // Create a CameraUpdate to make sure all Markers appear on the screen.
            // The second parameter is the padding around the outside edge of the map.
            for (Marker marker : markersList) {
                builder.include(marker.getPosition());
            }
            final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
            // Animate the camera once the map has finished loading.
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

                @Override
                public void onMapLoaded() {
                    map.animateCamera(cu);
                }
            });

            Toast.makeText(getContext(), R.string.showing_all_device, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), R.string.device_not_attached, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Fills the sheet only when a device is selected, from devices.get(device_id) and
     * positions.get(device_id), so both must already hold entries for that id. The distance is
     * filled later by an asynchronous callback, after the rest of the sheet.
     */
    private void updateBottomSheetContent() {
        if (device_id != 0) {
            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy - HH:mm:ss");
            Location deviceLatlng = new Location("");
            final float[] dist = new float[1];

            // Only the distance needs a location permission, fine or coarse; without either the
            // sheet is filled with no distance.
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                fusedLocationClient.getLastLocation().addOnSuccessListener(Objects.requireNonNull(getActivity()), new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            current.setLatitude(location.getLatitude());
                            current.setLongitude(location.getLongitude());
                            deviceLatlng.setLatitude(positions.get(device_id).getLatitude());
                            deviceLatlng.setLongitude(positions.get(device_id).getLongitude());
                            // distanceTo returns metres; for example 1523.4 m is shown as " : 1.52
                            // km".
                            dist[0] = current.distanceTo(deviceLatlng);
                            TextView distance = bottomSheet.findViewById(R.id.txtDistance);
                            distance.setText(String.format(" : %.2f", dist[0] / 1000) + " km");
                        }

                    }
                });
            }

            // This local variable hides the address field; only the sheet text uses it.
            String address;
            // With the factor 1.852 a stored speed of 2 gives 3.704, which is not below the 3 km/h
            // stopped threshold used below.
            double speed = positions.get(device_id).getSpeed() * factor;
            Date today = new Date();
            Date available = positions.get(device_id).getFixTime();
            // The age of the fix is split into whole parts: 93,784,000 ms gives days 1, hours 26 -
            // 24 = 2, minutes 1563 - (120 + 1440) = 3 and seconds 93784 % 60 = 4. The divisors fit
            // in int, the largest being 86,400,000.
            long diffInMs = today.getTime() - available.getTime();

            long diffInDays = (int) ((diffInMs / (1000 * 60 * 60 * 24)));

            long diffInHours = (int) ((diffInMs / (1000 * 60 * 60)) - (diffInDays * 24));


            long diffInMinutes = (int) (((diffInMs / (1000 * 60))) - ((diffInHours * 60) + (diffInDays * 24 * 60)));
            long diffInSeconds = (int) (diffInMs / 1000) % 60;

            String seconds = Long.toString(diffInSeconds);
            String minutes = Long.toString(diffInMinutes);
            String hours = Long.toString(diffInHours);
            String days = Long.toString(diffInDays);
            String updated = "";

            // The zero-day case leaves out days, and also leaves out hours when they are 0. The
            // example above gives "1days 2hr 3min 4sec ", and a 65-second-old fix gives "1min 5sec
            // ".
            if ((diffInDays == 0) && (diffInHours != 0)) {
                updated = hours + "hr " + minutes + "min " + seconds + "sec ";
            } else if (diffInDays == 0) {
                updated = minutes + "min " + seconds + "sec ";
            } else {
                updated = days + "days " + hours + "hr " + minutes + "min " + seconds + "sec ";
            }

            // The order of the checks matters. A device that is online and slower than 3 km/h is
            // always shown as stopped, whatever the age of the fix. Otherwise a fix at least a
            // minute old, in total, is shown as stopped, and a newer one as moving.
            String status;
            if (Objects.equals(devices.get(device_id).getStatus(), "online") && speed < 3) {
                status = getString(R.string.static_txt) + " " + updated;
            } else if (Objects.equals(devices.get(device_id).getStatus(), "online") && (diffInDays > 0 || diffInHours > 0 || diffInMinutes >= 1)) {
                status = getString(R.string.static_txt) + " " + updated;
            } else if (Objects.equals(devices.get(device_id).getStatus(), "online") && diffInMinutes < 1) {
                status = getString(R.string.moving) + " " + String.format("%.1f", speed) + " km/h";
            } else if (Objects.equals(devices.get(device_id).getStatus(), "unknown")) {
                status = getString(R.string.unknown) + " " + updated;
            } else {
                status = getString(R.string.offline) + " " + updated;
            }

            // A position without an address shows the address_not_found text.
            if(positions.get(device_id).getAddress() == null){
                address = getString(R.string.address_not_found);
            }else {
                address = positions.get(device_id).getAddress();
            }
            String speed_kmh = String.format("%.1f", speed);
            TextView name = bottomSheet.findViewById(R.id.device_name);
            name.setText(devices.get(device_id).getName());

            ImageView photobottom = bottomSheet.findViewById(R.id.device_photo);
            TextView txt_status = bottomSheet.findViewById(R.id.status);
            TextView speedTxt = bottomSheet.findViewById(R.id.speedTxt);
            TextView textAddress = bottomSheet.findViewById(R.id.address);
            TextView lastUpdate = bottomSheet.findViewById(R.id.last_update);
            txt_status.setText(status);
            speedTxt.setText(speed_kmh);
            textAddress.setText(address);
            // The last-update line uses the device's lastUpdate, formatted by tools.FormataData,
            // not the position's fix time used for the status.
            lastUpdate.setText(getString(R.string.last_update) + " : " + tools.FormataData(devices.get(device_id).getLastUpdate()));
            String conn = getString(R.string.txt_not_connected);
            ImageView ignicao = bottomSheet.findViewById(R.id.ignition);

            // The old image is cleared first so that the previous device's photo does not stay
            // while a download runs.
            photobottom.setImageDrawable(null);
            String dadosPhoto = devices.get(device_id).getPhoto();

            if (dadosPhoto != null) {
                 if(!dadosPhoto.isEmpty()){
                     // A photo string longer than 256 characters is decoded as image data by
                     // gerarIcone; a shorter non-empty one is taken as a file name and fetched
                     // from "<url>/photos/devices/<name>" on a new thread. The bitmap is then
                     // posted back to the view, because views may only be changed on their UI
                     // thread.
                     if (dadosPhoto.length() > 256) {
                         Bitmap img = gerarIcone.decodeString2Bitmap(getResources(), dadosPhoto);
                         photobottom.setImageBitmap(img);
                     } else {
                         new Thread(new Runnable() {
                             @Override
                             public void run() {
                                 try {
                                     SharedPreferences sharedPref = getActivity().getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
                                     Bitmap bitmapHttp = Tools.getBitmapHttp(sharedPref.getString("url", null) + "/photos/devices/" + dadosPhoto);
                                     photobottom.post(() -> photobottom.setImageBitmap(bitmapHttp));
                                 } catch (Exception e) {
                                     e.printStackTrace();
                                 }
                             }

                         }).start();
                     }
                 }else {
                     photobottom.setImageResource(R.mipmap.ic_launcher);
                 }

            } else {
                photobottom.setImageResource(R.mipmap.ic_launcher);
            }

            if (device_id != 0) {
                // Show the blocked state and whether the ignition is on or off
                if (positions.get(device_id).getAttributes().containsKey("blocked")) {
                    // equals(true) compares with Boolean.TRUE, so only a Boolean true shows the
                    // blocked icon; a string "true" or a number shows the unblocked icon.
                    if (positions.get(device_id).getAttributes().get("blocked").equals(true)) {
                        ImageSpan btnCutted = new ImageSpan(Objects.requireNonNull(getContext()), R.drawable.ic_bloqueado);
                        StopResumeButton.setBackgroundDrawable(btnCutted.getDrawable());
                    } else {
                        ImageSpan btnUnCutted = new ImageSpan(Objects.requireNonNull(getContext()), R.drawable.ic_desbloqueado);
                        StopResumeButton.setBackgroundDrawable(btnUnCutted.getDrawable());
                    }
                } else {
                    ImageSpan btnUnCutted = new ImageSpan(Objects.requireNonNull(getContext()), R.drawable.ic_desbloqueado);
                    StopResumeButton.setBackgroundDrawable(btnUnCutted.getDrawable());
                }
                // When the position has no "ignition" key, the ignition icon is left as it was,
                // which may be the previous device's.
                if (positions.get(device_id).getAttributes().containsKey("ignition")) {
                    if (positions.get(device_id).getAttributes().get("ignition").equals(true)) {
                        ignicao.setImageResource(R.drawable.ic_ignition_on);
                    } else {
                        ignicao.setImageResource(R.drawable.ic_ignition_off);
                    }
                }
            }


        }

    }

    private void handleMessage(String data) throws IOException {
        // Devices in a message are stored before its positions, so positions in the same message
        // can find a device that arrives with them.
        Update update = objectMapper.readValue(data, Update.class);

        if (update != null && update.devices != null) {
            for (Device device : update.devices) {
                devices.put(device.getId(), device);
            }
        }

        if (update != null && update.positions != null) {
            for (Position position : update.positions) {
                // When tracking, the camera recentres on the selected device once for each
                // position in the message, using what positions held before this position is
                // stored, whichever device the position belongs to.
                if (track) {
                    if (positions.get(device_id).getLatitude() != 0) {
                        moveCamera(device_id);
                    }

                }
                long deviceId = position.getDeviceId();
                // Positions of unknown devices are dropped entirely: no marker, and nothing is
                // stored.
                if (devices.containsKey(deviceId)) {
                    // The sheet is refilled before this position is put into positions at the end
                    // of the loop body, so it shows what was stored earlier.
                    updateBottomSheetContent();
                    LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
                    Marker marker = markers.get(deviceId);
                    double speed = position.getSpeed() * factor;

                    Date today = new Date();
                    Date available = position.getFixTime();
                    long diffInMs = today.getTime() - available.getTime();

                    long diffInDays = (int) ((diffInMs / (1000 * 60 * 60 * 24)));
                    long diffInHours = (int) ((diffInMs / (1000 * 60 * 60)) - (diffInDays * 24));
                    long diffInMinutes = (int) (((diffInMs / (1000 * 60))) - ((diffInHours * 60) + (diffInDays * 24 * 60)));
                    int diffInSeconds = (int) ((diffInMs / 1000) % 60);

                    // The icon name is "marker_" + category + a state suffix, chosen in the same
                    // order as the sheet status: a device of category "car" that is online at 1
                    // km/h gives "marker_car_static". getResources needs an attached fragment,
                    // hence the isAdded guard.
                    if (isAdded()) {
                        if (Objects.equals(devices.get(deviceId).getStatus(), "online") && speed < 3) {
                            customIcon = getResources()
                                    .getIdentifier("marker_" + devices.get(deviceId).getCategory() + "_static", "drawable", getContext().getPackageName());

                        } else if (Objects.equals(devices.get(deviceId).getStatus(), "online") && (diffInDays > 0 || diffInHours > 0 || diffInMinutes >= 1)) {
                            customIcon = getResources()
                                    .getIdentifier("marker_" + devices.get(deviceId).getCategory() + "_static", "drawable", getContext().getPackageName());

                        } else if (Objects.equals(devices.get(deviceId).getStatus(), "online") && diffInMinutes < 1) {
                            customIcon = getResources()
                                    .getIdentifier("marker_" + devices.get(deviceId).getCategory() + "_online", "drawable", getContext().getPackageName());


                        } else if (Objects.equals(devices.get(deviceId).getStatus(), "unknown")) {
                            customIcon = getResources()
                                    .getIdentifier("marker_" + devices.get(deviceId).getCategory() + "_static", "drawable", getContext().getPackageName());

                        } else {
                            customIcon = getResources()
                                    .getIdentifier("marker_" + devices.get(deviceId).getCategory() + "_offline", "drawable", getContext().getPackageName());
                        }
                    }

                    BitmapDrawable imagemStatus;
                    try {
                        // getIdentifier returns 0 for a missing name, and getDrawable(0) throws; a
                        // drawable that is not a bitmap fails the cast. Both are caught, and the
                        // same state is looked up again with the "default" category.
                        imagemStatus = (BitmapDrawable) getContext().getDrawable(customIcon);
                    } catch (Exception e) {

                        if (Objects.equals(devices.get(deviceId).getStatus(), "online") && speed < 3) {
                            customIcon = getResources()
                                    .getIdentifier("marker_default_static", "drawable", getContext().getPackageName());
                        } else if (Objects.equals(devices.get(deviceId).getStatus(), "online") && (diffInDays > 0 || diffInHours > 0 || diffInMinutes >= 1)) {
                            customIcon = getResources()
                                    .getIdentifier("marker_default_static", "drawable", getContext().getPackageName());

                        } else if (Objects.equals(devices.get(deviceId).getStatus(), "online") && diffInMinutes < 1) {
                            customIcon = getResources()
                                    .getIdentifier("marker_default_online", "drawable", getContext().getPackageName());


                        } else if (Objects.equals(devices.get(deviceId).getStatus(), "unknown")) {
                            customIcon = getResources()
                                    .getIdentifier("marker_default_static", "drawable", getContext().getPackageName());

                        } else {
                            customIcon = getResources()
                                    .getIdentifier("marker_default_offline", "drawable", getContext().getPackageName());
                        }
                        imagemStatus = (BitmapDrawable) getContext().getDrawable(customIcon);
                    }

                    Bitmap b = null;
                    if (imagemStatus != null) {
                        b = imagemStatus.getBitmap();
                    }
                    Bitmap smallMarker = null;
                    if (b != null) {

                        // Every marker icon is scaled to 90 by 90 pixels without filtering.
                        smallMarker = Bitmap.createScaledBitmap(b, 90, 90, false);
                    }
                    // The course becomes the marker rotation; flat markers keep that bearing
                    // relative to the map as it rotates.
                    float course = (float) position.getCourse();
                    IconGenerator iconFactory = new IconGenerator(getContext());
                    iconFactory.setRotation(90);
                    iconFactory.setContentRotation(-90);

                    // A first position creates the marker, records it in both collections and
                    // queues a fit of all markers; later positions move the existing marker
                    // instead. Each new device replaces the loaded callback, so the fit covers the
                    // markers known at the last registration.
                    if (marker == null) {

                        marker = map.addMarker(new MarkerOptions().position(latLng).flat(true).title(devices.get(deviceId).getName()).icon(BitmapDescriptorFactory.fromBitmap(smallMarker)).rotation(course));
                        markers.put(deviceId, marker);
                        markersList.add(marker);

                        LatLngBounds.Builder builder = new LatLngBounds.Builder();

                        for (Marker markerItem : markersList) {
                            builder.include(markerItem.getPosition());
                        }
                        final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
                        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

                            @Override
                            public void onMapLoaded() {
                                map.animateCamera(cu);
                            }
                        });

                    } else {
                        // The move is animated over one second from wherever the marker is now,
                        // then the icon and title are refreshed for the new state.
                        animateMarker(latLng, marker, course);
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(smallMarker));
                        marker.setTitle(devices.get(deviceId).getName());
                        marker.setFlat(true);
                    }
                    // The tag is the device id, which the marker click listener reads back to
                    // select the device.
                    marker.setTag(devices.get(deviceId).getId());
                    positions.put(deviceId, position);
                    progress.dismiss();
                }
            }
        }
    }

    /**
     * Animates one marker from its current position and rotation to the target over 1000 ms with
     * linear timing. ValueAnimator needs a thread with a Looper; a frame that throws is skipped
     * and the following frames still run. A second call during a running animation starts another
     * animator from the in-between point.
     */
    public static void animateMarker(final LatLng destination, final Marker marker, final float finalRotation) {

        if (marker != null) {

            final LatLng startPosition = marker.getPosition();
            final LatLng endPosition = new LatLng(destination.latitude, destination.longitude);

            final float startRotation = marker.getRotation();

            final LatLngInterpolator latLngInterpolator = new LatLngInterpolator.LinearFixed();

            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            valueAnimator.setDuration(1000); // duration 1 second
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    try {
                        float v = animation.getAnimatedFraction();
                        LatLng newPosition = latLngInterpolator.interpolate(v, startPosition, endPosition);
                        marker.setPosition(newPosition);
                        marker.setRotation(computeRotation(v, startRotation, finalRotation));


                    } catch (Exception ex) {
                        // I don't care atm..
                    }
                }
            });

            valueAnimator.start();


        }
    }

    /**
     * Maps an animation fraction from 0 to 1 to a point between a and b.
     */
    private interface LatLngInterpolator {
        LatLng interpolate(float fraction, LatLng a, LatLng b);

        class LinearFixed implements LatLngInterpolator {
            @Override
            public LatLng interpolate(float fraction, LatLng a, LatLng b) {
                // Latitude is interpolated in a straight line: from 10 to 20 at fraction 0.25
                // gives 12.5.
                double lat = (b.latitude - a.latitude) * fraction + a.latitude;
                double lngDelta = b.longitude - a.longitude;
                // Take the shortest path across the 180th meridian.
                if (Math.abs(lngDelta) > 180) {
                    // From longitude 170 to -170 the raw delta is -340, which becomes +20;
                    // fraction 0.75 gives 185, which the LatLng constructor wraps to -175.
                    lngDelta -= Math.signum(lngDelta) * 360;
                }
                double lng = lngDelta * fraction + a.longitude;
                return new LatLng(lat, lng);
            }
        }
    }

    /**
     * Rotates from start to end by the shorter way round, assuming both are in [0, 360) so the
     * modulo stays non-negative. From 350 to 10 the difference is -340, normalised to 20
     * (clockwise), and fraction 0.5 gives 360, returned as 0. From 10 to 350 it normalises to 340,
     * above 180, so it turns -20.
     */
    private static float computeRotation(float fraction, float start, float end) {
        float normalizeEnd = end - start; // rotate start to 0
        float normalizedEndAbs = (normalizeEnd + 360) % 360;

        float direction = (normalizedEndAbs > 180) ? -1 : 1; // -1 = anticlockwise, 1 = clockwise
        float rotation;
        if (direction > 0) {
            rotation = normalizedEndAbs;
        } else {
            rotation = normalizedEndAbs - 360;
        }

        float result = fraction * rotation + start;
        return (result + 360) % 360;
    }

    /**
     * The service arrives asynchronously; only then does the camera move to the user's saved view,
     * the device list load, and the socket open. The socket is created only after the device list
     * response, so positions in early messages can match devices loaded here.
     */
    private void createWebSocket() {

        MainApplication mainApplication = (MainApplication) Objects.requireNonNull(getActivity()).getApplication();

        mainApplication.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(final OkHttpClient client, final Retrofit retrofit, WebService webService) {
                User currentUser = mainApplication.getCurrentUser();
                // Centres on the latitude, longitude and zoom stored on the user, not on any
                // device.
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentUser.getLatitude(), currentUser.getLongitude()), currentUser.getZoom()));

                webService.getDevices().enqueue(new WebServiceCallback<List<Device>>(getContext()) {
                    @Override
                    public void onSuccess(retrofit2.Response<List<Device>> response) {
                        if (response.body() != null) {
                            for (Device device : response.body()) {
                                if (device != null) devices.put(device.getId(), device);
                            }
                        }

                        // A screen closed while the devices loaded opens no socket.
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        // The socket address is the Retrofit base URL followed by "api/socket";
                        // Retrofit requires base URLs to end with '/', so the path joins cleanly.
                        // The OkHttp client passed in by getServiceAsync is reused for the socket.
                        Request request = new Request.Builder().url(retrofit.baseUrl().url().toString() + "api/socket").build();
                        webSocket = client.newWebSocket(request, new WebSocketListener() {
                            @Override
                            public void onOpen(WebSocket webSocket, okhttp3.Response response) {

                            }

                            // Both a failure and a normal close of the socket lead to the retry
                            // prompt, unless the screen closed it itself.
                            public void onFailure(WebSocket webSocket, Throwable t, okhttp3.Response response) {
                                super.onFailure(webSocket, t, response);
                                if(progress.isShowing()){
                                    progress.dismiss();
                                }

                                retryDialog();
                            }

                            @Override
                            public void onMessage(WebSocket webSocket, final String data) {
                                super.onMessage(webSocket, data);
                                if(progress.isShowing()){
                                    progress.dismiss();
                                }
                                // Listener callbacks run on OkHttp's threads, so the message is
                                // posted to handler and parsed there; a parse error is only logged
                                // and that message is dropped.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            handleMessage(data);
                                        } catch (IOException e) {
                                            Log.e("error", String.valueOf(e));
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onClosed(WebSocket webSocket, int code, String reason) {

                                super.onClosed(webSocket, code, reason);
                                if(progress.isShowing()){
                                    progress.dismiss();
                                }
                                retryDialog();

                            }
                        });

                    }

                });
            }

            @Override
            public boolean onFailure() {
                if(progress.isShowing()){
                    progress.dismiss();
                }
                retryDialog();
                return false;
            }
        });
    }

    /**
     * Posts the rebuild to handler so that it runs on the handler's thread; webSocket is replaced
     * only when the new device list has loaded and the new socket is created.
     */
    private void reconnectWebSocket() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                createWebSocket();
                progress.show();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // LocalBroadcastManager delivers asynchronously on the main looper, so an EVENT_TOKEN sent
        // in reply to this EVENT_LOGIN arrives after the receiver below is registered.
        IntentFilter intentFilter = new IntentFilter(EVENT_TOKEN);
        Intent intent = new Intent(EVENT_LOGIN);
        broadcastManager.sendBroadcast(intent);
        broadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Tokens broadcast while the fragment is stopped are not handled.
        broadcastManager.unregisterReceiver(broadcastReceiver);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The socket exists only once the map is ready and the devices have loaded.
        if (webSocket != null) {
            // Cancelling leads to the listener's failure callback, which retryDialog ignores once
            // the activity is finishing or gone.
            webSocket.cancel();
        }

    }

    /**
     * Socket callbacks call this from OkHttp threads, so the work is posted to the main looper.
     * Any earlier alert is dismissed first, so at most one prompt remains; the shared builder's
     * message and buttons are set again each time.
     */
    private void retryDialog() {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                // The screen's own close (logout, onDestroy) cancels the socket too: a finishing
                // or detached screen gets no prompt.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                if(alert != null){
                    alert.dismiss();
                }
                if(progress.isShowing()){
                    progress.dismiss();
                }


                // The prompt cannot be dismissed by back or an outside tap: Close only dismisses
                // it without reconnecting, and Retry dismisses it and rebuilds the socket.
                builder.setMessage(R.string.internet_connection_lost)
                        .setCancelable(false)
                        .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                alert.dismiss();
                                reconnectWebSocket();
                                progress.show();
                            }
                        });
                alert = builder.create();
                alert.setTitle(R.string.connection_lost);

                if (alert != null) {
                    alert.show();
                }
            }
        });

    }


    /**
     * Applies the saved map type when the map becomes ready: only "mapa_normal" gives the normal
     * map, and any other value gives hybrid. setChecked keeps the toggle matched with the map
     * type, so the next click flips it the right way; it does not call the click listener, so
     * nothing is saved here.
     */
    private void UpdateMapa() {


        if (map == null) {
            return;
        }

        if (configuracoes.getRa_complemento().equals("mapa_normal")) {
            mapLayer.setChecked(false);

            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            ImageSpan map_on = new ImageSpan(getContext(), R.drawable.satellite_on);
            mapLayer.setBackgroundDrawable(map_on.getDrawable());


        } else {
            mapLayer.setChecked(true);

            ImageSpan map_off = new ImageSpan(getContext(), R.drawable.satellite_off);
            mapLayer.setBackgroundDrawable(map_off.getDrawable());

            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);

        }


    }

    /**
     * Applies the saved traffic setting: only "traffic_off" disables traffic and any other value
     * enables it. The toggle is synced without saving, and a toast reports the state each time the
     * map becomes ready.
     */
    private void UpdateTraffic() {
        if (map == null) {
            return;
        }
        if (configuracoes.getRa_configuracao().equals("traffic_off")) {
            traffic.setChecked(false);

            map.setTrafficEnabled(false);
            Toast.makeText(getContext(), getString(R.string.txt_traffic_off), Toast.LENGTH_SHORT).show();

            ImageSpan trafficOn = new ImageSpan(Objects.requireNonNull(getContext()), R.drawable.traffic_light_on);
            traffic.setBackgroundDrawable(trafficOn.getDrawable());

        } else {
            traffic.setChecked(true);
            map.setTrafficEnabled(true);

            Toast.makeText(getContext(), getString(R.string.txt_traffic_on), Toast.LENGTH_SHORT).show();
            ImageSpan trafficoff = new ImageSpan(Objects.requireNonNull(getContext()), R.drawable.traffic_light_off);
            traffic.setBackgroundDrawable(trafficoff.getDrawable());

        }

    }
}
