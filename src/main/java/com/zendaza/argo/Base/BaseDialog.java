package com.zendaza.argo.Base;

import android.content.Context;
import android.util.DisplayMetrics;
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
        // Scales by the screen's horizontal dpi over 160. At an xdpi of 320, 10 dp gives 20 px.
        return Math.round(dp * (mContext.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }
}
