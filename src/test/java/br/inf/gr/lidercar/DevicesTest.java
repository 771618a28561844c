/*
 * Robolectric tests of the device list and the track screen, run against the fake server that
 * ServerTest provides. The list test reaches DevicesActivity from the main menu, then checks the
 * rows, search filtering and the tap that opens tracking. The track tests check the panel, the map
 * marker, the buttons, and how new server positions show up on the next poll. Track screens are
 * made only through trackScreen, which records them so the @After method can close them after each
 * test.
 */
package br.inf.gr.lidercar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.GoogleMap;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class DevicesTest extends ServerTest {

    /**
     * Every track screen built by the current test; JUnit 4 makes a new instance per test method,
     * so the list starts empty each time.
     */
    private final List<ActivityController<TrackDeviceActivity>> trackScreens = new ArrayList<>();

    /** A track screen, closed after the test: until then it polls on its own timer. */
    private ActivityController<TrackDeviceActivity> trackScreen(long deviceId) {
        ActivityController<TrackDeviceActivity> screen = Robolectric.buildActivity(TrackDeviceActivity.class, new Intent().putExtra("deviceId", String.valueOf(deviceId)));
        trackScreens.add(screen);
        return screen;
    }

    /** Closes the track screens while the server still answers, so that no poll of theirs fails into a later test. */
    @After
    public void closeTrackScreens() {
        // Tests that opened no track screen skip the waits below.
        if (trackScreens.isEmpty()) {
            return;
        }
        for (ActivityController<TrackDeviceActivity> screen : trackScreens) {
            // Each screen is walked down the lifecycle so its polling ends before the remaining
            // calls are drained.
            screen.pause().stop().destroy();
        }
        OkHttpClient client = client();
        idleUntilCallsEnd(client);
        // The second wait lets calls started by answers to the first round finish as well.
        idleUntilCallsEnd(client);
    }

    private static String rowName(RecyclerView list, int row) {
        return text(list.getChildAt(row), R.id.device_name);
    }

    @Test
    public void theMenuOpensTheListWhichFiltersAndOpensTracking() {
        MainActivity main = startMap(3);
        Menu mainMenu = shadowOf(main).getOptionsMenu();
        mainMenu.performIdentifierAction(R.id.action_devices, 0);
        Intent intent = nextStarted(main);
        assertEquals(DevicesActivity.class.getName(), intent.getComponent().getClassName());

        DevicesActivity activity;
        // Holding the server's monitor puts the typing ahead of the list's answer. The three rows
        // seen later show that the early "x", which matches none of the names, filtered nothing.
        synchronized (server) { // typed before the list has loaded
            activity = start(DevicesActivity.class, intent);
            ((SearchView) shadowOf(activity).getOptionsMenu().getItem(0).getActionView()).setQuery("x", false);
        }
        RecyclerView list = activity.findViewById(R.id.listView);
        idleUntil(() -> list.getChildCount() == 3);
        assertEquals("Caminhão 01", rowName(list, 0));
        assertEquals("Av. Paulista, 1578 - São Paulo", text(list.getChildAt(0), R.id.address));
        assertEquals(R.drawable.marker_car_online,
                shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.status_icon)).getDrawable()).getCreatedFromResId());

        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().getItem(0).getActionView();
        // Filtering ignores case: "VAN" keeps only "Van Entregas", and an empty query brings back
        // all three rows.
        search.setQuery("VAN", false);
        idleUntil(() -> list.getChildCount() == 1);
        assertEquals("Van Entregas", rowName(list, 0));
        search.setQuery("", false);
        idleUntil(() -> list.getChildCount() == 3);
        search.setQuery("car", true);
        assertEquals(app.getString(R.string.txt_search), ShadowToast.getTextOfLatestToast());

        search.setQuery("carro", false);
        // "carro" leaves one row, device 3, whose tap must carry its id as the string "3".
        idleUntil(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart, 5 px inside the row, make the
        // RecyclerView treat them as a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, row.getX() + 5, row.getY() + 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, row.getX() + 5, row.getY() + 5, 0));
        Intent track = nextStarted(activity);
        assertEquals(TrackDeviceActivity.class.getName(), track.getComponent().getClassName());
        assertEquals("3", track.getStringExtra("deviceId"));
    }

    @Test
    public void theTrackScreenShowsTheDeviceAndItsNextPositionAtTheNextPoll() throws Exception {
        // The device's photo field names a file the server serves, and the panel fills the photo
        // later, so the test waits for a drawable rather than checking at once.
        server.putPhoto("truck.png", Files.readAllBytes(Paths.get("src/main/res/drawable/ic_info.png")));
        server.device(1).put("photo", "truck.png");
        ActivityController<TrackDeviceActivity> screen = trackScreen(1).setup();
        TrackDeviceActivity activity = screen.get();
        View panel = activity.getWindow().getDecorView();
        GoogleMap map = mapOf(activity.getSupportFragmentManager(), R.id.mapView1);
        idleUntil(() -> map.getMarkers().size() == 1);
        assertEquals("Caminhão 01", text(panel, R.id.device_name));
        assertTrue(text(panel, R.id.status).startsWith("Em movimento a 46.3"));
        assertEquals("46.3", text(panel, R.id.speedTxt));
        assertEquals("Av. Paulista, 1578 - São Paulo", text(panel, R.id.address));
        assertEquals(R.drawable.ic_ignition_on, shadowOf(((ImageView) panel.findViewById(R.id.ignition)).getDrawable()).getCreatedFromResId());
        ImageView photo = panel.findViewById(R.id.device_photo);
        idleUntil(() -> photo.getDrawable() != null);

        panel.findViewById(R.id.map_layer).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        panel.findViewById(R.id.street_view).performClick();
        assertEquals("-23.5512", nextStarted(activity).getStringExtra("latitude"));

        // Position for device 1 with zero speed; once a poll brings it in, the new address and a
        // stopped status replace the moving ones.
        ObjectNode next = position(1, -23.57, -46.65, 0, 0);
        next.put("address", "R. Nova, 10");
        server.addPosition(next);
        idleUntil(() -> text(panel, R.id.address).equals("R. Nova, 10"));
        assertTrue(text(panel, R.id.status).startsWith("Parado há"));

        // Coming back refreshes at once. A fast device's fix a minute or more old, in total, is stopped.
        for (int minutesAgo : new int[]{60, 1}) {
            // The position is added while the screen is paused, so its prompt arrival after resume
            // shows the refresh on return.
            screen.pause();
            server.addPosition(position(1, -23.58, -46.65, 20, minutesAgo));
            screen.resume();
            // Speed 20 with a fix 60 minutes old reads "Parado há 1hr 0min"; the same speed at 1
            // minute old already reads "Parado há 1min".
            idleUntil(() -> text(panel, R.id.status).startsWith(minutesAgo == 60 ? "Parado há 1hr 0min" : "Parado há 1min"));
        }
    }

    @Test
    public void tapsBeforeTheTrackScreensMapAndDataAreReadyWaitForThem() {
        OkHttpClient client = client();
        ActivityController<TrackDeviceActivity> screen;
        // Under the server lock, the screen is only created, and all five buttons are tapped
        // before any data or map exists.
        synchronized (server) {
            screen = trackScreen(1).create();
            for (int button : new int[]{R.id.layer_traffic, R.id.share, R.id.direction, R.id.street_view, R.id.device_routes}) {
                screen.get().findViewById(button).performClick();
            }
        }
        // None of the early taps opens another screen while the data is still held back.
        assertNull(shadowOf(screen.get()).peekNextStartedActivity());
        idleUntilCallsEnd(client);
        idleUntilCallsEnd(client);
        // Once the screen is started, resumed and visible, its map has one marker and traffic on,
        // so the early traffic tap was applied rather than lost.
        GoogleMap map = mapOf(screen.start().resume().visible().get().getSupportFragmentManager(), R.id.mapView1);
        assertEquals(1, map.getMarkers().size());
        assertTrue(map.isTrafficEnabled());
    }

    @Test
    public void aDeviceOfACategoryWithoutIconsIsTrackedWithTheDefaultIcons() {
        // Device 10's category has no icons of its own and device 11 has no category. Both fall
        // back to the default icons: static for the online truck at zero speed, offline for the
        // other.
        server.putDevice(device(10, "Caminhão Baú", "truck", "online"));
        server.putDevice(device(11, "Sem Categoria", null, "offline"));
        String[] icons = {"marker_default_static", "marker_default_offline"};
        GoogleMap[] maps = new GoogleMap[2];
        View[] panels = new View[2];
        // Both screens are opened before any check, so the two poll side by side.
        for (int i = 0; i < 2; i++) {
            server.addPosition(position(10 + i, -23.5, -46.6, 0, 0));
            TrackDeviceActivity activity = trackScreen(10 + i).setup().get();
            maps[i] = mapOf(activity.getSupportFragmentManager(), R.id.mapView1);
            panels[i] = activity.getWindow().getDecorView();
        }
        for (int i = 0; i < 2; i++) {
            GoogleMap map = maps[i];
            idleUntil(() -> map.getMarkers().size() == 1);
            assertTrue(shadowOf(map.getMarkers().get(0).getIcon().bitmap).getDescription().contains("drawable/" + icons[i]));
            assertEquals(i == 0 ? "Caminhão Baú" : "Sem Categoria", text(panels[i], R.id.device_name));
            // A second position per device, at latitude -23.6, checks that each screen's own poll
            // moves its own marker.
            server.addPosition(position(10 + i, -23.6, -46.6, 0, 0));
        }
        for (GoogleMap map : maps) {
            idleUntil(() -> map.getMarkers().get(0).getPosition().latitude == -23.6);
        }
    }
}
