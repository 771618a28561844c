/*
 * Lists the user's devices with a status icon and opens the tracking screen for a tapped one.
 * Loading runs as a chain started in onCreate: GetDevices fetches the devices into the devices
 * map, then GetPositions fetches the last positions. For each position it builds a display copy
 * that merges the device's fields with the position's speed, fix time and address, and picks a
 * marker drawable from status, speed and fix age. The copies go into displayDevices, whose values
 * fill deviceList, the list the adapter is built on once. A progress dialog covers the load, and
 * the search view filters the adapter.
 */
package br.inf.gr.lidercar.Fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.inf.gr.lidercar.APIService.WebService;
import br.inf.gr.lidercar.APIService.WebServiceCallback;
import br.inf.gr.lidercar.Adapter.DeviceListViewAdapter;
import br.inf.gr.lidercar.Listener.RecyclerTouchListener;
import br.inf.gr.lidercar.Listener.RecyclerViewClickListener;
import br.inf.gr.lidercar.MainApplication;
import br.inf.gr.lidercar.Model.Device;
import br.inf.gr.lidercar.Model.Position;
import br.inf.gr.lidercar.R;
import br.inf.gr.lidercar.TrackDeviceActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

public class DevicesFragment extends Fragment {

    DeviceListViewAdapter adapter;
    RecyclerView listView;
    /**
     * Display copies keyed by device id, built in GetPositions; a later position for the same id
     * replaces the earlier copy.
     */
    Map<Long, Device> displayDevices = new HashMap<>();
    /**
     * Devices as returned by the server, keyed by id; GetPositions reads status, category, name
     * and other fields from it, so it must be filled first.
     */
    private Map<Long, Device> devices = new HashMap<>();
    public static final String EXTRA_DEVICE_ID = "deviceId";
    /**
     * The one list the adapter holds; it is cleared and refilled in place so the adapter keeps the
     * same object. Its order follows the HashMap iteration of displayDevices, not the server's
     * order.
     */
    List<Device> deviceList = new ArrayList<>();
    final Handler handler = new Handler();
    private ProgressDialog progress;
    public AlertDialog.Builder builder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu to be called and add the search item.
        setHasOptionsMenu(true);

        // Built with the context available in onCreate, when the fragment is already attached.
        progress = new ProgressDialog(getContext());
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        builder = new AlertDialog.Builder(getContext());
        // The dialog is shown before any view exists and is dismissed only after the positions
        // request succeeds; if a request fails it stays up until the user cancels it or the
        // screen closes.
        progress.show();
        GetDevices();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search item and its SearchView are built in code; the SearchView's own close button,
        // search icon and text field are looked up by their androidx ids and tinted white.
        MenuItem itemSearch = menu.add("Search");
        itemSearch.setIcon(R.drawable.ic_action_search);
        itemSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        SearchView sv = new SearchView(getActivity());
        ImageView closeButtonImg = sv.findViewById(R.id.search_close_btn);
        ImageView searchButtonImg = sv.findViewById(R.id.search_button);

