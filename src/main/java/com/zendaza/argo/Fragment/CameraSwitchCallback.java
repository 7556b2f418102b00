package com.zendaza.argo.Fragment;

import android.hardware.Camera;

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
            // Mirrors the local preview only for the front camera. The filter is then
            // reapplied after the switch. Switch errors are ignored.
            callFragment.localRender.setMirror(ArgoConstants.CURRENT_CAMERA_FACING == Camera.CameraInfo.CAMERA_FACING_FRONT);
            callFragment.setLastFilter();
        }
    }
    @Override
    public void onCameraSwitchError(String errorDescription) { }
};
