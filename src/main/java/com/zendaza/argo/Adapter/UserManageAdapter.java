/*
 * Lists users on a management screen, each row with a small picture, the name and a button. The
 * isHide flag fixed at construction decides what every row's button does: it calls either
 * showManageDialog or onCancleCutout on the listener, with the row's name and call number.
 * Pictures load through Glide at 50 by 50 and are skipped when the row already drew the same
 * bytes.
 */
package com.zendaza.argo.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zendaza.argo.Model.UserListItem;
import com.zendaza.argo.Others.RadiusImageView;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.Kakao.GlobalApplication;

import java.util.ArrayList;
import java.util.Arrays;

public class UserManageAdapter extends ArrayAdapter<UserListItem> {

    private final Context mContext;
    /**
     * true sends button taps to showManageDialog and false to onCancleCutout, for every row.
     */
    private final boolean isHideLayout;
    /**
     * Called on each tap without a null check, so it must be non-null whenever a button is
     * pressed.
     */
    private final UserListAdapterListener mListener;

    public UserManageAdapter(@NonNull Context context, int resource, @NonNull ArrayList<UserListItem> objects, boolean isHide, UserListAdapterListener listener) {
        super(context, resource, objects);
        this.mContext = context;
        this.mListener = listener;
        this.isHideLayout = isHide;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        UserListHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_user_manage, parent, false);
            holder = new UserListHolder();
            holder.userImage = convertView.findViewById(R.id.user_image);
            holder.userName = convertView.findViewById(R.id.user_name);
            holder.manageButton = convertView.findViewById(R.id.user_manage_button);

            convertView.setTag(holder);
        } else {
            holder = (UserListHolder) convertView.getTag();
        }

        UserListItem item = getItem(position);

        byte[] userImage = item.getUserImage();
        if (userImage != null && userImage.length != 0) {
            // The hash is stored on the row's holder, not the item. A load starts only when the
            // bytes differ from the last ones drawn in this row, since equal contents give equal
            // Arrays.hashCode.
            if (holder.imageHashKey != Arrays.hashCode(userImage)) {
                holder.imageHashKey = Arrays.hashCode(userImage);
                // override(50, 50) asks Glide for a 50 by 50 pixel image, and
                // DiskCacheStrategy.SOURCE caches the source data on disk.
                Glide.with(mContext).load(userImage).override(50, 50).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.userImage);
            }
        } else {
            // With no image bytes, the friend user must be non-null so its gender can pick the
            // default picture.
            int defaultProfileId = GlobalApplication.getDefaultProfileResId(item.getFriendItem().getFriendUser().getGenderCode());
            Glide.with(mContext).load(defaultProfileId).into(holder.userImage);
            // Resetting the key means that once the row has shown the default, the next real image
            // loads even if its hash matches the one drawn before.
            holder.imageHashKey = -1;
        }

        String name = item.getUserName();
        // A null name clears the text a recycled row already had.
        if(name != null) {
            holder.userName.setText(name);
        } else {
            holder.userName.setText("");
        }

        if(isHideLayout) {
            // The listener is replaced on every bind, so a recycled row's button acts on the item
            // this lambda captured for the current position.
            holder.manageButton.setOnClickListener(v -> mListener.showManageDialog(item.getUserName(), item.getFriendItem().getFriendUserCallNumber()));
        } else {
            holder.manageButton.setOnClickListener(v -> mListener.onCancleCutout(item.getUserName(), item.getFriendItem().getFriendUserCallNumber()));
        }

        return convertView;
    }

    @Nullable
    @Override
    public UserListItem getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    class UserListHolder {
        RadiusImageView userImage;
        TextView userName;
        ImageView manageButton;
        /**
         * -1 means no image has been loaded into this row yet.
         */
        int imageHashKey = -1;
    }

    /**
     * Callbacks to the hosting screen, each given the row's user name and call number.
     */
    public interface UserListAdapterListener {
        void showManageDialog(String name, String callNumber);
        void onCancleCutout(String name, String callNumber);
    }

}
