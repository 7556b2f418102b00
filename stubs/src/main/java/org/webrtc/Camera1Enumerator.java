// Stand-in for the WebRTC media engine (org.webrtc): a device with a front and a back camera that can't
// capture on the JVM. A capturer switches between the two and reports the new facing, and keeps whether it
// captures, from its start to its stop.
package org.webrtc;

public class Camera1Enumerator {
    private static final String[] NAMES = {"Camera 1, Facing front", "Camera 0, Facing back"};

    public Camera1Enumerator(boolean captureToTexture) {
    }

    public String[] getDeviceNames() {
        return NAMES.clone();
    }

    public boolean isFrontFacing(String deviceName) {
        return NAMES[0].equals(deviceName);
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        final boolean[] front = {isFrontFacing(deviceName)};
        return new CameraVideoCapturer() {
            private boolean disposed, capturing;

            @Override
            public synchronized void startCapture(int width, int height, int framerate) {
                capturing = true;
            }

            @Override
            public synchronized void stopCapture() {
                capturing = false;
            }

            @Override
            public synchronized void switchCamera(CameraSwitchHandler handler) {
                if (disposed) {
                    if (handler != null) handler.onCameraSwitchError("Capturer disposed");
                    return;
                }
                front[0] = !front[0];
                if (handler != null) handler.onCameraSwitchDone(front[0]);
            }

            @Override
            public synchronized void dispose() {
                disposed = true;
            }
        };
    }
}
