/*
 * Builds a confirmation dialog whose title, content and button text the caller sets after
 * construction, with one optional listener for both outcomes. Confirm dismisses and then calls
 * onConfirm, while the cancel button, and any other path that calls cancel(), reaches onCancel
 * through the overridden cancel.
 */
package com.zendaza.argo.Dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.R;

import org.jivesoftware.smack.util.StringUtils;

public class CustomConfirmDialog extends BaseDialog {

    private ConfirmDialogListener confirmDialogListener;

    public CustomConfirmDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_confirm);
        // dismiss() does not go through cancel(), so confirming never also fires onCancel.
        findViewById(R.id.dialog_confirm).setOnClickListener(v -> {
            dismiss();
            if (confirmDialogListener != null) {
                confirmDialogListener.onConfirm();
            }
        });
        findViewById(R.id.dialog_cancel).setOnClickListener(v -> {
            cancel();
            });
    }

    /**
     * A null or empty title hides the view; a later non-empty call sets the text but does not make
     * the view visible again.
     */
    public void setTitleText(String titleText){
        TextView title = findViewById(R.id.dialog_title);
        if(StringUtils.isNotEmpty(titleText)){
            title.setText(titleText);
        }else{
            title.setVisibility(View.GONE);
        }
    }

    public void setConfirmText(String confirmText) {
        ((TextView)findViewById(R.id.dialog_confirm)).setText(confirmText);
    }

    /**
     * Same rule as the title: null or empty hides the content view, and later text does not show
     * it again.
     */
    public void setContentText(String contentText) {

        TextView content = findViewById(R.id.dialog_content);

        if(StringUtils.isNotEmpty(contentText)){
            content.setText(contentText);
        }else{
            content.setVisibility(View.GONE);
        }
    }

    public void showCancelButton(boolean isShow) {
        if(isShow) findViewById(R.id.dialog_cancel).setVisibility(View.VISIBLE);
        else findViewById(R.id.dialog_cancel).setVisibility(View.GONE);
    }

    /**
     * Replaces any earlier listener, because only one is held.
     */
    public void addConfirmDialogListener(ConfirmDialogListener confirmDialogListener) {
        this.confirmDialogListener = confirmDialogListener;
    }

    public interface ConfirmDialogListener {
        void onConfirm();

        void onCancel();
    }

    @Override
    public void cancel() {
        super.cancel();
        if(confirmDialogListener != null)
            confirmDialogListener.onCancel();
    }
}
