/*
 * Turns a check result into two callbacks: a true result runs tokenListener and then okListener,
 * in that order, while a false result runs neither.
 */
package com.zendaza.argo.Base;

class TokenOkCheckListener implements BaseActivity.CheckListener {
    final BaseActivity activity;
    final BaseActivity.DoneListener tokenListener;
    final BaseActivity.DoneListener okListener;

    TokenOkCheckListener(BaseActivity activity, BaseActivity.DoneListener tokenListener, BaseActivity.DoneListener okListener) {
        this.activity = activity;
        this.tokenListener = tokenListener;
        this.okListener = okListener;
    }

    @Override
    public void check(boolean check) {
        if (check) {
            tokenListener.done();
            okListener.done();
        }
    }
}
