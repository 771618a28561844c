/*
 * Shows a dialog for sending commands to one device. When the view is built it reads the device id
 * from the arguments, wires a stop and a resume button, and asynchronously fetches the device's
 * command types into a list. Each button sends a fixed command and, on success, shows a toast and
 * plays a sound. A tapped row goes through sendCommandType, which clicks the matching button for
 * stop and resume, so both paths share one message and sound. The adapter tags each row with the
 * raw type while showing a localized name.
 */
package br.inf.gr.lidercar.Dialog;

import android.app.DialogFragment;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.inf.gr.lidercar.APIService.WebServiceCallback;
import br.inf.gr.lidercar.MainApplication;
import br.inf.gr.lidercar.Model.Command;
import br.inf.gr.lidercar.Model.CommandType;
import br.inf.gr.lidercar.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

public class SendDeviceCommand extends DialogFragment {

    public static final String EXTRA_DEVICE_ID = "deviceID";

    private View bloqueio, desbloqueio;

    /**
     * Maps raw command types to string resources for display; only the stop and resume types have
     * entries, and getI10nString falls back to the raw type for any other.
     */
    private static Map<String, Integer> i10nMapping = new HashMap<>();

    static {
        i10nMapping.put("engineStop", R.string.command_engine_stop);
        i10nMapping.put("engineResume", R.string.command_engine_resume);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_send_device_command_gprs, container, false);

        bloqueio = v.findViewById(R.id.imageButtonStop);
        desbloqueio = v.findViewById(R.id.imageButtonResume);

        Bundle args = getArguments();
        // The arguments must hold the id as decimal text under EXTRA_DEVICE_ID; for example "42"
        // becomes 42L, and Long.parseLong throws on anything else. The value is final so the
        // callbacks below can capture it.
        final long deviceId = Long.parseLong(args.getString(EXTRA_DEVICE_ID));

        ((MainApplication) getActivity().getApplication()).getService().getCommandTypes(deviceId).enqueue(new WebServiceCallback<List<CommandType>>(getActivity()) {
            @Override
            public void onSuccess(Response<List<CommandType>> response) {
                // The fetched types are listed by name; a tap on a row sends that row's type.
                List<CommandTypeDataHolder> commands = new ArrayList<>();

                for (CommandType type : response.body()) {
                    // Example: "engineStop" is shown with the text of command_engine_stop, while a
                    // type with no mapping is shown by its raw name; the raw type is kept
                    // alongside for sending.
                    String i10nName = getI10nString(type.getType());
                    commands.add(new CommandTypeDataHolder(type.getType(), i10nName));
                }
                ListView list = v.findViewById(R.id.commandList);
                list.setAdapter(new CommandTypeAdapter(commands));
                // The row's tag was set by CommandTypeAdapter.getView to the holder's raw type, so
                // the command sent is the server's type and not the shown, localized label.
                list.setOnItemClickListener((parent, row, position, id) -> sendCommandType(deviceId, (String) row.getTag()));
            }
        });

        // The button listeners are set before onCreateView returns, ahead of the types response,
        // so a row tap routed through performClick finds them in place.
        desbloqueio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Command command = new Command();
                command.setDeviceId(deviceId);
                command.setType("engineResume");

                ((MainApplication) getActivity().getApplication()).getService().sendCommand(command).enqueue(new WebServiceCallback<Command>(getActivity()) {
                    @Override
                    public void onSuccess(Response<Command> response) {
                        Toast.makeText(getActivity(), R.string.command_sent_resume, Toast.LENGTH_LONG ).show();

                        // MediaPlayer.create returns null when the sound cannot be prepared, and
                        // the catch also covers calls on a null player, so a sound failure never
                        // undoes the toast. The player is released when the sound ends.
                        try {
                            MediaPlayer mp = MediaPlayer.create(getActivity().getApplicationContext(),R.raw.desbloqueio);
                            mp.setOnCompletionListener(MediaPlayer::release);
                            mp.start();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        bloqueio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Command command = new Command();
                command.setDeviceId(deviceId);
                command.setType("engineStop");

                ((MainApplication) getActivity().getApplication()).getService().sendCommand(command).enqueue(new WebServiceCallback<Command>(getActivity()) {
                    @Override
                    public void onSuccess(Response<Command> response) {
                        Toast.makeText(getActivity(), R.string.command_sent_stop, Toast.LENGTH_LONG ).show();

                        try {
                            // Stop plays its own sound resource, with the same null-player and
                            // release handling as resume.
                            MediaPlayer mp = MediaPlayer.create(getActivity().getApplicationContext(),R.raw.bloqueio);
                            mp.setOnCompletionListener(MediaPlayer::release);
                            mp.start();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        return v;
    }

    /**
     * Stop and resume go through their buttons, with their message and sound; any other type is
     * sent as it is.
     */
    private void sendCommandType(long deviceId, String type) {
        // The comparison is exact and case-sensitive, so only these two literal types take the
        // button path.
        if (type.equals("engineStop")) {
            bloqueio.performClick();
        } else if (type.equals("engineResume")) {
            desbloqueio.performClick();
        } else {
            Command command = new Command();
            command.setDeviceId(deviceId);
            command.setType(type);
            ((MainApplication) getActivity().getApplication()).getService().sendCommand(command).enqueue(new WebServiceCallback<Command>(getActivity()) {
                @Override
                public void onSuccess(Response<Command> response) {
                    // Other types get the generic sent message and no sound.
                    Toast.makeText(getActivity(), R.string.command_sent, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Resolves a display name. A mapped type returns its resource text, with styling dropped by
     * toString; an unmapped type, or one whose resource is missing (logged as a warning), returns
     * nameString unchanged.
     */
    private String getI10nString(String nameString) {
        Integer resId = i10nMapping.get(nameString);
        if (resId != null) {
            try {
                return getActivity().getResources().getText(resId).toString();
            } catch (Resources.NotFoundException e) {
                Log.w(SendDeviceCommand.class.getSimpleName(), e);
            }
        }
        return nameString;
    }

    /**
     * Shows each holder's localized name in the one-line dropdown layout and stores its raw type
     * as the row view's tag, which the list click listener reads back.
     */
    class CommandTypeAdapter extends ArrayAdapter<CommandTypeDataHolder> {

        CommandTypeAdapter(List<CommandTypeDataHolder> data) {
            super(SendDeviceCommand.this.getActivity(), R.layout.support_simple_spinner_dropdown_item, android.R.id.text1, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            CommandTypeDataHolder holder = getItem(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(holder.name);
            // The tag is set on every bind, so a recycled convertView never keeps a previous row's
            // type.
            view.setTag(holder.type);
            return view;
        }
    }

    /**
     * Pairs the raw command type that is sent with the localized name that is shown; toString
     * gives the name, which ArrayAdapter uses as the default row text.
     */
    static class CommandTypeDataHolder {

        private String type;
        private String name;

        public CommandTypeDataHolder(String type, String name) {
            this.type = type;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

}
