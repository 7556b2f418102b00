package com.zendaza.argo.Interface;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import java.util.List;

/**
 * Signaling client of a call. Events arrive on the client's own thread.
 */
public interface AppRTCClient {

    void connectToRoom();

    /**
     * Callable from any thread, more than once. No event is delivered afterwards.
     */
    void disconnectFromRoom();

    class SignalingParameters {
        public final List<PeerConnection.IceServer> iceServers;
        public final boolean initiator;
        public final String clientId;
        public final String wssUrl;
        public final String wssPostUrl;

        public SignalingParameters(List<PeerConnection.IceServer> iceServers, boolean initiator, String clientId,
                                   String wssUrl, String wssPostUrl) {
            this.iceServers = iceServers;
            this.initiator = initiator;
            this.clientId = clientId;
            this.wssUrl = wssUrl;
            this.wssPostUrl = wssPostUrl;
        }
    }

    interface SignalingEvents {
        void onRecommendVideoList(String json);

        void onChannelError(String description);

        void onDirectRoomCallback(String to, String from, String host);

        void onMatchingTimeout();

        void onConnectedToRoom(SignalingParameters params);

        void onRemoteDescription(SessionDescription sdp);

        void onRemoteIceCandidate(IceCandidate candidate);

        void onRemoteIceCandidatesRemoved(IceCandidate[] candidates);

        void onPassUser();

        void onUserFind(boolean isCaller, String data, String callType);

        void onInvalidRoom();

        void onChannelClose();

        /** A quick message of the other peer, by its MatchingChatListAdapter id. */
        default void onRemoteChat(int chatId) {
        }
    }
}
