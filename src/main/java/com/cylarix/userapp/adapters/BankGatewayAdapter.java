/*
 * Shows bank accounts in a RecyclerView, one row per BankGateway, and reports a tapped row back to
 * the caller. onCreateViewHolder inflates a row, the ViewHolder looks up its views once, and
 * onBindViewHolder fills them from the list entry at that position and loads the logo with Glide.
 * The logo address is built from the static DashboardFragment.icon, so that value must be set
 * before rows bind. The list is stored by reference, so getItemCount always reports the caller's
 * list size at that moment.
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
import com.cylarix.userapp.model.BankGateway;

import java.util.ArrayList;

public class BankGatewayAdapter extends RecyclerView.Adapter<BankGatewayAdapter.ViewHolder>{
    private final Context context;
    private final ArrayList<BankGateway> list;
    /**
     * Receives the BankGateway of a tapped row; the adapter calls it only from the click listener
     * set during binding.
     */
    private final OnGatewayTwoMethod gatewayTwoMethod;

    public BankGatewayAdapter(Context context, ArrayList<BankGateway> list, OnGatewayTwoMethod gatewayTwoMethod) {
        this.context = context;
        this.list = list;
        this.gatewayTwoMethod = gatewayTwoMethod;
    }

    @NonNull
    @Override
    public BankGatewayAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.bank_item_layout, parent, false);
        return new BankGatewayAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull BankGatewayAdapter.ViewHolder holder, int position) {
        BankGateway model = list.get(position);
        holder.bankNameTv.setText(model.getName());
        // Each label is a fixed prefix plus the model value, e.g. an account number of 1234 shows
        // as "A/C No: 1234".
        holder.holderName.setText("A/C Name: " + model.getHolder_name());
        holder.accountNo.setText("A/C No: " + model.getHolder_number());
        holder.ibnNo.setText("IBN No: " + model.getIbn());
        holder.branchName.setText("Branch: " + model.getBranch());
        holder.countryName.setText("Country: " + model.getCountry());
        // The logo address is the DashboardFragment.icon base, a slash, then the model's logo
        // name, e.g. base "icons" and logo "b.png" load "icons/b.png".
        Glide.with(context)
                .load(DashboardFragment.icon + "/" + model.getLogo())
                .into(holder.bankLogo);

        // The listener captures this row's model object, and each bind replaces it, so a recycled
        // row reports the item it currently shows.
        holder.itemView.setOnClickListener(view -> gatewayTwoMethod.bankGateway(model));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView bankLogo;
        private final TextView bankNameTv;
        private final TextView holderName, accountNo, ibnNo, countryName, branchName;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            branchName = itemView.findViewById(R.id.branchTv);
            holderName = itemView.findViewById(R.id.holderNameTv);
            accountNo = itemView.findViewById(R.id.accountTv);
            ibnNo = itemView.findViewById(R.id.ibnTv);
            countryName = itemView.findViewById(R.id.countryTv);
            bankLogo = itemView.findViewById(R.id.bankLogo);
            bankNameTv = itemView.findViewById(R.id.nameTv);
        }
    }

    /**
     * The host implements this to act on the bank entry the user picked.
     */
    public interface OnGatewayTwoMethod {
        void bankGateway(BankGateway bankGateway);
    }
}
