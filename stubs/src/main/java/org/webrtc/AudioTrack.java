// Stand-in for the WebRTC media engine (org.webrtc): an audio track, carrying no sound.
package org.webrtc;

public class AudioTrack {
}
