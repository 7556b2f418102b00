// Stand-in for the WebRTC media engine (org.webrtc): the callback of SDP creation and setting.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
