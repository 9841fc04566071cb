/*
 * Fills product rows from ProductSummaryModel entries. Each row shows the product id, name,
 * external product id, and the external and counted quantities with short labels in front. The
 * adapter holds the caller's list by reference and reads it on every bind and size query. Taps on
 * rows reach each holder but do nothing.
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
import com.alletro.go.data.model.ProductSummaryModel;

import java.util.ArrayList;
import java.util.List;

public class ProductSummaryListAdapter extends RecyclerView.Adapter<ProductSummaryListAdapter.Holder> {

    private List<ProductSummaryModel> products = new ArrayList<>();

    public ProductSummaryListAdapter(Context applicationContext, List<ProductSummaryModel> productsSummaryList) {
        products = productsSummaryList;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_product_item_list, parent ,false);
        return new Holder(item);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        ProductSummaryModel product = products.get(position);
        holder.partId.setText(product.getProductId());
        holder.partName.setText(product.getName());
        // Concatenation builds the labelled text, so an external quantity of 12 becomes "Ext Qty:
        // 12". The label also makes the argument a String, which keeps setText from treating a
        // number as a resource id.
        holder.externalQuantity.setText("Ext Qty: " + product.getExternalQuantity());
        holder.quantity.setText("Qty: " + product.getQuantity());
        // productId shows the external product id, while partId above shows the product id.
        holder.productId.setText(product.getExtProductId());
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    class Holder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView partId, partName, externalQuantity, quantity, productId;

        public Holder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            partId = itemView.findViewById(R.id.partId);
            partName = itemView.findViewById(R.id.partName);
            externalQuantity = itemView.findViewById(R.id.externalQuantity);
            quantity = itemView.findViewById(R.id.quantity);
            productId = itemView.findViewById(R.id.productId);
        }

        @Override
        public void onClick(View view) {

        }
    }
}
