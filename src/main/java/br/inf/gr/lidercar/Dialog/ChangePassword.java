/*
 * Dialog that reads a new password, puts it on the User held by MainApplication, and sends that
 * user with updateUser. The password is written to APP_PREF only after the server accepts the
 * update. initService reads it from there at the next sign-in.
 */
package br.inf.gr.lidercar.Dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import br.inf.gr.lidercar.APIService.WebServiceCallback;
import br.inf.gr.lidercar.MainApplication;
import br.inf.gr.lidercar.Model.User;
import br.inf.gr.lidercar.R;

import retrofit2.Response;

/**
 * Changes the signed-in user's password on the server, and the saved one with it.
 */
public class ChangePassword extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_change_password, container, false);
        final EditText password = v.findViewById(R.id.password);
        v.findViewById(R.id.save_password).setOnClickListener(view -> {
            final String newPassword = password.getText().toString();
            // An empty password is refused locally, and the dialog stays open.
            if (newPassword.isEmpty()) {
                Toast.makeText(getActivity(), R.string.password_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            MainApplication application = (MainApplication) getActivity().getApplication();
            User user = application.getCurrentUser();
            // The cached user object is changed in place before the request is sent. It keeps the
            // new password whatever the server answers.
            user.setPassword(newPassword);
            // The application context lets the callback show its toast and write preferences after
            // the dialog and its activity are gone.
            final Context context = getActivity().getApplicationContext();
            application.getService().updateUser(user.getId(), user).enqueue(new WebServiceCallback<User>(context) {
                @Override
                public void onSuccess(Response<User> response) {
                    context.getSharedPreferences("APP_PREF", Context.MODE_PRIVATE).edit().putString("password", newPassword).apply();
                    Toast.makeText(context, R.string.password_changed, Toast.LENGTH_SHORT).show();
                }
            });
            // The dialog is dismissed without waiting for the server. The outcome arrives later as
            // a toast.
            dismiss();
        });
        return v;
    }
}
