// The README's start command (Robolectric is this app's host here): see README, "Start".
package br.inf.gr.lidercar.stub;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import br.inf.gr.lidercar.LoginActivity;
import br.inf.gr.lidercar.MainActivity;
import br.inf.gr.lidercar.R;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the stub server with stubs/sample-state.json on the port -Dstub.port (8082 when not
 * given), launches the launcher activity, signs in with the sample account through the form and
 * prints the visible texts of the screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.load(new File("stubs/sample-state.json"));
        server.start(Integer.getInteger("stub.port", 8082));
        try {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            JsonNode user = server.user(1);
            ((EditText) login.findViewById(R.id.url)).setText(server.url());
            ((EditText) login.findViewById(R.id.email)).setText(user.get("email").asText());
            ((EditText) login.findViewById(R.id.password)).setText(user.get("password").asText());
            login.findViewById(R.id.login_button).performClick();
            MainLooper.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);

            MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
            AtomicReference<GoogleMap> map = new AtomicReference<>();
            SupportMapFragment mapFragment = (SupportMapFragment) main.getSupportFragmentManager().getFragments().get(0)
                    .getChildFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(map::set);
            MainLooper.idleUntil(() -> map.get() != null && !map.get().getMarkers().isEmpty());

            System.out.println("Screen: " + main.getClass().getSimpleName() + " - " + main.getSupportActionBar().getTitle());
            printTexts(main.getWindow().getDecorView());
            for (Marker marker : map.get().getMarkers()) {
                System.out.println("marker: " + marker.getTitle());
            }
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
