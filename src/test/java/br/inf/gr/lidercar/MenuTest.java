/*
 * Drives each item of the map screen's options menu against the signed-in stub server and checks
 * what it leads to: the intent it fires, the screen that intent opens, and the prefs, local config
 * or server state it changes. Every test goes through pick, which starts the map and sets main
 * before anything reads it. The settings, alerts and password tests then drive the next screen or
 * dialog and wait on the main looper for the asynchronous answers.
 */
package br.inf.gr.lidercar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import br.inf.gr.lidercar.Model.ConfigModel;
import br.inf.gr.lidercar.Repository.ConfigRepository;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends ServerTest {

    /**
     * Set only by pick, so each test must call pick before reading main.
     */
    private MainActivity main;

    /** Picks the item of the map's menu and returns the activity it starts. */
    private Intent pick(int item) {
        // Waits for three markers, so the map has finished loading from the server before the menu
        // is used.
        main = startMap(3);
        shadowOf(main).getOptionsMenu().performIdentifierAction(item, 0);
        // getNextStartedActivity consumes the intent; it is null when the item only shows a
        // dialog, as change password does, so that test ignores the result.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void supportOpensWhatsApp() {
        Intent support = pick(R.id.action_suporte);
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        // The text parameter is percent-encoded, with each space written as %20.
        assertEquals("https://api.whatsapp.com/send?phone=5500000000000&text=Ola,%20preciso%20de%20suporte%20no%20aplicativo%20LiderCar",
                support.getDataString());
    }

    @Test
    public void logoutForgetsTheSessionAndAsksToSignInAgain() {
        Intent login = pick(R.id.action_logout);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The map finishes, so going back from the login screen does not return to a signed-out
        // map.
        assertTrue(main.isFinishing());
        // The default of true makes this pass only when the flag is stored as false, not when the
        // key is simply missing.
        assertFalse(prefs().getBoolean("authenticated", true));
        assertNull(prefs().getString("password", null));
        assertNull(app.getService());
        // Signing out must also close every connection the session held open, or this wait never
        // ends.
        idleUntil(() -> server.openSockets() == 0);

        LoginActivity next = start(LoginActivity.class, login);
        // The login screen must not move on by itself after logout, yet it still shows the saved
        // server URL, so logout keeps "url" while dropping the password.
        assertNull(shadowOf(next).getNextStartedActivity());
        assertEquals(server.url(), ((EditText) next.findViewById(R.id.url)).getText().toString());
    }

    @Test
    public void webViewShowsTheServersPage() {
        WebViewActivity activity = start(WebViewActivity.class, pick(R.id.web_view));
        // The WebView is the content frame's only child, so it is looked up by position rather
        // than by id.
        WebView web = (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(server.url(), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aboutShowsTheNameAndVersion() {
        AboutActivity activity = start(AboutActivity.class, pick(R.id.action_about));
        assertEquals("LiderCar 1.0", ((TextView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
    }

    @Test
    public void settingsSaveTheMapLayers() {
        ConfiguracoesActivity activity = start(ConfiguracoesActivity.class, pick(R.id.action_configurar));
        CompoundButton traffic = activity.findViewById(R.id.switch_traffic);
        CompoundButton satellite = activity.findViewById(R.id.switch_satellite);
        // Both switches start off because no "configuracoes" row has been saved yet.
        assertFalse(traffic.isChecked());
        assertFalse(satellite.isChecked());
        traffic.performClick();
        satellite.performClick();
        // A fresh repository reads what is stored, so the clicks must have saved at once, with no
        // idling in between.
        ConfigModel config = new ConfigRepository(app).GetConfig("configuracoes");
        assertEquals("traffic_on", config.getRa_configuracao());
        assertEquals("mapa_hybrid", config.getRa_complemento());
        satellite.performClick();
        // Turning satellite off again saves mapa_normal in the same complement field, so satellite
        // is a toggle between two map types.
        assertEquals("mapa_normal", new ConfigRepository(app).GetConfig("configuracoes").getRa_complemento());
    }

    @Test
    public void alertsListTheLastDaysEventsNewestFirst() {
        ReportAlertasActivity activity = start(ReportAlertasActivity.class, pick(R.id.action_notifications));
        ListView list = activity.findViewById(R.id.alertList);
        // The adapter is set only once the server answers, so a null adapter means the events are
        // still loading.
        idleUntil(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // Rows begin with device name, " - " and event type, then a newline; the truck's event is
        // newer, so it comes first.
        assertTrue(((String) list.getAdapter().getItem(0)).startsWith("Caminhão 01 - ignitionOn\n"));
        assertTrue(((String) list.getAdapter().getItem(1)).startsWith("Van Entregas - deviceOffline\n"));
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void changePasswordSendsTheNewOneAndKeepsSigningIn() {
        pick(R.id.change_password);
        // Without running pending transactions the dialog fragment is not yet added and the tag
        // lookup returns null.
        main.getFragmentManager().executePendingTransactions();
        View dialog = ((DialogFragment) main.getFragmentManager().findFragmentByTag("Change_Password")).getView();
        dialog.findViewById(R.id.save_password).performClick();
        // An empty password is rejected locally with a toast, before any request is sent.
        assertEquals(app.getString(R.string.password_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.password)).setText("nova123");
        dialog.findViewById(R.id.save_password).performClick();
        // The saved password changes only after the server accepts the update, so this also waits
        // for the request.
        idleUntil(() -> "nova123".equals(prefs().getString("password", null)));
        assertEquals("nova123", server.user(1).get("password").asText());
        // The name is unchanged, so the update did not blank the user's other fields.
        assertEquals("Demo", server.user(1).get("name").asText());
    }
}
