/*
 * Camera-switch listener for DirectCallActivity. After a switch it mirrors the local preview when
 * ArgoConstants.CURRENT_CAMERA_FACING is the front camera, rather than using the isFrontCamera
 * argument, and reapplies the last filter.
 */
package com.zendaza.argo.Activity.main;

import android.hardware.Camera;

import com.zendaza.argo.Base.ArgoConstants;

import org.webrtc.CameraVideoCapturer;

class CameraSwitchCallback implements CameraVideoCapturer.CameraSwitchHandler {

	final DirectCallActivity activity;

	CameraSwitchCallback(DirectCallActivity activity) {
		this.activity = activity;
	}

	@Override public void onCameraSwitchDone(boolean isFrontCamera) {
		if (activity.localRender != null) {
			activity.localRender.setMirror(ArgoConstants.CURRENT_CAMERA_FACING == Camera.CameraInfo.CAMERA_FACING_FRONT);
			activity.setLastFilter();
		}
	}

	@Override public void onCameraSwitchError(String errorDescription) {
	}
}
