/*
 * Shows a list of Users as rows of the users_lay layout in a RecyclerView. onCreateViewHolder
 * inflates a row, and the ViewHolder looks up its three text views and its circular image.
 * onBindViewHolder then fills them from the Users at that row's position. The adapter keeps the
 * caller's list by reference, so the caller must notify the adapter after changing that list.
 */
package com.cylarix.userapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cylarix.userapp.R;
import com.cylarix.userapp.fragments.DashboardFragment;
import com.cylarix.userapp.model.Users;

import java.util.ArrayList;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Lists the account's sub-users with their name, email, phone and profile picture.
 */
public class UserAdapter extends RecyclerView.Adapter<UserAdapter.ViewHolder> {
    /**
     * Used both to inflate rows and as the Glide context for loading each picture.
     */
    private final Context context;
    /**
     * Not copied; getItemCount reports its size and every bound position indexes into it.
     */
    private final ArrayList<Users> list;

    public UserAdapter(Context context, ArrayList<Users> list) {
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public UserAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; passing the parent
        // still lets the layout's size parameters apply.
        View v = LayoutInflater.from(context).inflate(R.layout.users_lay, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull UserAdapter.ViewHolder holder, int position) {
        // The position stays within 0..size-1 only while the list and the adapter's last
        // notification agree.
        Users model = list.get(position);
        holder.nameTv.setText(model.getName());
        holder.emailTv.setText(model.getEmail());
        holder.phnTv.setText(model.getPhone());

        // The picture URL is built on the static DashboardFragment.icon base; the placeholder
        // shows while it loads.
        Glide.with(context)
                .load(DashboardFragment.icon + "/" + model.getProfile())
                .placeholder(R.drawable.boy)
                .into(holder.profileImg);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameTv, emailTv, phnTv;
        private final CircleImageView profileImg;

        /**
         * Looks the views up once per row, so each rebind only sets their contents instead of
         * searching the view tree again.
         */
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            nameTv = itemView.findViewById(R.id.nameTv);
            emailTv = itemView.findViewById(R.id.emailTv);
            phnTv = itemView.findViewById(R.id.phnTv);
            profileImg = itemView.findViewById(R.id.profileImg);
        }
    }
}
