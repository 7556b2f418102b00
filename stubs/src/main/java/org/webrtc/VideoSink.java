// Stand-in for the WebRTC media engine (org.webrtc): what a video track renders into; no frames come here.
package org.webrtc;

public interface VideoSink {
}
