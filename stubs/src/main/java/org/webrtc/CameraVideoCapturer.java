// Stand-in for the WebRTC media engine (org.webrtc): the camera can't run on the JVM; only the switch callback type.
package org.webrtc;

public interface CameraVideoCapturer {
    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }
}
