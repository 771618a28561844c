/*
 * Fills one recycled item_stop row per Stops entry in the list handed to the ArrayAdapter. The two
 * times are formatted with Tools and the duration is shown as hours and minutes.
 */
package br.inf.gr.lidercar.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.inf.gr.lidercar.Model.Report.Stops;
import br.inf.gr.lidercar.R;
import br.inf.gr.lidercar.Util.Tools;

import java.util.ArrayList;

/**
 * Rows of the stop report: start, end, duration and address of each stop.
 */
public class StopReportAdapter extends ArrayAdapter<Stops> {

    private final Tools tools = new Tools();

    public StopReportAdapter(Context context, ArrayList<Stops> stops) {
        super(context, 0, stops);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the list view passes one, so new rows are inflated only
        // when none is offered.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.item_stop, parent, false);
        // The duration is split from milliseconds, and seconds are dropped. For example, 5400000
        // ms gives 5400000 / 3600000 = 1 hr and (5400000 % 3600000) / 60000 = 30 Min.
        Stops stop = getItem(position);
        ((TextView) view.findViewById(R.id.start_time)).setText(tools.FormataData(stop.getStartTime()));
        ((TextView) view.findViewById(R.id.end_time)).setText(tools.FormataData(stop.getEndTime()));
        ((TextView) view.findViewById(R.id.txtStopDuration)).setText(stop.getDuration() / 3600000 + "hr " + (stop.getDuration() % 3600000) / 60000 + "Min");
        ((TextView) view.findViewById(R.id.address)).setText(stop.getAddress());
        return view;
    }
}
