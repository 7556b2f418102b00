/*
 * Offers a one-entry action list for a chat item, reusing the shared list layout with the title
 * and both buttons hidden; choosing the entry calls the caller's onDelete and then closes the
 * dialog.
 */
package com.zendaza.argo.Dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.R;

public class ChatItemControlDialog extends BaseDialog {

    private final CustomListDialogListener listener;
    public ChatItemControlDialog(Context context, CustomListDialogListener listener) {
        super(context);
        setContentView(R.layout.dialog_custom_list_base);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initComponent();
    }

    private void initComponent() {
        findViewById(R.id.dialog_title).setVisibility(View.GONE);
        findViewById(R.id.dialog_confirm).setVisibility(View.GONE);
        findViewById(R.id.dialog_cancel).setVisibility(View.GONE);

        // The same localized string fills the row and drives the click check, so the match holds
        // in every language.
        String deleteStr = getContext().getString(R.string.LN_DELETE);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1);
        adapter.add(deleteStr);
        ListView listview = findViewById(R.id.item_container);
        // Rows are matched by their text rather than their position, so any added entry needs its
        // own branch; onDelete runs before dismiss.
        listview.setOnItemClickListener((parent, view, position, id) -> {
            if (adapter.getItem(position).equals(deleteStr)) {
                listener.onDelete();
                dismiss();
            }
        });
        listview.setAdapter(adapter);
    }

    public interface CustomListDialogListener {
        void onDelete();
    }
}
