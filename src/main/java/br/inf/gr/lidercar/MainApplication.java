/*
 * Owns the app's single signed-in connection. getServiceAsync answers at once when a service
 * exists; otherwise it queues the callback, and the first one queued starts initService.
 * initService builds a cookie-keeping client and Retrofit on the saved URL and calls addSession.
 * On success, the client, Retrofit, service and user are stored together and every queued callback
 * is answered. On failure, each queued callback is told and the queue is emptied, so a later
 * request tries again.
 */
package br.inf.gr.lidercar;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.inf.gr.lidercar.APIService.WebService;
import br.inf.gr.lidercar.APIService.WebServiceCallback;
import br.inf.gr.lidercar.Fragment.MapFragment;
import br.inf.gr.lidercar.Model.User;

import com.google.firebase.messaging.FirebaseMessaging;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Signs in to the server saved in APP_PREF ("url", "email", "password") and hands the signed-in
 * client, Retrofit and WebService to every screen that waits for them. It also answers the map's
 * login event with the push token, once signed in.
 */
public class MainApplication extends Application {

    /**
     * Callbacks are answered either at once inside getServiceAsync or later from the sign-in
     * response, which Retrofit delivers on the main thread.
     */
    public interface GetServiceCallback {
        void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service);

        /** Returns true when the callback told the user of the failure itself. */
        boolean onFailure();
    }

    /**
     * These four are set together only when a sign-in succeeds and cleared together by
     * removeService. service is the one getServiceAsync tests.
     */
    private OkHttpClient client;
    private Retrofit retrofit;
    private WebService service;
    private User user;
    /**
     * Callbacks waiting on a sign-in that is under way. A non-empty list means initService has
     * already started, which is why only the first callback added starts it.
     */
    private final List<GetServiceCallback> callbacks = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // Each EVENT_LOGIN broadcast waits for the service, then fetches the Firebase token and
        // sends it back locally as EVENT_TOKEN.
        broadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The map adds the token to the signed-in user, so it is sent once signed in.
                getServiceAsync(new GetServiceCallback() {
                    @Override
                    public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token ->
                                broadcastManager.sendBroadcast(new Intent(MapFragment.EVENT_TOKEN).putExtra(MapFragment.KEY_TOKEN, token)));
                    }

                    @Override
                    public boolean onFailure() {
                        // Returns false, so when this is the only waiting callback,
                        // MainApplication still shows its own toast for the failure.
                        return false;
                    }
                });
            }
        }, new IntentFilter(MapFragment.EVENT_LOGIN));
    }

    /**
     * Null until a sign-in succeeds and again after removeService. Use getServiceAsync when the
     * service may not exist yet.
     */
    public WebService getService() {
        return service;
    }

    /**
     * The User from the addSession response, set in the same step as the service.
     */
    public User getCurrentUser() {
        return user;
    }

    /**
     * Example: two screens ask before any sign-in. The first makes the list size 1 and starts
     * initService, the second only joins the list, and one response answers both.
     */
    public void getServiceAsync(GetServiceCallback callback) {
        if (service != null) {
            callback.onServiceReady(client, retrofit, service);
        } else {
            callbacks.add(callback);
            if (callbacks.size() == 1) {
                initService();
            }
        }
    }

    /**
     * Any sign-in already under way is not cancelled. If it succeeds, it sets these fields again.
     */
    public void removeService() {
        client = null;
        retrofit = null;
        service = null;
        user = null;
    }

    private void initService() {
        // The saved values are read at every attempt, so LoginActivity writes them before asking.
        SharedPreferences preferences = getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
        // Each attempt gets a fresh cookie store. The session cookie from addSession lands in it
        // and is sent with every later call through this client.
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        final OkHttpClient newClient = new OkHttpClient.Builder().cookieJar(new JavaNetCookieJar(cookieManager)).build();
        final Retrofit newRetrofit;
        // Retrofit.Builder.baseUrl throws IllegalArgumentException for a URL it cannot parse. A
        // missing "url" becomes the text "null/" through string concatenation and fails here.
        try {
            newRetrofit = new Retrofit.Builder()
                    .client(newClient)
                    .baseUrl(preferences.getString("url", null) + "/")
                    .addConverterFactory(JacksonConverterFactory.create())
                    .callbackExecutor(ContextCompat.getMainExecutor(this))
                    .build();
        } catch (IllegalArgumentException e) {
            // Same rule as a failed sign-in: the callbacks are told first, and the app shows a
            // toast only if none of them did.
            if (!failCallbacks()) {
                Toast.makeText(this, getString(R.string.error_general) + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Kept in local variables until the sign-in succeeds, so the fields stay null after a
        // failed attempt.
        final WebService newService = newRetrofit.create(WebService.class);
        newService.addSession(preferences.getString("email", null), preferences.getString("password", null))
                .enqueue(new WebServiceCallback<User>(this) {
                    @Override
                    public void onSuccess(Response<User> response) {
                        // The fields are set before the callbacks run, so a getServiceAsync call
                        // made from one of them is answered at once.
                        client = newClient;
                        retrofit = newRetrofit;
                        service = newService;
                        user = response.body();
                        for (GetServiceCallback callback : takeCallbacks()) {
                            callback.onServiceReady(client, retrofit, service);
                        }
                    }

                    @Override
                    public void onFailure(Call<User> call, Throwable t) {
                        // Reached for network errors and also, through the base onResponse, for
                        // any non-2xx reply.
                        if (!failCallbacks()) {
                            super.onFailure(call, t);
                        }
                    }
                });
    }

    /** Tells every waiting callback of the failure; returns true when one of them showed it. */
    private boolean failCallbacks() {
        // The |= operator makes the result true if any one callback returned true. With no
        // callbacks waiting, the result is false.
        boolean handled = false;
        for (GetServiceCallback callback : takeCallbacks()) {
            handled |= callback.onFailure();
        }
        return handled;
    }

    /** The waiting callbacks, which wait no more. */
    private List<GetServiceCallback> takeCallbacks() {
        // The list is copied, then cleared, before anyone is told. A callback that calls
        // getServiceAsync during a failure therefore starts a fresh sign-in instead of joining a
        // finished one.
        List<GetServiceCallback> waiting = new ArrayList<>(callbacks);
        callbacks.clear();
        return waiting;
    }
}
