/*
 * Lists mobile payment gateways, each row showing logo, name, sending type and number, and hands
 * the tapped MobileGateway to OnGatewayOneMethod. onCreateViewHolder inflates the rows.
 * onBindViewHolder fills them from the list entry and loads the logo through Glide from the static
 * DashboardFragment.icon base, which must be set before binding.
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

import com.bumptech.glide.Glide;
import com.cylarix.userapp.R;
import com.cylarix.userapp.fragments.DashboardFragment;
import com.cylarix.userapp.model.MobileGateway;

import java.util.ArrayList;

public class MobileGatewayAdapter extends RecyclerView.Adapter<MobileGatewayAdapter.ViewHolder>{
    private final Context context;
    private final ArrayList<MobileGateway> list;
    private final OnGatewayOneMethod gatewayOneMethod;

    public MobileGatewayAdapter(Context context, ArrayList<MobileGateway> list, OnGatewayOneMethod gatewayOneMethod) {
        this.context = context;
        this.list = list;
        this.gatewayOneMethod = gatewayOneMethod;
    }

    @NonNull
    @Override
    public MobileGatewayAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.mobile_gateway_layout, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MobileGatewayAdapter.ViewHolder holder, int position) {
        MobileGateway model = list.get(position);
        // The logo address is DashboardFragment.icon, a slash and the model's logo name. The base
        // is read on every bind, so a later change to it affects only rows bound after the change.
        Glide.with(context)
                .load(DashboardFragment.icon + "/" + model.getLogo())
                .into(holder.itemLogo);
        holder.nameTv.setText(model.getName());
        // The sending type and number are shown exactly as the model returns them, without
        // prefixes or formatting.
        holder.transactionType.setText(model.getSending_type());
        holder.numberTv.setText(model.getNumber());

        // The callback gets the bound model object itself, and each bind replaces the listener, so
        // recycled rows report their current item.
        holder.itemView.setOnClickListener(view -> gatewayOneMethod.mobileGateway(model));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameTv, numberTv, transactionType;
        private final ImageView itemLogo;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            nameTv = itemView.findViewById(R.id.nameTv);
            transactionType = itemView.findViewById(R.id.transactionTypeTv);
            numberTv = itemView.findViewById(R.id.numberTv);
            itemLogo = itemView.findViewById(R.id.itemLogo);
        }
    }

    /**
     * The host implements this to act on the mobile gateway the user picked.
     */
    public interface OnGatewayOneMethod {
        void mobileGateway(MobileGateway mobileGateway);
    }
}
