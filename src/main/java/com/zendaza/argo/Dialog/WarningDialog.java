/*
 * Shows a countdown in mm:ss and keeps the OK button disabled until the count reaches zero. The
 * constructor inflates the layout and calls onCreate itself, so setWarningTime can set the
 * starting seconds and text before show(). show() then locks the button and starts a one-second
 * Timer that counts mWarningTime down on the UI thread. The end time can be saved to shared
 * preferences under WARNING_TIME, and it is cleared when the countdown finishes.
 */
package com.zendaza.argo.Dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class WarningDialog extends BaseDialog {

    private int mWarningTime = 0;

    // Activity
    private Activity mActivity;
    private TextView mTimeView;

    public WarningDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_warning);

        // mActivity stays null unless the context is an Activity. Both the timer's posts to the UI
        // thread and okBtnSetEnabled go through it.
        if(context instanceof Activity){
            mActivity = (Activity) context;
        }

        onCreate(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Back presses and outside taps cannot close the dialog, so within this class only the OK
        // button dismisses it.
        setCancelable(false);

        mTimeView = findViewById(R.id.dialog_warning_time);
        initComponent();
    }

    private void initComponent() {
        findViewById(R.id.dialog_warning_ok_btn).setOnClickListener(v -> {
            dismiss();
        });
    }

    public void setWarningTime(int sec, boolean storeEndTime) {
        mWarningTime = sec;
        setTimeText(sec);
        if(storeEndTime) {
            // Stores an absolute end time in epoch milliseconds as a string. For example, 90
            // seconds gives the current time plus 90000.
            Utils.putSharedPrefString("WARNING_TIME", String.valueOf(System.currentTimeMillis() + mWarningTime * 1000));
        }
    }

    /**
     * Example: 125 seconds gives min 2 and second 5, shown as 02:05.
     */
    private void setTimeText(int sec) {
        int min = sec / 60;
        int second = sec % 60;

        String minString = String.format("%02d", min);
        String secString = String.format("%02d", second);

        if(mTimeView != null)
            mTimeView.setText(minString + ":" + secString);
    }

    @Override
    public void show() {
        super.show();
        okBtnSetEnabled(false);
        startTimer();
    }

    private void startTimer() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                mActivity.runOnUiThread(() -> {
                    try {
                        // Each tick shows the current value before decrementing it. With 3
                        // seconds, the ticks at 0, 1 and 2 s show 00:03, 00:02 and 00:01, and the
                        // tick at 3 s unlocks the button.
                        if (mWarningTime > 0) {
                            setTimeText(mWarningTime);
                            mWarningTime--;
                        } else {
                            okBtnSetEnabled(true);
                            ((TextView) findViewById(R.id.dialog_warning_time)).setText(mActivity.getString(R.string.LN_CONFIRM));
                            Utils.putSharedPrefString("WARNING_TIME", null);
                            timer.cancel();
                        }
                    } catch ( NullPointerException ex ) {
                        Utils.putSharedPrefString("WARNING_TIME", null);
                        timer.cancel();
                    }
                });
            }
        }, 0, 1000);
    }

    private void okBtnSetEnabled(boolean enabled) {
        if (enabled) {
            findViewById(R.id.dialog_warning_ok_btn).setEnabled(true);
            findViewById(R.id.dialog_warning_ok_btn).setBackground(mActivity.getResources().getDrawable(R.drawable.bg_warning_btn_enable));
            findViewById(R.id.dialog_warning_lock_img).setVisibility(View.GONE);
        } else {
            findViewById(R.id.dialog_warning_ok_btn).setEnabled(false);
            findViewById(R.id.dialog_warning_ok_btn).setBackground(mActivity.getResources().getDrawable(R.drawable.bg_warning_btn));
            findViewById(R.id.dialog_warning_lock_img).setVisibility(View.VISIBLE);
        }
    }
}
