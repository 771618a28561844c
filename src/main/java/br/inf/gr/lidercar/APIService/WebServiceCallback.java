/*
 * Base Retrofit callback: a 2xx response goes to the subclass's onSuccess, and any other status is
 * wrapped in an HttpException and passed to onFailure. Network errors and HTTP errors therefore
 * reach one method, which shows a long toast unless a subclass overrides it.
 */
package br.inf.gr.lidercar.APIService;

import android.content.Context;
import android.widget.Toast;

import br.inf.gr.lidercar.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Hands a successful response to onSuccess; an error response or a failed call is shown to the
 * user.
 */
public abstract class WebServiceCallback<T> implements Callback<T> {

    /**
     * The context only serves for the toast and its text. The callers shown pass the application
     * or an application context, not an activity.
     */
    private final Context context;

    public WebServiceCallback(Context context) {
        this.context = context;
    }

    public abstract void onSuccess(Response<T> response);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            onSuccess(response);
        } else {
            onFailure(call, new HttpException(response));
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        Toast.makeText(context, context.getString(R.string.error_general) + ": " + t.getMessage(), Toast.LENGTH_LONG).show();
    }
}