        /*Seta cor da lupa e do X do widget de pesquisa*/
        closeButtonImg.setColorFilter(getResources().getColor(R.color.white));
        searchButtonImg.setColorFilter(getResources().getColor(R.color.white));
        /*Seta cor do texto e do hint*/
        EditText searchEditText = sv.findViewById(R.id.search_src_text);
        searchEditText.setTextColor(getResources().getColor(R.color.white));
        searchEditText.setHintTextColor(getResources().getColor(R.color.white));

        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                // Queries shorter than four characters, for example "abc", get a hint toast and
                // are consumed by returning true; longer ones return false so the SearchView keeps
                // its default submit handling.
                if (query.length() < 4) {
                    Toast.makeText(getActivity(), getString(R.string.txt_search),
                            Toast.LENGTH_LONG).show();return true;
                }
                return false;
            }

            public boolean onQueryTextChange(String newText) {
                // There is no list to filter until the positions have loaded.
                if (adapter == null) {
                    return true;
                }
                // TextUtils.isEmpty also treats null as empty, so a cleared or null query resets
                // the filter with an empty string.
                if (TextUtils.isEmpty(newText)) {
                    adapter.filter("");} else {adapter.filter(newText);}
                return true;
            }
        });
        itemSearch.setActionView(sv);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_devices, container, false);

        /*get reference to the views*/
        listView = view.findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(getContext(),RecyclerView.VERTICAL,false);
        listView.setLayoutManager(linearLayoutManager);
        listView.setFocusable(false);

        return view;
    }

    public void GetDevices(){
        ((MainApplication) getActivity().getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                // The chain runs inside getServiceAsync's ready callback, so no request is made
                // until the service is available.
                service.getDevices().enqueue(new WebServiceCallback<List<Device>>(getActivity()) {
                    @Override
                    public void onSuccess(Response<List<Device>> response) {
                        if(response.body() != null){
                            for (Device device : response.body()
                            ) {
                                // Null entries are skipped; since devices are keyed by id, a
                                // repeated id keeps the last one.
                                if(device != null){
                                    devices.put(device.getId(), device);
                                }
                            }
                        }
                        // Positions are fetched only after devices succeed, because each position
                        // is matched to its device through this map.
                        GetPositions();
                    }
                });
            }

            @Override
            public boolean onFailure() {
                return false;
            }
        });
    }

    public void GetPositions(){
        ((MainApplication) getActivity().getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                service.getLastPositions().enqueue(new WebServiceCallback<List<Position>>(getActivity()) {
                    @Override
                    public void onSuccess(final Response<List<Position>> response) {
                        if (response.body() != null) {
                            for (final Position position : response.body()) {
                                // This id is looked up in devices below with no presence check, so
                                // it relies on the device having been returned by GetDevices.
                                long id = position.getDeviceId();
                                Device device = new Device();
                                //Date para comparação
                                double theSpeed = position.getSpeed() * 1.8520;
                                Date dt = new Date();
                                Date last = position.getFixTime();
                                // minutes part of the time elapsed since the last fix
                                long diff = dt.getTime() - last.getTime(),
                                        days = diff / (24 * 60 * 60 * 1000);
                                // Example: a fix 90061000 ms old gives days 1, then hours 1 and
                                // minutes 1 as each larger unit is subtracted, with 1000 ms left
                                // over.
                                diff -= days * (24 * 60 * 60 * 1000);
                                long hours = diff / (60 * 60 * 1000);
                                diff -= hours * (60 * 60 * 1000);
                                long minutes = diff / (60 * 1000);

                                // getResources and getContext need the fragment attached; if it
                                // has left, the image id is not set but the other fields are still
                                // copied.
                                if (isAdded()) {
                                    Resources res = getResources();
                                    // The branches are checked in order: online and under 3 km/h
                                    // gives static, online with a fix at least a minute old gives
                                    // static, a newer one gives online, unknown gives static, and
                                    // everything else gives offline.
                                    if (Objects.equals(devices.get(id).getStatus(), "online") && theSpeed < 3) {
                                        //here you assign the image if the device is Parked.
                                        device.setImageId(res.getIdentifier("marker_" + devices.get(id).getCategory() + "_static",
                                                "drawable", getContext().getPackageName()));
                                    } else if (Objects.equals(devices.get(id).getStatus(), "online") && (days > 0 || hours > 0 || minutes >= 1)) {
                                        device.setImageId(res.getIdentifier("marker_" + devices.get(id).getCategory() + "_static",
                                                "drawable", getContext().getPackageName()));
                                    } else if (Objects.equals(devices.get(id).getStatus(), "online") && minutes < 1) {
                                        // Reached only when none of days, hours or minutes is
                                        // positive, so only a fix under a minute old gets the
                                        // online marker; a category value c selects
                                        // marker_c_online.
                                        device.setImageId(res.getIdentifier("marker_" + devices.get(id).getCategory() + "_online",
                                                "drawable", getContext().getPackageName()));
                                    } else if (Objects.equals(devices.get(id).getStatus(), "unknown")) {
                                        device.setImageId(res.getIdentifier("marker_" + devices.get(id).getCategory() + "_static",
                                                "drawable", getContext().getPackageName()));
                                    } else {
                                        // getIdentifier returns 0 when no drawable has the built
                                        // name, so a category without a matching marker gives
                                        // image id 0.
                                        device.setImageId(res.getIdentifier("marker_" + devices.get(id).getCategory() + "_offline",
                                                "drawable", getContext().getPackageName()));
                                    }
                                }

                                device.setAddress(position.getAddress()); // Set the address of the last position
                                device.setName(devices.get(id).getName()); // Set the name of the marker
                                device.setId(devices.get(id).getId());
                                device.setStatus(devices.get(id).getStatus());
                                device.setPositionId(devices.get(id).getPositionId());
                                device.setSpeed(position.getSpeed());
                                device.setFixTime(position.getFixTime());
                                device.setLastUpdate(devices.get(id).getLastUpdate());
                                displayDevices.put(position.getDeviceId(), device);

                            }
                        }
                        /*Set devices to the list that is show to the client*/
                        deviceList.clear();
                        deviceList.addAll(displayDevices.values());
                        // The adapter and click listener are set up only on the first successful
                        // load; a second call would only refill deviceList.
                        if (adapter == null) {
                            setDataToRecyclerView();
                        }

                        progress.dismiss();
                    }
                });
            }
            @Override
            public boolean onFailure() {
                return false;
            }

        });
    }

    private void setDataToRecyclerView() {
        /*pass value to the adapter*/
        adapter = new DeviceListViewAdapter(getContext(), deviceList);
        listView.setAdapter(adapter);
        // The tapped position indexes deviceList, and the device id goes to TrackDeviceActivity as
        // text under EXTRA_DEVICE_ID; for example id 42 becomes "42".
        listView.addOnItemTouchListener(
                new RecyclerTouchListener(getContext(), listView, new RecyclerViewClickListener() {
                    @Override
                    public void onClick(View view, int position) {

                        // Skips the launch if the fragment is no longer attached to an activity.
                        if (getActivity() != null) {
                            Device singleDevice = deviceList.get(position);

                            Intent intent = new Intent(getContext(), TrackDeviceActivity.class);
                            intent.putExtra(EXTRA_DEVICE_ID, String.valueOf(singleDevice.getId()));
                            startActivity(intent);
                        }
                    }
                }));
    }

   @Override
    public void onDestroy() {
       Log.e("Destroy","Destroy");
        // Drops any callbacks still queued on handler, and the dismiss below keeps the progress
        // dialog from outliving the fragment.
        handler.removeCallbacksAndMessages(null);
        progress.dismiss();
        super.onDestroy();
    }
}
