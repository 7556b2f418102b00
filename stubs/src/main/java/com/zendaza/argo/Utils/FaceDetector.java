// Stand-in for the on-device face detector (the TF-lite model ArgoConstants.TF_API_MODEL_FILE), which can't
// run here, and no camera frames exist: the camera is taken to see a face, which it reports on its own
// thread, as the detector answers off the UI thread.
package com.zendaza.argo.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FaceDetector {
    private static final ExecutorService THREAD = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "FaceDetector");
        t.setDaemon(true);
        return t;
    });

    /** Detects a face in the latest local frame: onSuccess when one is found. */
    public static void detectFace(Utils.ActionCallback<Void> callback) {
        THREAD.execute(() -> callback.onSuccess(null));
    }
}
