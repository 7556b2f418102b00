// Stand-in for the WebRTC media engine (org.webrtc): offer and answer constraints; none are read here.
package org.webrtc;

public class MediaConstraints {
}
