// Stand-in for the WebRTC media engine (org.webrtc): the type of a renderer's event listener.
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {
    }
}
