/*
 * Entry screen. It goes straight to MainActivity when APP_PREF holds the "authenticated" flag, and
 * otherwise shows a form filled from the saved values. On submit it saves the fields and drops
 * MainApplication's current service. It then asks for a new service, which signs in with the saved
 * values. Success sets the flag and opens MainActivity.
 */
package br.inf.gr.lidercar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.inf.gr.lidercar.APIService.WebService;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * Signs in with the server address, email and password, saved in APP_PREF. A signed-in user goes
 * straight on to the map.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences pref = getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
        // The flag alone decides here; the saved credentials are not tried on this path.
        if (pref.getBoolean("authenticated", false)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_login);
        final EditText url = findViewById(R.id.url);
        final EditText email = findViewById(R.id.email);
        final EditText password = findViewById(R.id.password);
        // The saved server address, or the default from resources when none has been saved.
        url.setText(pref.getString("url", getString(R.string.url_plataforma)));
        email.setText(pref.getString("email", null));

        findViewById(R.id.login_button).setOnClickListener(v -> {
            pref.edit()
                    .putString("url", url.getText().toString().trim().replaceAll("/+$", ""))
                    .putString("email", email.getText().toString().trim())
                    .putString("password", password.getText().toString())
                    .apply();
            MainApplication application = (MainApplication) getApplication();
            // Without this, a service from an earlier sign-in would be handed back at once, and
            // the new values would never be tried.
            application.removeService();
            application.getServiceAsync(new MainApplication.GetServiceCallback() {
                @Override
                public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                    pref.edit().putBoolean("authenticated", true).apply();
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    finish();
                }

                @Override
                public boolean onFailure() {
                    Toast.makeText(LoginActivity.this, R.string.login_failed, Toast.LENGTH_LONG).show();
                    return true;
                }
            });
        });
    }
}
