/*
 * Dialog that reads a date range from two DatePickers and starts StopReport with the device id and
 * the range. The range is passed as UTC strings made by WebService.formatTime.
 */
package br.inf.gr.lidercar.Dialog;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import br.inf.gr.lidercar.APIService.WebService;
import br.inf.gr.lidercar.R;
import br.inf.gr.lidercar.StopReport;

import java.util.Calendar;

/**
 * Picks the period of the stop report of one device (arguments "deviceID" and "name") and opens
 * it: from the start of the first day to the end of the last.
 */
public class ReportConfigure extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_report_configure, container, false);
        // The caller must set the arguments. If it does not, getArguments returns null and the
        // next line fails.
        final Bundle args = getArguments();
        ((TextView) v.findViewById(R.id.device_name)).setText(args.getString("name"));
        final DatePicker from = v.findViewById(R.id.date_from);
        final DatePicker to = v.findViewById(R.id.date_to);
        v.findViewById(R.id.show_report).setOnClickListener(view -> {
            Calendar start = Calendar.getInstance();
            // Calendar.getInstance uses the device's time zone, so the range starts at local
            // midnight. The milliseconds left over from the current time are dropped by the
            // format.
            start.set(from.getYear(), from.getMonth(), from.getDayOfMonth(), 0, 0, 0);
            Calendar end = Calendar.getInstance();
            // Example: picking the 3rd to the 5th in a zone three hours behind UTC gives
            // T03:00:00Z on the 3rd and T02:59:59Z on the 6th.
            end.set(to.getYear(), to.getMonth(), to.getDayOfMonth(), 23, 59, 59);
            Intent intent = new Intent(getActivity(), StopReport.class);
            // The id is read as a String under "deviceID" and passed on under "deviceId", so the
            // caller must store it as a string.
            intent.putExtra("deviceId", args.getString("deviceID"));
            intent.putExtra("start", WebService.formatTime(start.getTime()));
            intent.putExtra("end", WebService.formatTime(end.getTime()));
            startActivity(intent);
            dismiss();
        });
        return v;
    }
}
