/*
 * Base fragment that, when created, lays out its host activity's window edge to edge behind a
 * transparent status bar, and can open the purchase screen. GotoPurchaseActivity starts that
 * screen from the host activity with request code 2030, so the result arrives in the activity's
 * onActivityResult, not the fragment's.
 */
package com.zendaza.argo.Base;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zendaza.argo.Activity.main.PurchaseActivity;
import com.zendaza.argo.Utils.CustomLog;

public class BaseFragment extends Fragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the fragment layout to display edge-to-edge
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        setStatusBarColor(Color.TRANSPARENT);
    }

    public void setStatusBarColor(int color) {
        // The window's setStatusBarColor exists only from API 21, so on older releases this method
        // does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CustomLog.d("ARGO", "BaseFragment setStatusBarColor : " + color);
            getActivity().getWindow().setStatusBarColor(color);
        }
    }

    public void GotoPurchaseActivity() {
        // A detached fragment has no activity, and in that case no screen is opened.
        if (null != getActivity()) {
            Intent intent = new Intent(getContext(), PurchaseActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            getActivity().startActivityForResult(intent, 2030);
        }
    }

}
