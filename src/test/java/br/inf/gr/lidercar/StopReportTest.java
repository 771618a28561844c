/*
 * Follows the route report from the map sheet down to a single stop. The configure dialog turns
 * the picked days into UTC bounds, StopReport lists the stops in a period, StopPosition shows one
 * stop on its own map, and StreetViewActivity shows a panorama. STOP holds the extras that
 * StopReport sends when a stop is opened, so the StopPosition tests can start without going
 * through the list. One test changes the default time zone and restores it in finally, so later
 * tests keep the original zone.
 */
package br.inf.gr.lidercar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StopReportTest extends ServerTest {

    /**
     * The map start and end times are left empty here; in the list test a real startTimeMap is
     * passed instead.
     */
    private static final Intent STOP = new Intent().putExtra("device_Id", "1").putExtra("posId", "10")
            .putExtra("name", "Caminhão 01").putExtra("startTimeMap", "").putExtra("endTimeMap", "");

    @Test
    public void theRoutesDialogOpensTheReportOverThePickedDays() {
        TimeZone zone = TimeZone.getDefault();
        // The dialog turns local day bounds into UTC, so the zone is fixed to make the expected
        // instants predictable.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        try {
            MainActivity activity = startMap(3);
            map(activity).clickMarker(marker(map(activity), "Caminhão 01"));
            activity.findViewById(R.id.device_routes).performClick();
            activity.getFragmentManager().executePendingTransactions();
            View dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("Report_Configure")).getView();
            assertEquals("Caminhão 01", text(dialog, R.id.device_name));
            ((DatePicker) dialog.findViewById(R.id.date_from)).updateDate(2026, 11, 1);
            ((DatePicker) dialog.findViewById(R.id.date_to)).updateDate(2026, 11, 18);
            dialog.findViewById(R.id.show_report).performClick();

            Intent report = nextStarted(activity);
            assertEquals(StopReport.class.getName(), report.getComponent().getClassName());
            assertEquals("1", report.getStringExtra("deviceId"));
            // DatePicker months are zero-based, so 11 is the twelfth month; São Paulo is three
            // hours behind UTC, so local midnight of the first day becomes 03:00Z.
            assertEquals("2026-12-01T03:00:00Z", report.getStringExtra("start"));
            // The end is the last second of the last picked day: 23:59:59 local plus three hours
            // gives 02:59:59Z on the following day.
            assertEquals("2026-12-19T02:59:59Z", report.getStringExtra("end"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void theReportListsTheStopsOfThePeriodAndOpensOne() {
        // Truncating to seconds makes Instant.toString print no fraction, so the text compared
        // later has the same shape.
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        StopReport activity = start(StopReport.class, new Intent().putExtra("deviceId", "1")
                .putExtra("start", now.minus(3, ChronoUnit.HOURS).toString()).putExtra("end", now.toString()));
        ListView list = activity.findViewById(R.id.stopReportView);
        idleUntil(() -> list.getAdapter() != null);
        // Only one stop falls in the three-hour window.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Caminhão 01", text(activity.getWindow().getDecorView(), R.id.deviceName));
        // The header shows the same 30-minute stop, written as "0hr 30Min".
        assertEquals("0hr 30Min", text(activity.getWindow().getDecorView(), R.id.txtStopDuration));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("0hr 30Min", text(row, R.id.txtStopDuration));
        assertEquals("Av. Paulista, 1000 - São Paulo", text(row, R.id.address));
        // Only the pattern dd/MM/yyyy - HH:mm:ss is checked, since the time depends on now.
        assertTrue(text(row, R.id.start_time).matches("\\d\\d/\\d\\d/\\d{4} - \\d\\d:\\d\\d:\\d\\d"));

        list.performItemClick(row, 0, 0);
        Intent stop = nextStarted(activity);
        assertEquals(StopPosition.class.getName(), stop.getComponent().getClassName());
        assertEquals("1", stop.getStringExtra("device_Id"));
        assertEquals("10", stop.getStringExtra("posId"));
        // startTimeMap passes the stop's start on to the map screen; here that is 120 minutes
        // before now.
        assertEquals(now.minus(120, ChronoUnit.MINUTES).toString(), stop.getStringExtra("startTimeMap"));
    }

    @Test
    public void theStopPositionShowsItsMarkerWithTheSnippet() {
        StopPosition activity = start(StopPosition.class, STOP);
        // Here the map fragment belongs to the activity itself, under mapView1, not to a child
        // fragment.
        GoogleMap map = mapOf(activity.getSupportFragmentManager(), R.id.mapView1);
        idleUntil(() -> map.getMarkers().size() == 1);
        Marker marker = map.getMarkers().get(0);
        assertEquals(-23.5540, marker.getPosition().latitude, 1e-9);
        // The snippet has three lines: speed in km/h, last update with AM or PM, and the address;
        // only the time varies, so it is matched as a pattern.
        assertTrue(marker.getSnippet(), marker.getSnippet().matches("Velocidade: 37.0 km/h\nÚltima atualização: "
                + "\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d [AP]M\nEndereço: Av. Paulista, 1000 - São Paulo"));

        map.clickMarker(marker);
        // The info window is drawn into the map fragment's view, so its title and details are read
        // from there.
        View window = activity.getSupportFragmentManager().findFragmentById(R.id.mapView1).getView();
        assertEquals("Caminhão 01", text(window, R.id.title));
        assertEquals(marker.getSnippet(), text(window, R.id.details));

        activity.findViewById(R.id.street_view).performClick();
        // The Street View button passes the coordinates on as text extras.
        assertEquals("-46.64", nextStarted(activity).getStringExtra("longitude"));
    }

    @Test
    public void aStopPositionAnsweredBeforeTheMapIsReadyGetsItsMarker() {
        OkHttpClient client = client();
        // Only create() is run, and the client's calls finish before start and resume, so the
        // position arrives before the map is ready; the marker must still be added once the map
        // comes up.
        ActivityController<StopPosition> screen = Robolectric.buildActivity(StopPosition.class, STOP).create();
        idleUntilCallsEnd(client);
        screen.start().resume().visible();
        GoogleMap map = mapOf(screen.get().getSupportFragmentManager(), R.id.mapView1);
        idleUntil(() -> map.getMarkers().size() == 1);
        assertEquals(-23.5540, map.getMarkers().get(0).getPosition().latitude, 1e-9);
    }

    @Test
    public void theStreetViewShowsThePanoramaAtTheGivenPlace() {
        StreetViewActivity activity = start(StreetViewActivity.class, new Intent()
                .putExtra("latitude", "-23.5512").putExtra("longitude", "-46.6341"));
        AtomicReference<LatLng> position = new AtomicReference<>();
        ((SupportStreetViewPanoramaFragment) activity.getSupportFragmentManager().getFragments().get(0))
                .getStreetViewPanoramaAsync(panorama -> position.set(panorama.getLocation().position));
        // The panorama is handed out asynchronously, so its location is read only after the
        // callback has run.
        idleUntil(() -> position.get() != null);
        assertEquals(-23.5512, position.get().latitude, 1e-9);
        assertEquals(-46.6341, position.get().longitude, 1e-9);
    }
}
