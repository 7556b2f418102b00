// Stand-in for the WebRTC media engine (org.webrtc): the microphone's audio source, carrying no sound.
package org.webrtc;

public class AudioSource {
    public void dispose() {
    }
}
