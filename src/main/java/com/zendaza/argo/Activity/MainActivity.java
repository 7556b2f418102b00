package com.zendaza.argo.Activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Interface.FragmentLifeCycle;
import com.zendaza.argo.Others.FragmentMessage;

import java.util.HashMap;

/**
 * Main screen. Minimal for now: it hosts no tabs yet.
 */
public class MainActivity extends BaseActivity {

    public static String CHAT_TAG = "ARGO_CHAT";

    private static MainActivity mThis;

    /** The running main screen, or null. */
    public static MainActivity getThis() {
        return mThis;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;
        mThis = this;
    }

    @Override
    protected void onDestroy() {
        if (mThis == this) mThis = null;
        super.onDestroy();
    }

    /**
     * Hands the message to the hosted FragmentLifeCycle fragments on the UI thread. target is not
     * used yet. extras may be null.
     */
    public void sendMessageToFragment(int target, FragmentMessage message, HashMap<String, Object> extras) {
        runOnUiThread(() -> {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof FragmentLifeCycle) {
                    ((FragmentLifeCycle) fragment).onMessage(message, extras);
                }
            }
        });
    }

    /** Minimal: no chat tab yet. */
    public void changeChatTabBadge(int totalBadgeCount) {
    }

    /** Minimal: the team chat is not written yet. */
    public void recvArgoTeamChat(String userCallNumber, String message) {
    }
}
