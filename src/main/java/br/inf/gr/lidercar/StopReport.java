/*
 * Lists a device's stops for a time range and opens one of them on a map when tapped. onCreate
 * reads the device id and range from the intent, starts fetchStops and shows a loading dialog. The
 * request's callback fills the header with the device name and total stop time, then attaches the
 * list adapter and the click handler. Tapping a row formats that stop's times in UTC and launches
 * StopPosition with the ids as string extras. deviceId, startFrom and endTo are static, so every
 * instance of this screen shares them.
 */
package br.inf.gr.lidercar;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.inf.gr.lidercar.APIService.WebService;
import br.inf.gr.lidercar.APIService.WebServiceCallback;
import br.inf.gr.lidercar.Adapter.StopReportAdapter;
import br.inf.gr.lidercar.Model.Report.Stops;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

public class StopReport extends AppCompatActivity {
    /**
     * Static, so the request callback and the click handler both read it, and a later instance
     * overwrites it.
     */
    private static long deviceId;
    /**
     * Backs the list adapter. Each successful response is appended rather than replacing the
     * earlier contents.
     */
    ArrayList<Stops> myList = new ArrayList<>();
    public static String startFrom = "", endTo = "";
    public String start, end;
    Context context = this;
    private ProgressDialog progress;
    private String name;
    private ListView reportList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stop_report);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.stop_report));
        reportList = findViewById(R.id.stopReportView);
        final Button fullView = findViewById(R.id.full_view);
        // Parsed from a decimal string extra, so a missing or non-numeric value makes
        // Long.parseLong throw.
        deviceId = Long.parseLong(getIntent().getStringExtra("deviceId"));
        start = getIntent().getStringExtra("start");
        end = getIntent().getStringExtra("end");
        fetchStops();
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        progress.show();


    }

    /**
     * Fetches the stops for deviceId between start and end, which are passed through unchanged.
     * Only a non-null body fills the header and list. The dialog is dismissed on success, with or
     * without a body, and on failure.
     */
    private void fetchStops() {
        Log.e("Fetch Stop", "Fetch Stop");
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient httpClient, Retrofit retrofit, WebService webService) {
                webService.getStops(deviceId, start, end).enqueue(new WebServiceCallback<List<Stops>>(StopReport.this.getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Stops>> response) {
                        if (response.body() != null) {
                            long duration = 0;
                            String deviceName = null;
                            // The header shows the total duration of the non-null stops.
                            for (Stops stop : response.body()) {
                                if (stop != null) {

                                    duration += stop.getDuration();
                                    // The header name ends up as that of the last non-null stop.
                                    deviceName = stop.getDeviceName();
                                }
                            }
                            // duration is in milliseconds: split into hours and minutes. For
                            // example, 5,400,000 ms gives 1 hour and 30 minutes.
                            long hours = duration / 3600000;
                            long minutes = (duration % 3600000) / 60000;
                            TextView durationText = findViewById(R.id.txtStopDuration);
                            TextView nameSet = findViewById(R.id.deviceName);
                            nameSet.setText(deviceName);

                            // Shows text such as "1hr 30Min"; leftover seconds are dropped.
                            durationText.setText(hours + "hr " + minutes + "Min");
                            myList.addAll(response.body());
                            Log.e("Size", String.valueOf(myList.size()));
                            reportList.setAdapter(new StopReportAdapter(context, myList));
                            reportList.setOnItemClickListener(new StopReportClick());

                        }
                        progress.dismiss();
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

    @Override
    protected void onDestroy() {
        // Dismissing here stops a dialog that is still showing from outliving the activity's
        // window.
        progress.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
                StopReport.this.finish();
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the tapped stop on the map screen.
     */
    private class StopReportClick implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Stops stoppedListItem = (Stops) reportList.getAdapter().getItem(position);
            // With the zone fixed to UTC, the literal Z matches the real offset: a stop at
            // 14:05:09 UTC formats as its date followed by T14:05:09Z.
            SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
            formatDate.setTimeZone(TimeZone.getTimeZone("UTC"));
            startFrom = formatDate.format(stoppedListItem.getStartTime());
            endTo = formatDate.format(stoppedListItem.getEndTime());
            // The ids are sent as strings because StopPosition reads them with getStringExtra and
            // parses them. The extra keys must match the ones it reads.
            long posId = stoppedListItem.getPositionId();
            Intent i = new Intent(StopReport.this, StopPosition.class);
            i.putExtra("name", stoppedListItem.getDeviceName());
            i.putExtra("device_Id", String.valueOf(deviceId));
            i.putExtra("startTimeMap", startFrom);
            i.putExtra("endTimeMap", endTo);
            i.putExtra("posId", String.valueOf(posId));
            startActivity(i);

        }
    }
}
