/*
 * Shows mobile banking providers as a name and logo per row and forwards taps to OnMBankingClick.
 * The logo base address comes in through the constructor rather than a static field. On a tap, the
 * callback receives the full list plus the bound position.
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
import com.cylarix.userapp.model.MBankingModel;

import java.util.ArrayList;

public class MobileBankingAdapter extends RecyclerView.Adapter<MobileBankingAdapter.ViewHolder>{
    private final Context context;
    private final ArrayList<MBankingModel> list;
    /**
     * Base path for logos; each row loads icon + "/" + logo, e.g. "icons" and "m.png" give
     * "icons/m.png".
     */
    private final String icon;
    private final OnMBankingClick onMBankingClick;

    public MobileBankingAdapter(Context context, ArrayList<MBankingModel> list, String icon, OnMBankingClick onMBankingClick) {
        this.context = context;
        this.list = list;
        this.onMBankingClick = onMBankingClick;
        this.icon = icon;
    }

    @NonNull
    @Override
    public MobileBankingAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.m_banking_item_lay, parent, false);
        return new MobileBankingAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MobileBankingAdapter.ViewHolder holder, int position) {
        MBankingModel model = list.get(position);
        holder.name.setText(model.getName());
        Glide.with(context)
                .load(icon + "/" + model.getLogo())
                .into(holder.logo);
        // The position is captured at bind time, so the host's lookup in list assumes the list has
        // not changed since this row was bound.
        holder.itemView.setOnClickListener(view -> onMBankingClick.mBankingRequest(list, position));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView logo;
        private final TextView name;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            logo = itemView.findViewById(R.id.item_logo);
            name = itemView.findViewById(R.id.item_name);
        }
    }

    /**
     * The host implements this to handle the provider the user picked.
     */
    public interface OnMBankingClick {
        void mBankingRequest(ArrayList<MBankingModel> list, int position);
    }
}
