/*
 * Binds TagModel entries to tag rows showing each tag's id, location, lot or serial, quantity and
 * status. The status is coloured red when it reads MISSING and green otherwise. Every bind writes
 * the tag's fields to the debug log, and attaching to or detaching from a RecyclerView is logged
 * too. The log therefore shows when the list is on screen and which rows are drawn. The list
 * passed to the constructor is used directly, so changes to it need a notify call.
 */
package com.alletro.go.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alletro.go.R;
import com.alletro.go.data.model.TagModel;

import java.util.ArrayList;
import java.util.List;

public class TagSummaryListAdapter extends RecyclerView.Adapter<TagSummaryListAdapter.Holder> {

    private final String TAG = "Capture:TagSummaryListAdapter";

    private List<TagModel> tags = new ArrayList<>();

    public TagSummaryListAdapter(Context applicationContext, List<TagModel> data) {

        this.tags = data;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_tag_item_list, parent ,false);
        return new Holder(item);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {

        Log.d(TAG, "Adapter Called");

        TagModel tag = tags.get(position);

        Log.d(TAG, "Got Tag: " + tag.toString());

        holder.id.setText(tag.getId());
        Log.d(TAG, "Tag ID: "+tag.getId());

        holder.location.setText(tag.getLocation());
        Log.d(TAG, "Tag Location: "+tag.getLocation());

        holder.lotSerial.setText(tag.getLotSerial());
        Log.d(TAG, "Tag LotSerial: "+tag.getLotSerial());

        // Appending "" makes the quantity a String, so setText prints it instead of looking it up
        // as a resource id.
        holder.quantity.setText(tag.getQuantity()+"");

        holder.status.setText(tag.getStatus());
        Log.d(TAG, "Tag Status: "+tag.getStatus());
        // The match ignores case, so "missing" or "Missing" also turns red. getStatus must not
        // return null, or this call throws. Both branches set a colour because holders are
        // recycled, and a row last bound to a missing tag would otherwise stay red.
        if (tag.getStatus().equalsIgnoreCase("MISSING")){
            holder.status.setTextColor(Color.parseColor("#FF0000"));
        } else {
            holder.status.setTextColor(Color.parseColor("#03A34E"));
        }


    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        Log.d(TAG, "Attached");
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        Log.d(TAG, "Deattached");
    }

    class Holder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView id, warehouseName, lotSerial, location, status, quantity;

        public Holder(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            // The tag's id is shown in the view with id tl_epc.
            id = itemView.findViewById(R.id.tl_epc);
            warehouseName = itemView.findViewById(R.id.tl_warehouse);
            lotSerial = itemView.findViewById(R.id.tl_lot);
            location = itemView.findViewById(R.id.tl_location);
            status = itemView.findViewById(R.id.tl_status);
            quantity = itemView.findViewById(R.id.tl_quantity);
        }

        @Override
        public void onClick(View view) {

        }
    }
}
