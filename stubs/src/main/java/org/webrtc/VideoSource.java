// Stand-in for the WebRTC media engine (org.webrtc): a capturer's video source, carrying no frames.
package org.webrtc;

public class VideoSource {
    public void dispose() {
    }
}
