package com.zendaza.argo.Base;

import android.content.Context;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;

public class BaseDialog extends AppCompatDialog {

    private Context mContext = null;

    protected BaseDialog(@NonNull Context context) {
        super(context);
        mContext = context;
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    protected int getPx(int dp) {
        // Scales by the screen's logical density. At a density of 2 (320 dpi), 10 dp gives 20 px.
        return Math.round(dp * mContext.getResources().getDisplayMetrics().density);
    }
}
