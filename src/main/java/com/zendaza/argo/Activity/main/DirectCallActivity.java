package com.zendaza.argo.Activity.main;

import android.os.Bundle;

import com.zendaza.argo.Base.BaseActivity;

import org.webrtc.SurfaceViewRenderer;

/**
 * Direct call screen. Minimal for now.
 */
public class DirectCallActivity extends BaseActivity {

    /** Told by DirectCallBridgeManger when the peer rejects or cancels. */
    public interface DirectCallListener {
        void onReject();

        void onCancel(String reason);
    }

    SurfaceViewRenderer localRender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isMainSubActivity = true;
        super.onCreate(savedInstanceState);
    }

    /** Minimal: no video filters yet. */
    void setLastFilter() {
    }
}
