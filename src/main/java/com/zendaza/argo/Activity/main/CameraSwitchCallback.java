package com.zendaza.argo.Activity.main;

import com.zendaza.argo.Base.ArgoConstants;

import org.webrtc.CameraVideoCapturer;

class CameraSwitchCallback implements CameraVideoCapturer.CameraSwitchHandler {

	final DirectCallActivity activity;

	CameraSwitchCallback(DirectCallActivity activity) {
		this.activity = activity;
	}

	@Override public void onCameraSwitchDone(boolean isFrontCamera) {
		// The local preview is mirrored only for the front camera, and the last filter is
		// reapplied after the switch.
		if (activity.localRender != null) {
			// 1: 전면 카메라
			activity.localRender.setMirror(ArgoConstants.CURRENT_CAMERA_FACING == 1);
			activity.setLastFilter();
		}
	}

	@Override public void onCameraSwitchError(String errorDescription) {
	}
}
