/*
 * Shows a full-screen, non-cancelable dialog with two buttons, connect and reject, each running
 * its own optional DoneListener and then dismissing.
 */
package com.zendaza.argo.Dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.R;

public class PaymentCallDialog extends BaseDialog{

    /**
     * Stays null when the context is not an Activity.
     */
    Activity mActivity;
    BaseActivity.DoneListener okListener, cancelListener;
    public PaymentCallDialog(Context context, BaseActivity.DoneListener okListener, BaseActivity.DoneListener cancelListener) {
        super(context);
        setContentView(R.layout.dialog_payment_call);
        if(context instanceof Activity){
            mActivity = (Activity) context;
        }

        this.okListener = okListener;
        this.cancelListener = cancelListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // Back presses and outside taps are ignored, so the user can only leave through one of the
        // two buttons.
        setCancelable(false);

        initComponent();
    }

    private void initComponent() {
        findViewById(R.id.btn_directcall_reject).setOnClickListener(v -> {
            // A null listener is skipped and the dialog still closes.
            if(cancelListener != null){
                cancelListener.done();
            }
            dismiss();
        });

        findViewById(R.id.btn_directcall_connect).setOnClickListener(v -> {
            if(okListener != null){
                okListener.done();
            }
            dismiss();
        });
    }
}
