/*
 * Lists locations with the tag count for each, one LocationModel per row, and reports the tapped
 * row to an optional listener. The constructor keeps the caller's list rather than copying it.
 * Rows reflect that list once the adapter is notified of changes.
 */
package com.alletro.go.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alletro.go.R;
import com.alletro.go.data.model.LocationModel;
import com.alletro.go.event.ListItemClickEventListener;

import java.util.List;

public class LocationSummaryAdapter extends RecyclerView.Adapter<LocationSummaryAdapter.Holder> {

    List<LocationModel> locations;
    private ListItemClickEventListener clickListener;

    public LocationSummaryAdapter(Context applicationContext, List<LocationModel> locations) {
        this.locations = locations;
    }

    /**
     * Can be called after the adapter is attached. The holder reads the field at tap time, so the
     * latest listener is used, and null turns taps off.
     */
    public void setClickListener(ListItemClickEventListener clickListener) {
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_location_item_list, parent, false);
        return new Holder(item);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {

        LocationModel locationItem = locations.get(position);
        holder.location.setText(locationItem.getLocation());
        // The tag count is turned into a String before setText, so it shows as digits rather than
        // being taken as a resource id.
        holder.tagCount.setText(locationItem.getTagCount()+"");
    }

    @Override
    public int getItemCount() {
        return locations.size();
    }

    class Holder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView location, tagCount;

        public Holder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            location = itemView.findViewById(R.id.li_location);
            tagCount = itemView.findViewById(R.id.li_tagCount);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // The position passed on can be RecyclerView.NO_POSITION (-1) while the row is
                // animating out, so receivers should check it before indexing the list.
                clickListener.clickPosition(v, getAdapterPosition());
            }
        }
    }
}
