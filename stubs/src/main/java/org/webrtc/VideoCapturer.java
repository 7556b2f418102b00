// Stand-in for the WebRTC media engine (org.webrtc): the camera can't run on the JVM; a capturer only records
// whether it was started and stopped.
package org.webrtc;

public interface VideoCapturer {
    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();
}
