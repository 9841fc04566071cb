/*
 * Binds a list of InventoryModel entries to inventory rows. Each row gets the entry's id, lot or
 * serial, location, reference, external and counted quantities, and warehouse name. The adapter
 * reads the constructor's list directly on every bind and size query, so the caller owns that list
 * and must notify the adapter after changing it. Row taps reach the holder but trigger no action.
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
import com.alletro.go.data.model.InventoryModel;

import java.util.ArrayList;
import java.util.List;

public class InventorySummaryListAdapter extends RecyclerView.Adapter<InventorySummaryListAdapter.Holder> {

    /**
     * The constructor always overwrites this default with the caller's list. A null list there
     * would make getItemCount throw.
     */
    private List<InventoryModel> inventory = new ArrayList<>();

    public InventorySummaryListAdapter(Context applicationContext, List<InventoryModel> inventorySummaryList) {
        inventory = inventorySummaryList;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_inventory_item_list, parent ,false);
        return new Holder(item);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        InventoryModel inventoryItem = inventory.get(position);
        holder.id.setText(inventoryItem.getId());
        holder.lotNumber.setText(inventoryItem.getLotSerial());
        holder.location.setText(inventoryItem.getLocation());
        holder.reference.setText(inventoryItem.getReference());
        // Appending "" turns each quantity into a String, so the String overload of setText shows
        // it as text. An int passed as-is would be looked up as a string resource id.
        holder.externalQuantity.setText(inventoryItem.getExternalQuantity() + "");
        holder.quantity.setText(inventoryItem.getQuantity()+"");
        holder.warehouseName.setText(inventoryItem.getWarehouseName());
    }

    @Override
    public int getItemCount() {
        return inventory.size();
    }

    class Holder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView lotNumber, location, reference, externalQuantity, warehouseName, id, quantity;
        ImageView inventoryImage;

        /**
         * Views are looked up once per holder here and reused on every bind, so onBindViewHolder
         * only has to set text.
         */
        public Holder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            id = itemView.findViewById(R.id.il_id);
            lotNumber = itemView.findViewById(R.id.il_lot_number);
            externalQuantity = itemView.findViewById(R.id.il_external_quantity);
            quantity = itemView.findViewById(R.id.il_quantity);
            location = itemView.findViewById(R.id.il_location);
            reference = itemView.findViewById(R.id.il_reference);
            warehouseName = itemView.findViewById(R.id.il_warehouse_name);
            inventoryImage = itemView.findViewById(R.id.inventoryImage);
            
        }

        @Override
        public void onClick(View view) {
            
        }
    }
}
