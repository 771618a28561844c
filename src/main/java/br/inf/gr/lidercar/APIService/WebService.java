/*
 * Declares the Retrofit endpoints the app calls on the tracking server, plus one helper that
 * formats report periods. MainApplication builds the implementation on the saved base URL and
 * calls addSession first. The session cookie from that call stays in the shared OkHttp client and
 * goes with every later call. Report endpoints take their period as strings from formatTime, which
 * is how ReportConfigure builds the stop report period.
 */
package br.inf.gr.lidercar.APIService;

import br.inf.gr.lidercar.Model.Command;
import br.inf.gr.lidercar.Model.CommandType;
import br.inf.gr.lidercar.Model.Device;
import br.inf.gr.lidercar.Model.Event;
import br.inf.gr.lidercar.Model.Position;
import br.inf.gr.lidercar.Model.Report.Stops;
import br.inf.gr.lidercar.Model.User;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The tracking server's REST API. Report periods are UTC times in the server's format
 * ("yyyy-MM-dd'T'HH:mm:ss'Z'").
 */
public interface WebService {

    /**
     * Form-encoded sign-in. MainApplication makes this call and exposes the service only after it
     * succeeds, keeping the returned User as the current user.
     */
    @FormUrlEncoded
    @POST("api/session")
    Call<User> addSession(@Field("email") String email, @Field("password") String password);

    /**
     * Sends back the whole User object. ChangePassword uses it after changing only the password on
     * it.
     */
    @PUT("api/users/{id}")
    Call<User> updateUser(@Path("id") long id, @Body User user);

    @GET("api/devices")
    Call<List<Device>> getDevices();

    /** The latest position of each device. */
    @GET("api/positions")
    Call<List<Position>> getLastPositions();

    @GET("api/positions")
    Call<List<Position>> getPositions(@Query("deviceId") long deviceId, @Query("id") long positionId);

    @GET("api/reports/stops")
    Call<List<Stops>> getStops(@Query("deviceId") long deviceId, @Query("from") String from, @Query("to") String to);

    /**
     * Retrofit repeats the parameter once per list element, so the list [1, 2] becomes
     * deviceId=1&deviceId=2.
     */
    @GET("api/reports/events")
    Call<List<Event>> getEvents(@Query("deviceId") List<Long> deviceIds, @Query("from") String from, @Query("to") String to);

    @GET("api/commands/types")
    Call<List<CommandType>> getCommandTypes(@Query("deviceId") long deviceId);

    @POST("api/commands/send")
    Call<Command> sendCommand(@Body Command command);

    /**
     * Each call makes its own SimpleDateFormat, so callers never share one instance. Times are
     * written in UTC with a literal Z. For example, 00:00 local time in a zone three hours behind
     * UTC comes out as T03:00:00Z on the same day.
     */
    static String formatTime(Date time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(time);
    }
}
