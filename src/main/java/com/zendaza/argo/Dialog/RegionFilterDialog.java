/*
 * A radio-list dialog for picking a region that also reports each pick's lock state to the
 * listener and can lock or unlock every item at once. It reuses the list, adapter and selection
 * fields of CustomRadioDialog, sets its own item click handler after the base onCreate, and caps
 * the list's height when there are more than five items.
 */
package com.zendaza.argo.Dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zendaza.argo.Model.CustomRadioItem;
import com.zendaza.argo.Utils.CustomLog;

import java.util.ArrayList;

public class RegionFilterDialog extends CustomRadioDialog {

    public interface RegionFilterDialogListener extends CustomRadioDialogListener {
        void onClickLockedItem(boolean isLock);
    }

    private int listSize;
    /**
     * A measure spec with no limit, so a row is measured at its natural height.
     */
    private final int UNBOUNDED = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

    private final RegionFilterDialogListener mListener;

    public RegionFilterDialog(Context context, ArrayList<CustomRadioItem> itemList, RegionFilterDialogListener listener) {
        super(context, itemList, listener);
        mListener = listener;
        this.listSize = itemList.size();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stores the tapped item's desc, value and lock flag in the inherited fields, tells the
        // listener whether it is locked, then moves the check mark to it.
        mItemListView.setOnItemClickListener((parent, view, position, id) -> {
            desc = adapter.getItem(position).getDesc();
            value = adapter.getItem(position).getValue();
            isLocked = adapter.getItem(position).isLock();

            CustomLog.d("ARGO", "selected : " + desc + " , " + value);

            mListener.onClickLockedItem(isLocked);

            adapter.setCheckedIndex(position);
            adapter.notifyDataSetChanged();
        });

        int itemHeight = getItemHeightOfListView(mItemListView);
        // Sizes the list to seven and a half rows; for example, 96 px rows give 720 px. With five
        // or fewer items, the layout's own height is kept.
        if (listSize > 5) {
            ViewGroup.LayoutParams params = mItemListView.getLayoutParams();
            params.height = (int) (itemHeight * 7.5);
            mItemListView.setLayoutParams(params);
            mItemListView.requestLayout();
        }

    }

    public void changeLockState(boolean isLock) {
        for (int i = 0; i < adapter.getCount(); i++) {
            adapter.getItem(i).setLock(isLock);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Measures a fresh view for position 0, so the adapter must hold at least one item; every row
     * is taken to be that height.
     */
    private int getItemHeightOfListView(ListView listView) {
        View listItem = listView.getAdapter().getView(0, null, listView);
        listItem.measure(UNBOUNDED, UNBOUNDED);

        return listItem.getMeasuredHeight();
    }

}
