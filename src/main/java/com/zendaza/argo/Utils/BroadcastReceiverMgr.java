/*
 * Pairs one receiver and filter with an activity and keeps a flag, so repeated register or
 * unregister calls take effect only once until the other is called. Both calls lock on the class
 * object, which serializes them across every instance.
 */
package com.zendaza.argo.Utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;

public class BroadcastReceiverMgr {

    private static final String TAG = "BroadcastReceiverMgr";

    private Activity mActivity;
    private BroadcastReceiver mBroadcastReceiver;
    private IntentFilter mFilter;
    private boolean mIsRegister = false;

    /**
     * A RuntimeException is thrown for any null argument, so later calls never see null fields.
     */
    public BroadcastReceiverMgr(Activity activity, BroadcastReceiver broadcastReceiver, IntentFilter filter){
        if (activity == null) {
            throw new RuntimeException("[BroadcastReceiverMgr] activity is null");
        }
        if (broadcastReceiver == null) {
            throw new RuntimeException("[BroadcastReceiverMgr] broadcastReceiver is null");
        }
        if (filter == null) {
            throw new RuntimeException("[BroadcastReceiverMgr] filter is null");
        }

        this.mActivity = activity;
        this.mBroadcastReceiver = broadcastReceiver;
        this.mFilter = filter;
    }

    public void register(){
        synchronized(BroadcastReceiverMgr.class) {
            // A finishing or destroyed activity is skipped, and the flag stays false.
            if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                if (mIsRegister == false) {
                    mIsRegister = true;
                    mActivity.registerReceiver(mBroadcastReceiver, mFilter);
                }
            }
        }
    }

    public void unregister(){
        synchronized(BroadcastReceiverMgr.class) {
            if (mActivity != null) {
                if (mIsRegister == true) {
                    // The flag is cleared before the call, so an IllegalArgumentException from
                    // unregisterReceiver is only printed and the manager still reads as
                    // unregistered.
                    mIsRegister = false;
                    try {
                        mActivity.unregisterReceiver(mBroadcastReceiver);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public boolean isRegister(){
        return mIsRegister;
    }
}
