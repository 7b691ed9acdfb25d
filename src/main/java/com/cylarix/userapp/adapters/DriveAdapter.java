/*
 * Lists purchasable offers from DriveModel entries, each row showing name, validity in days, price
 * in taka and an optional discount. onCreateViewHolder inflates rows and onBindViewHolder fills
 * them. Binding also wires a tap to OnDriveClick, passing the whole list and the bound position so
 * the host reads the chosen entry itself.
 */
package com.cylarix.userapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cylarix.userapp.R;
import com.cylarix.userapp.model.DriveModel;

import java.util.ArrayList;

public class DriveAdapter extends RecyclerView.Adapter<DriveAdapter.ViewHolder>{
    private final Context context;
    private final ArrayList<DriveModel> list;
    private final OnDriveClick onDriveClick;

    public DriveAdapter(Context context, ArrayList<DriveModel> list, OnDriveClick onDriveClick) {
        this.context = context;
        this.list = list;
        this.onDriveClick = onDriveClick;
    }

    @NonNull
    @Override
    public DriveAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.drive_item_lay, parent, false);
        return new DriveAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull DriveAdapter.ViewHolder holder, int position) {
        DriveModel model = list.get(position);

        // Visibility is set in both branches because recycled rows keep the previous row's state.
        // A discount of 0 hides the label; any other value, e.g. 50, shows "Discount ৳50".
        if (model.getDiscount() == 0){
            holder.discountTv.setVisibility(View.GONE);
        } else {
            holder.discountTv.setVisibility(View.VISIBLE);
        }

        holder.discountTv.setText("Discount ৳" + model.getDiscount());
        holder.offerTv.setText(model.getName());
        // Validity is shown as a day count, e.g. 30 becomes "30 Days"; the price gets a ৳ prefix,
        // e.g. 120 becomes "৳120".
        holder.durationTv.setText(model.getValidity() + " Days");
        holder.priceTv.setText("৳" + model.getPrice());

        // The position is the value at bind time. The host indexes the list with it, so the list
        // must not change without the rows being bound again.
        holder.itemView.setOnClickListener(view -> onDriveClick.OnDrivePurchase(list, position));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView discountTv;
        private final TextView offerTv;
        private final TextView durationTv;
        private final TextView priceTv;
        private final TextView statusTv;
        private final ImageView operatorLogo;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            operatorLogo = itemView.findViewById(R.id.operatorLogo);
            offerTv = itemView.findViewById(R.id.offerTv);
            statusTv = itemView.findViewById(R.id.status_tv);
            discountTv = itemView.findViewById(R.id.discount_tv);
            priceTv = itemView.findViewById(R.id.price_tv);
            durationTv = itemView.findViewById(R.id.duration_tv);
        }
    }

    /**
     * The host gets the adapter's own list and the tapped index rather than the item itself.
     */
    public interface OnDriveClick {
        void OnDrivePurchase(ArrayList<DriveModel> list, int position);
    }
}
