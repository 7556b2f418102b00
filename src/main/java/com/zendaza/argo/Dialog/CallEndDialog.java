/*
 * Shows a cancelable dialog with a transparent window background, whose single OK button only
 * dismisses it; the layout is set in the constructor, so the button already exists when onCreate
 * wires it.
 */
package com.zendaza.argo.Dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.R;

public class CallEndDialog extends BaseDialog{

    /**
     * Stays null when the dialog is built from a non-Activity context.
     */
    Activity mActivity;

    public CallEndDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_call_end);

        if(context instanceof Activity){
            mActivity = (Activity) context;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setCancelable(true);

        initComponent();
    }

    private void initComponent() {

        findViewById(R.id.dialog_call_end_ok_btn).setOnClickListener(v -> {
            dismiss();
        });
    }
}
