/*
 * Shows a single-choice list in which each row has a radio button, a description and a lock icon.
 * The adapter keeps the chosen row as an index instead of in the buttons, and getView applies that
 * index on every bind so recycled rows never carry a stale check. Locked items show the lock and
 * have their radio button disabled.
 */
package com.zendaza.argo.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zendaza.argo.Model.CustomRadioItem;
import com.zendaza.argo.R;

public class RadioItemAdapter extends ArrayAdapter<CustomRadioItem> {
    private final Context mContext;
    /**
     * Index of the row drawn as checked; it starts at 0, so the first item appears selected until
     * setCheckedIndex changes it.
     */
    private int mCheckIndex;

    public RadioItemAdapter(@NonNull Context context, int resource) {
        super(context, resource);
        mContext = context;
        mCheckIndex = 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RadioItemAdapter.RadioItemHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_radio_and_text, parent, false);
            holder = new RadioItemAdapter.RadioItemHolder();

            holder.descItem = convertView.findViewById(R.id.item_desc);
            holder.radio = convertView.findViewById(R.id.item_radio);
            holder.lock = convertView.findViewById(R.id.item_lock);

            convertView.setTag(holder);
        } else {
            holder = (RadioItemAdapter.RadioItemHolder) convertView.getTag();
        }

        // Both branches are set, so a recycled row that was checked for another position is
        // unchecked again.
        if (mCheckIndex == position) {
            holder.radio.setChecked(true);
        } else {
            holder.radio.setChecked(false);
        }

        // Lock visibility and the enabled state are both set on each bind, so a recycled view does
        // not keep the previous row's locked look.
        if (getItem(position).isLock()) {
            holder.lock.setVisibility(View.VISIBLE);
            holder.radio.setEnabled(false);
        } else {
            holder.lock.setVisibility(View.GONE);
            holder.radio.setEnabled(true);
        }

        String desc = getItem(position).getDesc();
        if(desc != null) {
            holder.descItem.setText(desc);
        }

        return convertView;
    }

    public void setCheckedIndex(int index) {
        // Only the index is stored; visible rows change after notifyDataSetChanged or their next
        // bind.
        mCheckIndex = index;
    }

    private class RadioItemHolder {
        TextView descItem;
        RadioButton radio;
        ImageView lock;
    }
}
