package com.zendaza.argo.Activity.main;

import android.os.Bundle;

import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Dialog.PurchaseDialog;

/**
 * The gem shop: shows PurchaseDialog and finishes when it is dismissed. The dialog sets this
 * screen's result (2031 after a consumed purchase), which goes back to the caller of request 2030.
 */
public class PurchaseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isMainSubActivity = true;
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;

        PurchaseDialog purchaseDialog = new PurchaseDialog(this);
        purchaseDialog.setOnDismissListener(dialog -> finish());
        purchaseDialog.show();
    }
}
