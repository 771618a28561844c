/*
 * Builds a newest-first list of the last day's events for every device of the account. Once the
 * application hands over the web service, devices are fetched first. This gives the ids the event
 * query needs and fills a map used to name each event's device. The event request is sent only
 * from inside the device callback. Each event then becomes a two-line text row, with the device
 * name and event type above the formatted event time, shown through a plain ArrayAdapter.
 */
package br.inf.gr.lidercar;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.LongSparseArray;

import br.inf.gr.lidercar.APIService.WebService;
import br.inf.gr.lidercar.APIService.WebServiceCallback;
import br.inf.gr.lidercar.Model.Device;
import br.inf.gr.lidercar.Model.Event;
import br.inf.gr.lidercar.Util.Tools;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Lists the events (alerts) of the user's devices over the last 24 hours, newest first.
 */
public class ReportAlertasActivity extends AppCompatActivity {

    /**
     * Devices by id, filled from the device response before the event request is sent, so each
     * event lookup sees every device the server returned.
     */
    private final LongSparseArray<Device> devices = new LongSparseArray<>();
    private final Tools tools = new Tools();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_alertas);
        final ListView list = findViewById(R.id.alertList);
        list.setEmptyView(findViewById(R.id.empty));
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, final WebService service) {
                service.getDevices().enqueue(new WebServiceCallback<List<Device>>(ReportAlertasActivity.this) {
                    @Override
                    public void onSuccess(Response<List<Device>> response) {
                        List<Long> deviceIds = new ArrayList<>();
                        for (Device device : response.body()) {
                            devices.put(device.getId(), device);
                            deviceIds.add(device.getId());
                        }
                        Date now = new Date();
                        // The window starts 24 × 60 × 60 × 1000 = 86,400,000 ms before now; the
                        // product is int arithmetic and fits well within the int range.
                        String from = WebService.formatTime(new Date(now.getTime() - 24 * 60 * 60 * 1000));
                        service.getEvents(deviceIds, from, WebService.formatTime(now)).enqueue(new WebServiceCallback<List<Event>>(ReportAlertasActivity.this) {
                            @Override
                            public void onSuccess(Response<List<Event>> response) {
                                // Sorted on a copy so the list from the response is left
                                // unchanged.
                                List<Event> events = new ArrayList<>(response.body());
                                // Comparing b to a gives descending times, newest first.
                                events.sort((a, b) -> b.getEventTime().compareTo(a.getEventTime()));
                                List<String> rows = new ArrayList<>();
                                for (Event event : events) {
                                    Device device = devices.get(event.getDeviceId());
                                    // An event whose device id is not in the map still gets a row,
                                    // with an empty name, so the line begins with " - " followed
                                    // by the type.
                                    rows.add((device != null ? device.getName() : "") + " - " + event.getType()
                                            + "\n" + tools.FormataData(event.getEventTime()));
                                }
                                list.setAdapter(new ArrayAdapter<>(ReportAlertasActivity.this, android.R.layout.simple_list_item_1, rows));
                            }
                        });
                    }
                });
            }

            @Override
            public boolean onFailure() {
                return false;
            }
        });
    }
}
