package com.zendaza.argo.Interface;

import com.zendaza.argo.Others.FragmentMessage;

import java.util.HashMap;

/**
 * A main-screen page: receives the host's messages (extras may be null) and its page changes.
 */
public interface FragmentLifeCycle {
    void onMessage(FragmentMessage message, HashMap<String, Object> extras);

    void onResumeFragment();

    void onPauseFragment();
}
