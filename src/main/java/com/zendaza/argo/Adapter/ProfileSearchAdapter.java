/*
 * Backs a list of profile search results, where each row shows a picture decoded from the item's
 * stored image bytes and the user's name. The constructor and setProfileList store the caller's
 * list reference as given, and clear empties that same list in place before asking the view to
 * redraw. Each row keeps a view holder in its tag, so recycled rows skip inflation and view
 * lookups.
 */
package com.zendaza.argo.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zendaza.argo.Model.ProfileSearchItem;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.Utils;

import java.util.ArrayList;

public class ProfileSearchAdapter extends BaseAdapter {
    private final Context mContext;
    private ArrayList<ProfileSearchItem> profileList;

    public ProfileSearchAdapter(Context context, ArrayList<ProfileSearchItem> profileList){
        this.mContext = context;
        this.profileList = profileList;
    }

    @Override
    public int getCount() {
        // No null check here, so profileList must be set before the view asks for a count.
        return profileList.size();
    }

    @Override
    public ProfileSearchItem getItem(int i) {
        // A null or empty list returns null; getView then fails inside its try block, and the row
        // keeps whatever it showed before.
        if(profileList != null && !profileList.isEmpty()) {
            return profileList.get(i);
        } else {
            return null;
        }
    }

    public void setProfileList(ArrayList<ProfileSearchItem> profileList) {
        // This does not notify the view, so callers need notifyDataSetChanged for the new rows to
        // appear.
        this.profileList = profileList;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ProfileSearchViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_profile_search_card, viewGroup, false);
            holder = new ProfileSearchViewHolder(view);

            view.setTag(holder);
        } else {
            holder = (ProfileSearchViewHolder) view.getTag();
        }

        try {

            ProfileSearchItem item = getItem(i);
            // The bytes are decoded with the 1024, 1024 arguments passed as they are; a failure in
            // decoding or in reading the name is caught below and leaves the row's earlier content
            // in place.
            Bitmap bitmap = Utils.byteArrayToBitmap(item.getUserImage(), 1024, 1024);
            holder.imageView.setImageBitmap(bitmap);

            holder.nameView.setText(item.getUserInfo().getUserName());

        }catch (Exception e){
            e.printStackTrace();
        }

        return view;
    }

    public void clear() {
        // Because the list reference is shared rather than copied, the list the caller passed in
        // is emptied too.
        profileList.clear();
        notifyDataSetChanged();
    }

    /**
     * Holds the two views found once per inflated row; the ListView reads it only through the
     * row's tag.
     */
    class ProfileSearchViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;
        private final TextView nameView;

        ProfileSearchViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.history_user_img);
            nameView = view.findViewById(R.id.history_user_name);
        }
    }
}
