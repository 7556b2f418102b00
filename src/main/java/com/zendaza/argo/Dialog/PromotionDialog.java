/*
 * Shows a non-cancelable promotion with a message set through setText and two buttons. Cancel
 * calls the done listener and then closes; OK closes and, when built from an Activity, opens the
 * purchase screen for a result from that Activity.
 */
package com.zendaza.argo.Dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.zendaza.argo.Activity.main.PurchaseActivity;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.R;

public class PromotionDialog extends BaseDialog {


    BaseActivity.DoneListener doneListener;
    Activity mActivity;

    public PromotionDialog(Context context, BaseActivity.DoneListener doneListener) {
        super(context);

        setContentView(R.layout.dialog_promotion);
        // Only an Activity can start the purchase screen for a result; from any other context
        // mActivity stays null and OK only closes the dialog.
        if(context instanceof Activity){
            mActivity=(Activity) context;
        }
        this.doneListener = doneListener;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setCancelable(false);
        initComponent();
    }

    private void initComponent() {

        findViewById(R.id.dialog_promotion_cancel_btn).setOnClickListener(v -> {

            if (doneListener != null) {
                doneListener.done();
            }

            dismiss();

        });

        findViewById(R.id.dialog_promotion_ok_btn).setOnClickListener(v -> {
            dismiss();
            if(mActivity != null){
                Intent intent = new Intent(getContext(), PurchaseActivity.class);
                // Marks the launch as not a user action, so the current activity's onUserLeaveHint
                // is not called for it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                mActivity.startActivityForResult(intent, 2030);
            }
        });
    };

    /**
     * Works right after construction because the layout is set in the constructor.
     */
    public void setText(String value){
        TextView msg = findViewById(R.id.dialog_promotion_msg_tv);
        msg.setText(value);
    }
}
