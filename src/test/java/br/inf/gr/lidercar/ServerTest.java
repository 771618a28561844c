/*
 * Base for the app's Robolectric tests. Before each test it loads the sample state into a
 * StubServer on a free port, stores that URL and demo credentials in APP_PREF as a signed-in user,
 * and grants location permissions. After each test it stops the server and clears
 * LocalBroadcastManager's singleton. Its helpers wait on the main looper through
 * MainLooper.idleUntil, start activities, fetch the GoogleMap from a SupportMapFragment, find
 * markers by title, and build device and position JSON nodes.
 */
package br.inf.gr.lidercar;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.inf.gr.lidercar.APIService.WebService;
import br.inf.gr.lidercar.Fragment.MapFragment;
import br.inf.gr.lidercar.stub.MainLooper;
import br.inf.gr.lidercar.stub.StubServer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/** Runs each test against a fresh stub server holding stubs/sample-state.json, signed in. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    /**
     * Used only to create the JSON nodes for device and position.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    protected StubServer server;
    protected MainApplication app;

    @Before
    public void startServer() throws IOException {
        server = StubServer.load(new File("stubs/sample-state.json"));
        // Port 0 lets the system pick a free port; server.url() then includes that port.
        server.start(0);
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // apply() updates the in-memory prefs at once, so activities started later in the test
        // already see a signed-in user.
        prefs().edit().putString("url", server.url()).putString("email", "demo@lidercar.local")
                .putString("password", "demo123").putBoolean("authenticated", true).apply();
        // Granting both location permissions keeps the map's location code from stopping at a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // The app's process ends with each test, but LocalBroadcastManager's singleton would keep
        // its receivers for the next.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // The field is static, so it is set on no instance; the next test then builds a new
        // manager with no receivers.
        instance.set(null, null);
    }

    protected SharedPreferences prefs() {
        // The name must match the prefs file the app itself reads, or the seeded session would go
        // unseen.
        return app.getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
    }

    protected static void idleUntil(BooleanSupplier condition) {
        MainLooper.idleUntil(condition);
    }

    protected static <T extends Activity> T start(Class<T> activity, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the returned activity is
        // already on screen.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** The signed-in app's HTTP client. */
    protected OkHttpClient client() {
        AtomicReference<OkHttpClient> client = new AtomicReference<>();
        // The service is built asynchronously, so the client is passed out through an
        // AtomicReference.
        app.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient http, Retrofit retrofit, WebService service) {
                client.set(http);
            }

            @Override
            public boolean onFailure() {
                return false;
            }
        });
        // Blocks until onServiceReady has run.
        idleUntil(() -> client.get() != null);
        return client.get();
    }

    /** Waits until the client's calls and sockets have ended, then runs what they posted to the main thread. */
    protected static void idleUntilCallsEnd(OkHttpClient client) {
        // Waits for the running call count to reach zero; idling the main looper afterwards runs
        // the response callbacks posted there.
        idleUntil(() -> client.dispatcher().runningCallsCount() == 0);
        ShadowLooper.idleMainLooper();
    }

    protected static Intent nextStarted(Activity activity) {
        // peek does not consume the intent, so the wait can check it again and again; get then
        // removes it.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The map that a fragment's SupportMapFragment (by id) hands out. */
    protected static GoogleMap mapOf(androidx.fragment.app.FragmentManager fragments, int id) {
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((SupportMapFragment) fragments.findFragmentById(id)).getMapAsync(map::set);
        // getMapAsync answers on a later looper turn, so the map is read only after the callback
        // has run.
        idleUntil(() -> map.get() != null);
        return map.get();
    }

    protected static MapFragment mapFragment(FragmentActivity activity) {
        // The map fragment must be the first fragment in the activity's support fragment manager.
        return (MapFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    protected static GoogleMap map(MainActivity activity) {
        // The GoogleMap sits in a child fragment of the map fragment, under the id R.id.map.
        return mapOf(mapFragment(activity).getChildFragmentManager(), R.id.map);
    }

    /** Starts the map screen and waits for the given number of markers. */
    protected static MainActivity startMap(int markers) {
        MainActivity activity = start(MainActivity.class, null);
        GoogleMap map = map(activity);
        // Markers appear only after the devices and positions are loaded, so the count tells the
        // caller the map is ready.
        idleUntil(() -> map.getMarkers().size() == markers);
        return activity;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static ObjectNode device(long id, String name, String category, String status) {
        return JSON.createObjectNode().put("id", id).put("name", name).put("category", category).put("status", status);
    }

    /** A position fixed minutesAgo; speed in knots. */
    protected static ObjectNode position(long deviceId, double latitude, double longitude, double speed, int minutesAgo) {
        ObjectNode position = JSON.createObjectNode().put("deviceId", deviceId).put("latitude", latitude)
                .put("longitude", longitude).put("speed", speed).put("course", 180).put("fixTime", "now-" + minutesAgo + "m");
        // Adds an empty attributes object, so the field is present even though it holds nothing.
        position.putObject("attributes");
        return position;
    }

    protected static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getTitle().equals(title)) {
                return marker;
            }
        }
        // A missing marker fails the test here instead of handing null back to the caller.
        throw new AssertionError("no marker " + title);
    }
}
