/*
 * Binds a list of access points to RecyclerView rows. Each row shows the SSID, a signal icon
 * chosen from the RSSI level and the encryption state, and a marker if it is the selected row. A
 * row click stores the position and reports it with its encrypted state to the ItemSelectListener.
 * It then rebinds all rows so only the new selection shows the marker.
 */
package com.cyvivik.zbox.main.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.protocol.MessageParser;

import com.cyvivik.zbox2.R;

import java.util.List;

public class ConnectWirelessCarLifeAdapter extends RecyclerView.Adapter<ConnectWirelessCarLifeAdapter.ViewHolder> {

    private List<MessageParser.ApInfo> wifiList;
    private Context context;
    /**
     * Starts at 0, so the first row shows the selected marker before any click.
     */
    private int selectedPosition;
    private ItemSelectListener listener;

    public ConnectWirelessCarLifeAdapter(Context context, List<MessageParser.ApInfo> wifiList, ItemSelectListener listener) {
        this.context = context;
        this.wifiList = wifiList;
        this.listener = listener;
    }

    /**
     * @param dbms rssi
     * @return signal level from 0 to 4
     */
    private int rssiToLevel(int dbms) {
        if (dbms <= -100) {
            return 0;
        } else if (dbms >= -55) {
            return 4;
        } else {
            // Maps -100 to -55 dBm linearly and truncates the result. -70 gives 4*30/45 = 2.67,
            // which is level 2. -56 gives 3.91, which is level 3, so level 4 needs -55 dBm or
            // stronger.
            return (int) (4 * (dbms + 100) / 45.0f);
        }
    }

    @Override
    public int getItemCount() {
        return wifiList.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        holder.ssidText.setText(wifiList.get(position).ssid);
        int level = rssiToLevel(wifiList.get(position).dbms);

        // Each level picks the lock or unlock icon with the same number, and level 0 falls through
        // to the last branch.
        if (level == 1) {
            if (isEncrypted(wifiList.get(position).flags)) {
                holder.strengthIcon.setImageResource(R.drawable.wifi_lock_1);
            } else {
                holder.strengthIcon.setImageResource(R.drawable.wifi_unlock_1);
            }

        } else if (level == 2) {
            if (isEncrypted(wifiList.get(position).flags)) {
                holder.strengthIcon.setImageResource(R.drawable.wifi_lock_2);
            } else {
                holder.strengthIcon.setImageResource(R.drawable.wifi_unlock_2);
            }
        } else if (level == 3) {
            if (isEncrypted(wifiList.get(position).flags)) {
                holder.strengthIcon.setImageResource(R.drawable.wifi_lock_3);
            } else {
                holder.strengthIcon.setImageResource(R.drawable.wifi_unlock_3);
            }
        } else if (level == 4) {
            if (isEncrypted(wifiList.get(position).flags)) {
                holder.strengthIcon.setImageResource(R.drawable.wifi_lock_4);
            } else {
                holder.strengthIcon.setImageResource(R.drawable.wifi_unlock_4);
            }
        } else {
            if (isEncrypted(wifiList.get(position).flags)) {
                holder.strengthIcon.setImageResource(R.drawable.wifi_lock_0);
            } else {
                holder.strengthIcon.setImageResource(R.drawable.wifi_unlock_0);
            }
        }

        // Rebinding a row also hides the marker on rows that are no longer selected.
        holder.statusIcon.setVisibility(position == selectedPosition ? View.VISIBLE : View.GONE);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(context).inflate(R.layout.item_connect_wireless_carlife, parent, false);

        final ViewHolder viewHolder = new ViewHolder(itemView);

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the holder's current adapter position rather than the position at bind
                // time, so a click maps to the right item after the list changes.
                selectedPosition = viewHolder.getAdapterPosition();
                if (isEncrypted(wifiList.get(selectedPosition).flags)) {
                    listener.onItemSelected(selectedPosition, true);
                } else {
                    listener.onItemSelected(selectedPosition, false);
                }

                viewHolder.statusIcon.setVisibility(View.VISIBLE);

                // A full refresh is needed because the previously selected row must also be
                // rebound to hide its marker.
                ConnectWirelessCarLifeAdapter.this.notifyDataSetChanged();
            }
        });
        return viewHolder;
    }

    private boolean isEncrypted(byte flags) {
        // Any non-zero flags byte counts as encrypted, and zero means an open network.
        return (flags != 0);
    }

    public interface ItemSelectListener {
        void onItemSelected(int position, boolean encrypted);
    }

    /**
     * Caches the three child views of a row so binding avoids repeated lookups.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView statusIcon;
        TextView ssidText;
        ImageView strengthIcon;

        ViewHolder(View itemView) {
            super(itemView);
            statusIcon = itemView.findViewById(R.id.iv_status);
            ssidText = itemView.findViewById(R.id.tv_Ssid);
            strengthIcon = itemView.findViewById(R.id.iv_strength);
        }
    }
}
