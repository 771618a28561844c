/*
 * Robolectric tests of the main map screen against ServerTest's fake server. They cover markers
 * and their icons, the bottom sheet for a selected device, the layer buttons and their saved
 * settings, and the sheet's action buttons. They also cover the live connection with its retry
 * alert, the push token and device photos. Map state is read from the GoogleMap the fragment
 * holds. Icon choice is read from the description of each marker's bitmap, which names the
 * drawable it came from.
 */
package br.inf.gr.lidercar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.inf.gr.lidercar.Dialog.ReportConfigure;
import br.inf.gr.lidercar.Dialog.SendDeviceCommand;
import br.inf.gr.lidercar.Fragment.MapFragment;
import br.inf.gr.lidercar.Model.ConfigModel;
import br.inf.gr.lidercar.Repository.ConfigRepository;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.messaging.FirebaseMessaging;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class MapFragmentTest extends ServerTest {

    private static String icon(Marker marker) {
        // For icons built from resources the shadow bitmap's description contains
        // "drawable/<name>", so icons are matched by substring.
        return shadowOf(marker.getIcon().bitmap).getDescription();
    }

    private static int resource(Drawable drawable) {
        // The resource id the drawable was created from; -1 when it was built another way, such as
        // from decoded bytes.
        return shadowOf(drawable).getCreatedFromResId();
    }

    private static int sheetState(MainActivity activity) {
        return BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet)).getState();
    }


    @Test
    public void theMapOpensWithTheSavedLayersAtTheUsersPlace() {
        // With positionId 0, no device has a position, so the camera stays at the place the checks
        // below expect.
        for (long id = 1; id <= 3; id++) {
            server.device(id).put("positionId", 0);
        }
        ConfigRepository repository = new ConfigRepository(app);
        // Settings are saved under "configuracoes" before the screen starts, so the map must read
        // them at startup.
        ConfigModel config = repository.GetConfig("configuracoes");
        config.setRa_configuracao("traffic_on");
        config.setRa_complemento("mapa_hybrid");
        repository.Atualizar(config);

        MainActivity activity = start(MainActivity.class, null);
        GoogleMap map = map(activity);
        // One open socket shows the live connection is up before the map's state is checked.
        idleUntil(() -> server.openSockets() == 1);
        assertTrue(map.isTrafficEnabled());
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        assertEquals(-23.5505, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(-46.6333, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(12, map.getCameraPosition().zoom, 0);

        activity.findViewById(R.id.reset_map).performClick();
        // With no positions, resetting the view has nothing to frame and reports
        // device_not_attached.
        assertEquals(app.getString(R.string.device_not_attached), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachDeviceGetsAMarkerThatFollowsItsPositions() {
        MainActivity activity = startMap(3);
        GoogleMap map = map(activity);
        Marker truck = marker(map, "Caminhão 01");
        assertTrue(icon(truck).contains("drawable/marker_car_online"));
        assertEquals(90, truck.getRotation(), 0);
        assertTrue(icon(marker(map, "Van Entregas")).contains("drawable/marker_default_offline"));
        // The marker's tag holds the device id as a Long, 1L for the truck.
        assertEquals(1L, truck.getTag());

        // A zero-speed position moves the marker, turns it to 180 and switches it to the static
        // icon.
        server.addPosition(position(1, -23.58, -46.66, 0, 0));
        idleUntil(() -> truck.getPosition().latitude == -23.58);
        assertEquals(-46.66, truck.getPosition().longitude, 1e-9);
        assertEquals(180, truck.getRotation(), 0.01);
        assertTrue(icon(truck).contains("drawable/marker_car_static"));

        activity.findViewById(R.id.reset_map).performClick();
        assertEquals(app.getString(R.string.showing_all_device), ShadowToast.getTextOfLatestToast());
        // The camera move from reset runs on the main looper, so the looper is drained before the
        // target is read.
        ShadowLooper.idleMainLooper();
        // Reset frames every device. The target latitude is the midpoint of the extremes, (-23.58
        // + -23.5450) / 2 = -23.5625, with the truck's new fix as the southern bound.
        assertEquals((-23.58 - 23.5450) / 2, map.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void tappingAMarkerShowsItsDeviceOnTheSheet() {
        // The phone sits 0.01° south of the truck at the same longitude, about 1.11 km away, which
        // is the distance the sheet shows.
        Location phone = new Location(LocationManager.GPS_PROVIDER);
        phone.setLatitude(-23.5612);
        phone.setLongitude(-46.6341);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, phone);
        MainActivity activity = startMap(3);
        GoogleMap map = map(activity);
        View sheet = activity.findViewById(R.id.bottom_sheet);
        // The sheet starts hidden and expands only when a device is picked.
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheetState(activity));

        map.clickMarker(marker(map, "Caminhão 01"));
        idleUntil(() -> text(sheet, R.id.txtDistance).length() > 0);
        idleUntil(() -> sheetState(activity) == BottomSheetBehavior.STATE_EXPANDED);
        assertEquals("Caminhão 01", text(sheet, R.id.device_name));
        assertEquals("Em movimento a 46.3 km/h", text(sheet, R.id.status));
        assertEquals("46.3", text(sheet, R.id.speedTxt));
        assertEquals("Av. Paulista, 1578 - São Paulo", text(sheet, R.id.address));
        assertTrue(text(sheet, R.id.last_update).matches("Última atualização : \\d\\d/\\d\\d/\\d{4} - \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(" : 1.11 km", text(sheet, R.id.txtDistance));
        assertEquals(R.mipmap.ic_launcher, resource(((ImageView) sheet.findViewById(R.id.device_photo)).getDrawable()));
        assertEquals(R.drawable.ic_desbloqueado, resource(sheet.findViewById(R.id.device_info).getBackground()));
        assertEquals(R.drawable.ic_ignition_on, resource(((ImageView) sheet.findViewById(R.id.ignition)).getDrawable()));

        // Tapping empty map hides the sheet again.
        map.clickMap(new LatLng(0, 0));
        idleUntil(() -> sheetState(activity) == BottomSheetBehavior.STATE_HIDDEN);

        MapFragment fragment = mapFragment(activity);
        // FocusDevice selects by id without a marker tap and fills the same sheet.
        fragment.FocusDevice(2);
        idleUntil(() -> sheetState(activity) == BottomSheetBehavior.STATE_EXPANDED);
        assertEquals("Van Entregas", text(sheet, R.id.device_name));
        assertEquals(R.drawable.ic_bloqueado, resource(sheet.findViewById(R.id.device_info).getBackground()));
        assertEquals(R.drawable.ic_ignition_off, resource(((ImageView) sheet.findViewById(R.id.ignition)).getDrawable()));

        // A device-picker result with deviceId 3 shows that device; it has no address, so the
        // address_not_found text appears.
        fragment.onActivityResult(MapFragment.REQUEST_DEVICE, MapFragment.RESULT_SUCCESS, new Intent().putExtra("deviceId", 3L));
        assertEquals("Carro Diretoria", text(sheet, R.id.device_name));
        assertEquals(app.getString(R.string.address_not_found), text(sheet, R.id.address));

        // With location permissions denied, a marker tap still fills the sheet.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        map.clickMarker(marker(map, "Van Entregas"));
        assertEquals("Van Entregas", text(sheet, R.id.device_name));
    }

    @Test
    public void theStatusAndIconFollowTheDevicesStateWithTheDefaultIconAsFallBack() {
        // Each row holds the state, category, speed, age of the fix in minutes, expected status
        // prefix and expected icon. A speed of 20 reads 37.0 km/h (20 × 1.852 = 37.04) and shows
        // as moving only on a fresh fix; at 5 minutes old it reads stopped. Speed 1.0 counts as
        // stopped. Category boat has no icons of its own, so it gets the default ones.
        Object[][] cases = {
                {"online", "car", 1.0, 0, "Parado há", "marker_car_static"},
                {"online", "car", 20.0, 5, "Parado há 5min", "marker_car_static"},
                {"online", "boat", 20.0, 0, "Em movimento a 37.0 km/h", "marker_default_online"},
                {"unknown", "car", 0.0, 0, "Desconhecido há", "marker_car_static"},
                {"offline", "boat", 0.0, 120, "Offline há 2hr 0min", "marker_default_offline"},
        };
        for (int i = 0; i < cases.length; i++) {
            server.putDevice(device(10 + i, "Caso " + i, (String) cases[i][1], (String) cases[i][0]));
            // Each case sits 0.01° further south, so every device has its own position.
            server.addPosition(position(10 + i, -23.5 - i / 100.0, -46.6, (double) cases[i][2], (int) cases[i][3]));
        }
        // The three seeded devices plus the five added here.
        MainActivity activity = startMap(3 + cases.length);
        GoogleMap map = map(activity);
        for (int i = 0; i < cases.length; i++) {
            mapFragment(activity).FocusDevice(10 + i);
            String status = text(activity.findViewById(R.id.bottom_sheet), R.id.status);
            assertTrue(status, status.startsWith((String) cases[i][4]));
            assertTrue(icon(marker(map, "Caso " + i)).contains("drawable/" + cases[i][5]));
        }
    }

    @Test
    public void theLayerButtonsSaveTheirSettingForTheNextStart() {
        MainActivity activity = startMap(3);
        GoogleMap map = map(activity);
        // Each layer button applies at once and saves its setting; traffic also shows the
        // txt_traffic_on toast.
        activity.findViewById(R.id.layer_traffic).performClick();
        assertTrue(map.isTrafficEnabled());
        assertEquals(app.getString(R.string.txt_traffic_on), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.map_layer).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());

        // A second map screen reads the saved traffic and hybrid settings back.
        GoogleMap next = map(startMap(3));
        assertTrue(next.isTrafficEnabled());
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, next.getMapType());
    }

    @Test
    public void theSheetsButtonsActOnTheSelectedDevice() {
        MainActivity activity = startMap(3);
        map(activity).clickMarker(marker(map(activity), "Caminhão 01"));
        // The truck's coordinates, with the comma URL-encoded as %2C, form the directions link
        // that share and direction both use.
        String link = "https://www.google.com/maps/dir/?api=1&destination=-23.5512%2C-46.6341";

        activity.findViewById(R.id.share).performClick();
        // Share goes through a chooser, so the text is read from the intent wrapped in its
        // EXTRA_INTENT.
        Intent share = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Veículo: Caminhão 01\nPlaca: ABC-1234\n" + link, share.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.direction).performClick();
        Intent direction = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, direction.getAction());
        assertEquals(Uri.parse(link), direction.getData());

        activity.findViewById(R.id.street_view).performClick();
        Intent street = nextStarted(activity);
        assertEquals(StreetViewActivity.class.getName(), street.getComponent().getClassName());
        assertEquals("-23.5512", street.getStringExtra("latitude"));
        assertEquals("-46.6341", street.getStringExtra("longitude"));

        activity.findViewById(R.id.device_info).performClick();
        activity.findViewById(R.id.device_routes).performClick();
        // Fragment commits run later; executing pending transactions lets findFragmentByTag find
        // both dialogs.
        activity.getFragmentManager().executePendingTransactions();
        SendDeviceCommand command = (SendDeviceCommand) activity.getFragmentManager().findFragmentByTag("sendDeviceCommand_tag");
        // The command dialog gets the device id as the string "1", and the routes dialog gets the
        // device name.
        assertEquals("1", command.getArguments().getString(SendDeviceCommand.EXTRA_DEVICE_ID));
        ReportConfigure report = (ReportConfigure) activity.getFragmentManager().findFragmentByTag("Report_Configure");
        assertEquals("Caminhão 01", report.getArguments().getString("name"));
    }

    @Test
    public void aLostConnectionOffersRetryWhichReconnects() throws Exception {
        MainActivity activity = startMap(3);
        // Restarting the server drops the socket, which must bring up the internet_connection_lost
        // alert.
        server.restart();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.internet_connection_lost), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());

        ((AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button reconnects, and a fresh position reaching the marker shows that
        // updates flow again.
        idleUntil(() -> server.openSockets() == 1);
        server.addPosition(position(1, -23.59, -46.66, 0, 0));
        idleUntil(() -> marker(map(activity), "Caminhão 01").getPosition().latitude == -23.59);
    }

    @Test
    public void theScreensOwnCloseOffersNoRetry() {
        Robolectric.buildActivity(MainActivity.class).create().destroy(); // before its map is ready
        synchronized (server) { // before its devices have loaded
            ActivityController<MainActivity> early = Robolectric.buildActivity(MainActivity.class).setup();
            shadowOf(early.get()).getOptionsMenu().performIdentifierAction(R.id.action_logout, 0);
            // Logout and destroy both happen while the server is held, so the screen closes with
            // its device request still outstanding.
            early.pause().stop().destroy();
        }
        prefs().edit().putString("password", "demo123").apply(); // the sign-in under way stays
        idleUntilCallsEnd(client());
        // Neither early screen leaves a socket open once its calls end.
        assertEquals(0, server.openSockets());
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        GoogleMap map = map(screen.get());
        idleUntil(() -> map.getMarkers().size() == 3);
        OkHttpClient client = client();
        screen.pause().stop().destroy();
        idleUntilCallsEnd(client);
        // Destroying a loaded screen closes its connection, and that close must not raise the
        // retry alert.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof AlertDialog && dialog.isShowing());
        }

        MainActivity main = startMap(3);
        // Logging out from a loaded map likewise shows no retry alert.
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.action_logout, 0);
        idleUntilCallsEnd(client);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof AlertDialog && dialog.isShowing());
        }
    }

    @Test
    public void thePushTokenIsAddedToTheUserOnTheServer() {
        startMap(3);
        // The Firebase Messaging token ends up in the user's attributes under notificationTokens;
        // the wait covers the asynchronous update.
        idleUntil(() -> server.user(1).path("attributes").has("notificationTokens"));
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), server.user(1).get("attributes").get("notificationTokens").asText());
        // The user record on the server still carries the sign-in password after that update.
        assertEquals("demo123", server.user(1).get("password").asText());
    }

    @Test
    public void aPhotoShowsFromEncodedDataOrFromTheServersFile() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_info.png"));
        server.putPhoto("truck.png", png);
        // Device 1 names a file on the server, while device 2 holds the image itself as Base64, so
        // both load paths are covered.
        server.device(1).put("photo", "truck.png");
        server.device(2).put("photo", Base64.encodeToString(png, Base64.NO_WRAP));
        MainActivity activity = startMap(3);
        ImageView photo = activity.findViewById(R.id.device_photo);

        map(activity).clickMarker(marker(map(activity), "Caminhão 01"));
        // A second of real time without running the main looper leaves the photo unset. This shows
        // the file's image is fetched elsewhere and posted back, not set during the tap.
        Thread.sleep(1000);
        assertNull("set off the main thread", photo.getDrawable());
        idleUntil(() -> photo.getDrawable() != null);
        // 48 is the width of the image file both devices use, and -1 shows the drawable came from
        // decoded bytes, not a resource.
        assertEquals(48, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        assertEquals(-1, resource(photo.getDrawable()));

        mapFragment(activity).FocusDevice(2);
        // The Base64 photo is in place right after FocusDevice, without waiting on the looper.
        assertEquals(48, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        assertEquals(-1, resource(photo.getDrawable()));
    }
}
