/*
 * Builds a full-screen, non-cancelable dialog whose title bar shows the remaining token count from
 * shared preferences and whose back button closes it. The count is read once in onCreate, so later
 * changes to the preference do not appear while it is open.
 */
package com.zendaza.argo.Dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.Utils;

public class ProfileSearchDialog extends BaseDialog {

    public interface ProfileSearchDialogListener {
        void onConfirm(String id);
    }

    private ProfileSearchDialogListener mListener;

    private Context mContext;
    private TextView mTokenCountTv;

    public void setListener(ProfileSearchDialogListener listener) {
        mListener = listener;
    }

    public ProfileSearchDialog(Context context) {
        super(context);
        mContext = context;

        setContentView(R.layout.dialog_profile_search);
        // Back presses and outside taps do not close it, so closing relies on the title back
        // button.
        setCancelable(false);

        if (getWindow() != null) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initComponent();
    }

    private void initComponent() {

        findViewById(R.id.profile_search_title_back).setOnClickListener(view -> dismiss());

        mTokenCountTv = findViewById(R.id.profile_search_title_token_count);
        mTokenCountTv.setText(String.valueOf(Utils.getSharedPrefInt(mContext.getString(R.string.pref_remain_token))));

    }

}
