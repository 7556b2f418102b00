/*
 * Covers the screen with a dimmed, non-cancelable loading overlay whose background colour and
 * spinner the caller can change; back presses never close it and follow a press-twice-to-exit rule
 * instead.
 */
package com.zendaza.argo.Dialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.Utils;

public class LoadingDialog extends BaseDialog {

    Context mContext;
    public LoadingDialog(Context context) {
        super(context);
        mContext = context;
        setContentView(R.layout.dialog_loading);
        setCancelable(false);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // 0.3 dims the content behind the window lightly; 0 would not dim it and 1 would black it
        // out.
        params.dimAmount = 0.3f;
        getWindow().setAttributes(params);
    }

    /**
     * Time of the last back press that showed the warning; starting at 0 puts the first press
     * outside the window every time.
     */
    private long backPressedTime = 0;


    /**
     * A second press 0 to 2000 ms after the first finishes the activities and kills the process:
     * presses at 10,000 and 11,500 exit, while presses at 10,000 and 12,500 only warn again. A
     * negative gap also only warns.
     */
    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();
        long gapTime = currentTime - backPressedTime;
        try {
            if (0 <= gapTime && 2000 >= gapTime) {
                ((Activity)mContext).finishAffinity();
                android.os.Process.killProcess(android.os.Process.myPid());
            } else {
                backPressedTime = currentTime;
                Utils.showSimpleToast(mContext, R.string.LN_ETC_BACK, Toast.LENGTH_SHORT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void setBackGroundColor(int color){
        findViewById(R.id.loading_container).setBackgroundColor(color);
    }

    public void setProgressVisibility(boolean isVisible){
        findViewById(R.id.progress_wheel).setVisibility(isVisible ? View.VISIBLE  : View.GONE);
    }
}
