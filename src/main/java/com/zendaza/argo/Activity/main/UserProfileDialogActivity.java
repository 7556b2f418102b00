package com.zendaza.argo.Activity.main;

import android.os.Bundle;

import com.zendaza.argo.Base.BaseActivity;

/**
 * Minimal for now.
 */
public class UserProfileDialogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isMainSubActivity = true;
        super.onCreate(savedInstanceState);
    }
}
