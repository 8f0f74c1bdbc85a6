/*
 * Lists accounts from XAppManager as rows with avatar and name; a placeholder avatar is shown
 * until ImageManager returns the picture. setUsers replaces the list with a copy and redraws
 * everything, while add appends one account and announces only the new row. indexOf lets callers
 * find an account's row. A row click reports the account and its current adapter position to the
 * Listener.
 */
package com.zenradex.app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.app.xapp.XAppManager;
import com.zenradex.core.ImageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Accounts found in sibling apps, one row each with avatar and name.
 */
public class XAppAdapter extends RecyclerView.Adapter<XAppAdapter.ViewHolder> {

    public interface Listener {
        void onClick(XAppManager.User user, int position);
    }

    private Context context;
    /**
     * Starts empty so the adapter can be attached before setUsers runs.
     */
    private List<XAppManager.User> users = new ArrayList<>();
    private Listener listener;

    public XAppAdapter(Context context) {
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setUsers(List<XAppManager.User> users) {
        // Copied, so add appends to the adapter's own list and not the caller's.
        this.users = new ArrayList<>(users);
        notifyDataSetChanged();
    }

    public void add(XAppManager.User user) {
        users.add(user);
        // After the append the new account is at index size minus one.
        notifyItemInserted(users.size() - 1);
    }

    /**
     * List.indexOf matches by XAppManager.User's equals, and gives -1 when the account is not
     * listed.
     */
    public int indexOf(XAppManager.User user) {
        return users.indexOf(user);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.view_xapp_user, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(users.get(position));
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView avatar;
        private TextView name;
        private XAppManager.User user;

        public ViewHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.xapp_avatar);
            name = (TextView) itemView.findViewById(R.id.xapp_name);
            itemView.setOnClickListener(this);
        }

        void bind(final XAppManager.User user) {
            this.user = user;
            name.setText(user.getName());
            // The placeholder is set first so a recycled row never shows the previous account's
            // picture while this one loads.
            avatar.setImageResource(R.drawable.no_avatar);
            App.getInstance().getImageManager().getAvatar(user.getId(), new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap result) {
                    // The row may have been rebound to another account meanwhile.
                    if (result != null && ViewHolder.this.user == user)
                        avatar.setImageBitmap(result);
                }
            });
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives NO_POSITION while the row is being removed or an update is
            // pending. Those clicks, and clicks with no listener set, are dropped.
            int position = getAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION)
                listener.onClick(user, position);
        }
    }
}
