// Stand-in for the WebRTC media engine (org.webrtc): the type of a shared EGL context, which nothing here makes.
package org.webrtc;

public interface EglBase {
    interface Context {
    }
}
