/*
 * Checks the helpers in Util on their own under Robolectric, with no stub server: phone
 * normalising, removing accents and escaping URL characters, date formatting in São Paulo time,
 * loading a bitmap over HTTP from a MockWebServer, the wait dialog, reverse geocoding with and
 * without a shadowed Geocoder, and the carrier spinner adapter.
 */
package br.inf.gr.lidercar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.widget.FrameLayout;
import android.widget.TextView;

import br.inf.gr.lidercar.Model.OperadoraModel;
import br.inf.gr.lidercar.Util.GetCityByLocation;
import br.inf.gr.lidercar.Util.SpinnerOperadoras;
import br.inf.gr.lidercar.Util.Tools;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void formatPhoneHandlesEachLength() {
        // Each row is an input and its expected result; eight- and nine-digit numbers, with or
        // without 55 or a leading 0, all become 55 plus the area code plus nine digits, while a
        // number that is too long or has no area code gives "".
        String[][] cases = {
                {"(19) 8888-7777", "5519988887777"},
                {"019 8888-7777", "5519988887777"},
                {"(19) 98888-7777", "5519988887777"},
                {"019 98888-7777", "5519988887777"},
                {"55 19 8888-7777", "5519988887777"},
                {"+55 19 8888-7777", "5519988887777"},
                {"55 19 98888-7777", "5519988887777"},
                {"+55 19 98888-7777", "5519988887777"},
                {"55 19 98888-77770", ""},
                {"8888-7777", ""},
        };
        for (String[] phone : cases) {
            // The input is used as the failure message, so a failing row names itself.
            assertEquals(phone[0], phone[1], Tools.FormatPhone(phone[0]));
        }
        // FormatPhoneCall drops the leading 55 and keeps the area code and the nine digits.
        assertEquals("19988887777", Tools.FormatPhoneCall("5519988887777"));
    }

    @Test
    public void specialCharactersLoseAccentsAndUrlCharactersAreEscaped() {
        // Accents are removed, and the space, &, :, %, #, =, ; and ! are percent-encoded.
        assertEquals("Ola%20Joao%20%26%20Cia%3A%20100%25%20%231%3Dok%3B%20ate%21",
                Tools.TrocaCaracteresEspeciais("Olá João & Cia: 100% #1=ok; até!"));
        assertEquals("", Tools.TrocaCaracteresEspeciais(""));
        // Null input comes back as null instead of throwing.
        assertNull(Tools.TrocaCaracteresEspeciais(null));
    }

    @Test
    public void datesShowInSaoPauloTime() {
        // Epoch zero is midnight UTC, which is 21:00 of the day before in São Paulo, three hours
        // behind.
        assertEquals("31/12/1969 - 21:00:00", new Tools().FormataData(new Date(0)));
    }

    @Test
    public void aBitmapLoadsOverHttp() throws Exception {
        try (MockWebServer web = new MockWebServer()) {
            // Serves the bytes of a PNG from the app's resources, which is 48 pixels wide.
            web.enqueue(new MockResponse().setBody(new Buffer().write(Files.readAllBytes(Paths.get("src/main/res/drawable/ic_info.png")))));
            assertEquals(48, Tools.getBitmapHttp(web.url("/photos/devices/truck.png").toString()).getWidth());
            // The request path is sent unchanged.
            assertEquals("/photos/devices/truck.png", web.takeRequest().getPath());
        }
    }

    @Test
    public void theWaitDialogShowsItsMessage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = new Tools().DialogEspera(null, activity, "Aguarde");
        assertTrue(dialog.isShowing());
        assertEquals("Aguarde", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
    }

    /** A geocoder that knows one address line for every place. */
    @Implements(Geocoder.class)
    public static class KnownPlaces {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.ROOT);
            // The line repeats the coordinates, so the test also proves they were passed through;
            // for example, -23.56 prints as "-23.56".
            address.setAddressLine(0, "Rua " + latitude + " " + longitude);
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = KnownPlaces.class)
    public void theAddressIsTheGeocodersFirstLine() {
        assertEquals("Rua -23.56 -46.65", new GetCityByLocation().getByLocation(context, -23.56, -46.65).toString());
    }

    @Test
    public void anUnknownPlaceHasNoAddress() {
        // Without the shadow the lookup finds no address, and the fixed fallback text is returned.
        assertEquals("Endereço não localizado!", new GetCityByLocation().getByLocation(context, -23.56, -46.65).toString());
    }

    @Test
    public void aCarrierRowJoinsTheNamedFields() {
        SpinnerOperadoras<OperadoraModel> adapter = new SpinnerOperadoras<>(context,
                Arrays.asList(new OperadoraModel("Claro", 21), new OperadoraModel("Vivo", 15)), new String[]{"nome", "codigo"});
        FrameLayout parent = new FrameLayout(context);
        assertEquals("Claro - 21", ((TextView) adapter.getView(0, null, parent).findViewById(android.R.id.text1)).getText().toString());
        // The drop-down rows use the same joined text as the spinner's own view.
        assertEquals("Vivo - 15", ((TextView) adapter.getDropDownView(1, null, parent).findViewById(android.R.id.text1)).getText().toString());
    }
}
