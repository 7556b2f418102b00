// Stand-in for the WebRTC media engine (org.webrtc): the camera can't run on the JVM; the capturer only
// keeps which of its cameras faces front and whether it captures, and a switch reports through the handler.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    interface CameraEventsHandler {
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
