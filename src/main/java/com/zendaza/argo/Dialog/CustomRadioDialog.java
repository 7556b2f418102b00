/*
 * Presents a single-choice list in the shared list layout and reports the selection on confirm.
 * The constructor loads the items into a RadioItemAdapter and preselects the first one. Taps and
 * setCheckedIndex update the desc, value and isLocked fields together with the adapter's checked
 * row, and the confirm button hands those fields to the listener as a ValuePair plus the lock
 * flag.
 */
package com.zendaza.argo.Dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zendaza.argo.Adapter.RadioItemAdapter;
import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.Model.CustomRadioItem;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;

import java.util.ArrayList;

public class CustomRadioDialog extends BaseDialog {

    protected Context mContext;
    /**
     * desc, value and isLocked always describe one item, the last one picked, and are copied out
     * on confirm.
     */
    protected String desc;
    protected String value;
    protected boolean isLocked;
    protected ListView mItemListView;
    protected RadioItemAdapter adapter;
    protected CustomRadioDialogListener mListener;
    protected ArrayList<CustomRadioItem> mItemList;

    public CustomRadioDialog(Context context, ArrayList<CustomRadioItem> itemList, CustomRadioDialogListener listener) {
        super(context);
        setContentView(R.layout.dialog_custom_list_base);

        mContext = context;
        mListener = listener;
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        mItemList = itemList;
        // Reads the fields at click time, so the pair reflects the last tap rather than the row
        // checked when the dialog opened.
        findViewById(R.id.dialog_confirm).setOnClickListener(v -> {
            ValuePair valuePair = new ValuePair(desc, value);
            mListener.onConfirm(valuePair, isLocked);
            dismiss();
        });

        findViewById(R.id.dialog_cancel).setOnClickListener(v -> cancel());
        mItemListView = findViewById(R.id.item_container);

        // More than five items cap the list at getPx(250), so a long list scrolls inside the
        // dialog; five or fewer keep the layout's own height.
        if(itemList.size() > 5){
            ViewGroup.LayoutParams params = mItemListView.getLayoutParams();
            params.height = getPx(250);
            mItemListView.setLayoutParams(params);
            mItemListView.requestLayout();
        }

        initComponent();
    }

    private void initComponent() {

        adapter = new RadioItemAdapter(mContext, android.R.layout.simple_list_item_1);

        mItemListView = findViewById(R.id.item_container);
        mItemListView.setAdapter(adapter);
        // Registered before the items are added; position indexes the adapter, which holds
        // mItemList in the same order.
        mItemListView.setOnItemClickListener((parent, view, position, id) -> {
            desc = adapter.getItem(position).getDesc();
            value = adapter.getItem(position).getValue();
            isLocked = adapter.getItem(position).isLock();
            CustomLog.d("ARGO", "selected : " + desc + " , " + value );

            adapter.setCheckedIndex(position);
            adapter.notifyDataSetChanged();
        });

        for (CustomRadioItem item : mItemList) {
            adapter.add(item);
        }

        // Preselects item 0, so confirming without a tap returns the first item; an empty list
        // leaves desc and value null and isLocked false.
        if(adapter.getCount() != 0){
            desc = adapter.getItem(0).getDesc();
            value = adapter.getItem(0).getValue();
            isLocked = adapter.getItem(0).isLock();
        }
    }

    public void setTitleText(String titleText){
        ((TextView) findViewById(R.id.dialog_title)).setText(titleText);
    }

    public void setConfirmText(String confirmText) {
        ((TextView)findViewById(R.id.dialog_confirm)).setText(confirmText);
    }

    public void showCancelView(boolean isShow) {
        if(isShow) findViewById(R.id.dialog_cancel).setVisibility(View.VISIBLE);
        else findViewById(R.id.dialog_cancel).setVisibility(View.GONE);
    }

    public void setCancelText(String cancelStr) {
        ((TextView)findViewById(R.id.dialog_cancel)).setText(cancelStr);
    }

    /**
     * index must lie within the loaded items. This updates the stored fields and the visible check
     * together, so setCheckedIndex(2) makes a later confirm report the third item.
     */
    public void setCheckedIndex(int index){
        desc = adapter.getItem(index).getDesc();
        value = adapter.getItem(index).getValue();
        isLocked = adapter.getItem(index).isLock();
        adapter.setCheckedIndex(index);
        adapter.notifyDataSetChanged();
    }

    public interface CustomRadioDialogListener{
        void onConfirm(ValuePair valuePair, boolean isLocked);
    }

    /**
     * Holds the chosen item's description and value and is built fresh on each confirm.
     */
    public class ValuePair{
        private String desc;
        private String value;

        public ValuePair(String desc, String value){
            this.desc = desc;
            this.value = value;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
