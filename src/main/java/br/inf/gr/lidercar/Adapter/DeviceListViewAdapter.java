/*
 * Backs a RecyclerView of devices, binding each row's status icon, name and address from Device
 * fields. The list passed in is kept and changed directly, while a snapshot of it is taken once at
 * construction. Devices added to the caller's list later are unknown to filter and vanish at the
 * next filter call. Taps reported by position can index the same list the caller holds.
 */
package br.inf.gr.lidercar.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.inf.gr.lidercar.Model.Device;
import br.inf.gr.lidercar.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rows of devices: status icon, name and address. filter narrows the given list itself, so a
 * row's position is also its index in that list.
 */
public class DeviceListViewAdapter extends RecyclerView.Adapter<DeviceListViewAdapter.ViewHolder> {

    private final Context context;
    private final List<Device> devices;
    /**
     * The only list filter reads from. It never shrinks with filtering, so removing the text
     * brings every device back.
     */
    private final List<Device> allDevices;

    public DeviceListViewAdapter(Context context, List<Device> devices) {
        this.context = context;
        this.devices = devices;
        this.allDevices = new ArrayList<>(devices);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_device, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The position is an index into the filtered list, which is the same list the caller
        // holds.
        Device device = devices.get(position);
        holder.icon.setImageResource(device.getImageId());
        holder.name.setText(device.getName());
        holder.address.setText(device.getAddress());
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    /** Keeps the devices whose name holds the text, ignoring case; "" keeps all. */
    public void filter(String text) {
        // Both sides are lower-cased with the same default locale, so matching ignores case. For
        // example, "CA" keeps "Carro" and "Camião" but drops "Moto".
        String query = text.toLowerCase(Locale.getDefault());
        // The shared list is emptied first, so after this call it holds only matches, both for the
        // rows and for the caller.
        devices.clear();
        for (Device device : allDevices) {
            if (device.getName().toLowerCase(Locale.getDefault()).contains(query)) {
                devices.add(device);
            }
        }
        // The whole set is redrawn, because rows may both appear and vanish, and getItemCount then
        // gives the new size.
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView address;

        ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.status_icon);
            name = view.findViewById(R.id.device_name);
            address = view.findViewById(R.id.address);
        }
    }
}
