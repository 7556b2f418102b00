package com.zendaza.argo.Fragment;

import com.zendaza.argo.Base.ArgoConstants;

import org.webrtc.CameraVideoCapturer;

class CameraSwitchCallback implements CameraVideoCapturer.CameraSwitchHandler {
    final CallFragment callFragment;

    CameraSwitchCallback(CallFragment callFragment) {
        this.callFragment = callFragment;
    }

    @Override
    public void onCameraSwitchDone(boolean isFrontCamera) {
        if(callFragment.localRender != null) {
            // Mirrors the local preview only when the facing value is 1. The filter is then
            // reapplied after the switch. Switch errors are ignored.
            callFragment.localRender.setMirror(ArgoConstants.CURRENT_CAMERA_FACING == 1);
            callFragment.setLastFilter();
        }
    }
    @Override
    public void onCameraSwitchError(String errorDescription) { }
};
