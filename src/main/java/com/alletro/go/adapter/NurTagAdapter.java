/*
 * Shows tags from the NurApi reader, one NurTag per row. Each row gets the tag's EPC converted
 * from hex pairs into characters and its scaled signal strength drawn as a bar icon. The list
 * comes from the constructor and is read directly, so code that fills it must notify the adapter
 * after each change.
 */
package com.alletro.go.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alletro.go.R;
import com.norrelix.nurapi.NurTag;

import java.util.ArrayList;
import java.util.List;

public class NurTagAdapter extends RecyclerView.Adapter<NurTagAdapter.Holder> {

    private final String TAG = "Capture:NurTagAdapter";

    private List<NurTag> tags = new ArrayList<>();

    public NurTagAdapter(Context applicationContext, List<NurTag> data) {
        this.tags = data;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.nur_tag_item_layout, parent, false);

        return new Holder(item);
    }

    @Override
    public void onBindViewHolder(@NonNull NurTagAdapter.Holder holder, int position) {

        NurTag tag = tags.get(position);

        holder.epc.setText(hexToAscii(tag.getEpcString()));

        // Thresholds are strict greater-than checks taken from the top. A scaled RSSI of 95 shows
        // five bars and 75 shows four. Exactly 70 falls through to three, and 10 or below shows
        // the empty icon.
        if (tag.getScaledRssi() > 90) {
            holder.signal.setImageResource(R.drawable.bars_full_5);
        } else if (tag.getScaledRssi() > 70) {
            holder.signal.setImageResource(R.drawable.bars_full_4);
        } else if (tag.getScaledRssi() > 40) {
            holder.signal.setImageResource(R.drawable.bars_full_3);
        } else if (tag.getScaledRssi() > 10) {
            holder.signal.setImageResource(R.drawable.bars_full_2);
        } else {
            holder.signal.setImageResource(R.drawable.no_bars_full);
        }
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    /**
     * Reads the input two hex digits at a time and appends each pair's value as one char, so
     * "414243" gives "ABC". The input must have an even length and hold only hex digits, or
     * substring or parseInt throws.
     */
    private static String hexToAscii(String hexStr) {
        StringBuilder output = new StringBuilder("");

        for (int i = 0; i < hexStr.length(); i += 2) {
            String str = hexStr.substring(i, i + 2);
            output.append((char) Integer.parseInt(str, 16));
        }

        return output.toString();
    }


    class Holder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView epc;
        ImageView signal;

        public Holder(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            epc = itemView.findViewById(R.id.areaScanEpc);
            signal = itemView.findViewById(R.id.scannerBarsImage);
        }

        @Override
        public void onClick(View view) {
            
        }
    }
}
