/*
 * Renders transaction history rows from HistoryItem entries, with no click handling.
 * onBindViewHolder copies type, amount, status and date into the row and flattens the item's
 * details map into a block of "key: value" lines. It then colors the status text according to its
 * value. Rows are inflated from the parent's context, while colors come from the context passed to
 * the constructor.
 */
package com.cylarix.userapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cylarix.userapp.R;
import com.cylarix.userapp.model.HistoryItem;

import java.util.ArrayList;
import java.util.Map;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<HistoryItem> list;

    public HistoryAdapter(Context context, ArrayList<HistoryItem> list) {
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_item_lay, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        HistoryItem historyItem = list.get(position);

        holder.historyType.setText(historyItem.getHistoryType());
        // The amount gets a " BDT" suffix, e.g. 500 shows as "500 BDT".
        holder.priceTv.setText(historyItem.getAmount() +" BDT");
        holder.statusTv.setText(historyItem.getStatus());
        holder.dateTv.setText(historyItem.getCreatedAt());

        // Each map entry becomes one "key: value" line in the map's iteration order, e.g. entries
        // method=Card and ref=7 give "method: Card\nref: 7\n". trim then drops the final newline,
        // and an empty map yields empty text.
        StringBuilder detailsBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : historyItem.getDetails().entrySet()) {
            detailsBuilder.append(entry.getKey())
                    .append(": ")
                    .append(entry.getValue())
                    .append("\n");
        }
        holder.details.setText(detailsBuilder.toString().trim());

        // The literal calls equalsIgnoreCase, so matching ignores case and a null status falls
        // through to the default color instead of throwing. success, accepted and approved share
        // green. Every branch sets some color, so a recycled row never keeps the previous status's
        // color.
        if ("success".equalsIgnoreCase(historyItem.getStatus())){
            holder.statusTv.setTextColor(context.getResources().getColor(R.color.green));
        } else if ("accepted".equalsIgnoreCase(historyItem.getStatus())){
            holder.statusTv.setTextColor(context.getResources().getColor(R.color.green));
        } else if ("approved".equalsIgnoreCase(historyItem.getStatus())){
            holder.statusTv.setTextColor(context.getResources().getColor(R.color.green));
        } else if ("pending".equalsIgnoreCase(historyItem.getStatus())){
            holder.statusTv.setTextColor(context.getResources().getColor(R.color.yellow));
        } else if ("cancelled".equalsIgnoreCase(historyItem.getStatus())){
            holder.statusTv.setTextColor(context.getResources().getColor(R.color.red));
        } else if ("rejected".equalsIgnoreCase(historyItem.getStatus())){
            holder.statusTv.setTextColor(context.getResources().getColor(R.color.dark_yellow));
        } else {
            holder.statusTv.setTextColor(context.getResources().getColor(R.color.login_text_color));
        }

    }


    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView historyType, details, orderId, priceTv, statusTv, dateTv;

        public ViewHolder(View v) {
            super(v);
            historyType = v.findViewById(R.id.history_type);
            orderId = v.findViewById(R.id.order_id);
            priceTv = v.findViewById(R.id.priceTv);
            statusTv = v.findViewById(R.id.statusTv);
            dateTv = v.findViewById(R.id.date_tv);
            details = v.findViewById(R.id.details);
        }
    }
}
