/*
 * Shows a list of edge hub names, one string per row, and passes row taps on to an optional
 * listener. The adapter reads straight from the list given to the constructor, so the row count
 * and row text follow that list's current contents. The caller must call a notify method after
 * changing the list.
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
import com.alletro.go.event.ListItemClickEventListener;

import java.util.ArrayList;
import java.util.List;

public class EdgeHubNameAdapter extends RecyclerView.Adapter<EdgeHubNameAdapter.Holder> {

    private final String TAG = "Capture:EdgeHubNameAdapter";

    private List<String> edgeHubs = new ArrayList<>();
    private ListItemClickEventListener clickListener;

    public EdgeHubNameAdapter(Context applicationContext, List<String> edgeNames) {
        // Keeps the caller's list, so rows follow it once the caller notifies the adapter.
        edgeHubs = edgeNames;
    }

    /**
     * May be set or replaced at any time. The holder reads this field when a row is tapped, so
     * while it is null, taps are ignored.
     */
    public void setClickListener(ListItemClickEventListener clickListener) {
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_inventory_item_list, parent ,false);
        return new Holder(item);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        // The name goes into the view with id il_lot_number, the lot number slot of the inventory
        // row layout this adapter reuses.
        holder.name.setText(edgeHubs.get(position));
    }

    @Override
    public int getItemCount() {
        return edgeHubs.size();
    }

    class Holder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView id, name;

        public Holder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            id = itemView.findViewById(R.id.il_id);
            name = itemView.findViewById(R.id.il_lot_number);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while a row is being
                // removed, so the listener must check the position before indexing the list.
                clickListener.clickPosition(view, getAdapterPosition());
            }
        }
    }
}
