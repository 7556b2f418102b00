package com.zendaza.argo.Activity;

import android.os.Bundle;

import com.zendaza.argo.Base.BaseActivity;

/**
 * Login screen. Minimal for now.
 */
public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Login-side screen.
        isMainSubActivity = false;
        super.onCreate(savedInstanceState);
    }
}
