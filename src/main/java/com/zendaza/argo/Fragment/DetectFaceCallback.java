/*
 * Handles the result of one face detection pass for CallFragment by posting message codes to its
 * mHandler. A hit marks the face as detected, and while blur is enabled every result queues
 * another detection one second later. This callback never clears isFaceAutoDetected, so after one
 * hit, each later failure with blur on posts 1023 again.
 */
package com.zendaza.argo.Fragment;

import android.util.Log;

import com.zendaza.argo.Utils.Utils;

class DetectFaceCallback implements Utils.ActionCallback<Void> {
    final CallFragment callFragment;

    DetectFaceCallback(CallFragment callFragment) {
        this.callFragment = callFragment;
    }

    @Override
    public void onSuccess(Void data) {
        Log.d("CallFragment", "CallFragment detectFace: onSuccess");
        callFragment.isFaceAutoDetected = true;
        // 1022: face detected
        callFragment.mHandler.sendEmptyMessage(1022);
        if(callFragment.isBlurEnabled) {
            // 1021: run detection again
            callFragment.mHandler.sendEmptyMessageDelayed(1021, 1000);
        }
    }

    @Override
    public void onFailure(Error error) {
        Log.d("CallFragment", "CallFragment detectFace: onFailure");
        if(callFragment.isBlurEnabled) {
            if (callFragment.isFaceAutoDetected) {
                // 1023: previously detected face lost
                callFragment.mHandler.sendEmptyMessage(1023);
            }
            callFragment.mHandler.sendEmptyMessageDelayed(1021, 1000);
        }
    }
};
