/*
 * Opens WebSocket signaling connections for one-off requests through a lazily created shared
 * instance. getRecommendVideo builds a WebSocketRTCClient whose callbacks pass the
 * recommended-video result to the caller and then close that client.
 */
package com.zendaza.argo.Async;

import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Interface.AppRTCClient;
import com.zendaza.argo.WebRTC.WebSocketRTCClient;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class SignalHelper {

    private static volatile SignalHelper mInstance;

    /**
     * Double-checked locking on a volatile field builds one instance; if construction throws, null
     * is returned.
     */
    public static SignalHelper getInstance() {
        if (mInstance == null) {
            synchronized (SignalHelper.class) {
                if (mInstance == null) {
                    try {
                        mInstance = new SignalHelper();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return mInstance;
    }

    /**
     * Holds only the most recent client; each getRecommendVideo call overwrites it.
     */
    WebSocketRTCClient socketClient;

    /**
     * Opens a one-shot signaling connection to fetch the recommended video list. The listener gets
     * the JSON, or an empty string on a channel error, so callers must treat "" as failure. Either
     * way this request's own client then disconnects, even if a later request has replaced the
     * field. All other signaling events are ignored.
     */
    public void getRecommendVideo(BaseActivity.DataListener listener){

        // A one-element array lets the anonymous callbacks reach and clear the reference to their
        // own client.
        WebSocketRTCClient[] client = new WebSocketRTCClient[1];
        socketClient = client[0] = new WebSocketRTCClient(new AppRTCClient.SignalingEvents() {
            @Override
            public void onRecommendVideoList(String json) {
                listener.get(json);

                // Nulling the slot after disconnecting means that, if both callbacks fire, only
                // the first disconnects.
                if(client[0] != null) {
                    client[0].disconnectFromRoom();
                    client[0] = null;
                }
            }

            @Override
            public void onChannelError(String description) {
                listener.get("");

                if(client[0] != null) {
                    client[0].disconnectFromRoom();
                    client[0] = null;
                }
            }

            @Override
            public void onDirectRoomCallback(String to, String from, String host) {

            }

            @Override
            public void onMatchingTimeout() {

            }

            @Override
            public void onConnectedToRoom(AppRTCClient.SignalingParameters params) {

            }

            @Override
            public void onRemoteDescription(SessionDescription sdp) {

            }

            @Override
            public void onRemoteIceCandidate(IceCandidate candidate) {

            }

            @Override
            public void onRemoteIceCandidatesRemoved(IceCandidate[] candidates) {

            }

            @Override
            public void onPassUser() {

            }

            @Override
            public void onUserFind(boolean isCaller, String data, String callType) {

            }

            @Override
            public void onInvalidRoom() {

            }

            @Override
            public void onChannelClose() {

            }
        });
        // The flag is set before connectToRoom so it is already in place when the connection
        // starts.
        socketClient.isRecommendVideo = true;
        socketClient.connectToRoom();
    }
}
