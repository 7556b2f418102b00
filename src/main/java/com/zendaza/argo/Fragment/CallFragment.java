package com.zendaza.argo.Fragment;

import android.os.Handler;
import android.os.Looper;

import com.zendaza.argo.Base.BaseFragment;

import org.webrtc.SurfaceViewRenderer;

/**
 * Random-call fragment. Minimal for now: the fields its package helpers use.
 */
public class CallFragment extends BaseFragment {

    SurfaceViewRenderer localRender;

    boolean isFaceAutoDetected = false;

    boolean isBlurEnabled = false;

    /** Face detection messages: 1021 detect again, 1022 face detected, 1023 face lost. Not handled yet. */
    final Handler mHandler = new Handler(Looper.getMainLooper());

    /** Minimal: no video filters yet. */
    void setLastFilter() {
    }
}
