/*
 * Signs in through the launcher's LoginActivity against the fake server and checks both outcomes.
 * A right password saves the account, opens MainActivity and makes the next login screen skip the
 * form. A wrong one leaves the form, the saved flag and the service untouched.
 */
package br.inf.gr.lidercar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends ServerTest {

    private LoginActivity signIn(String password) {
        // Preferences are cleared first, so a saved account from an earlier test cannot skip the
        // form.
        prefs().edit().clear().apply();
        ResolveInfo launcher = app.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0);
        assertEquals(LoginActivity.class.getName(), launcher.activityInfo.name);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The URL field starts with the url_plataforma string and is replaced by the server's
        // address plus a trailing slash.
        assertEquals(app.getString(R.string.url_plataforma), ((EditText) login.findViewById(R.id.url)).getText().toString());
        ((EditText) login.findViewById(R.id.url)).setText(server.url() + "/");
        ((EditText) login.findViewById(R.id.email)).setText("demo@lidercar.local");
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    @Test
    public void signingInOpensTheMapAndSavesTheAccount() {
        LoginActivity login = signIn("demo123");
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
        // The slash typed at sign-in is gone from the saved URL, which equals server.url()
        // exactly.
        assertEquals(server.url(), prefs().getString("url", null));
        assertEquals("demo@lidercar.local", prefs().getString("email", null));
        assertEquals("demo123", prefs().getString("password", null));
        assertTrue(prefs().getBoolean("authenticated", false));
        assertEquals("Demo", app.getCurrentUser().getName());

        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With the account saved, a new login screen goes straight to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordStaysOnTheForm() {
        LoginActivity login = signIn("wrong");
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertFalse(prefs().contains("authenticated"));
        // No web service is kept after a failed sign-in.
        assertNull(app.getService());
        assertNotNull(login.findViewById(R.id.login_button));
    }
}
