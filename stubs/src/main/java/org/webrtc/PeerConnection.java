// Stand-in for the WebRTC media engine (org.webrtc): no media and no network. A connection keeps its
// descriptions and candidates, writes a plain SDP text, gathers one loopback host candidate after the local
// description is set, and reports CONNECTED once both descriptions and a remote candidate are in. Callbacks
// come on the connection's own thread, as the engine's signalling thread does.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {
    private static final AtomicInteger PORTS = new AtomicInteger(50000);

    public enum IceConnectionState { NEW, CONNECTED, CLOSED }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState newState);
    }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        @Override
        public String toString() {
            return uri + " [" + username + ":" + password + "]";
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private final Observer observer;
    private final ExecutorService thread = Executors.newSingleThreadExecutor();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription local, remote;
    private IceConnectionState state = IceConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        return new DataChannel();
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(sdpObserver, SessionDescription.Type.OFFER);
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(sdpObserver, SessionDescription.Type.ANSWER);
    }

    private void create(SdpObserver sdpObserver, SessionDescription.Type type) {
        thread.execute(() -> {
            if (state == IceConnectionState.CLOSED) sdpObserver.onCreateFailure("closed");
            else if (type == SessionDescription.Type.ANSWER && (remote == null || remote.type != SessionDescription.Type.OFFER))
                sdpObserver.onCreateFailure("no remote offer");
            else sdpObserver.onCreateSuccess(new SessionDescription(type, "v=0\r\no=- " + System.nanoTime()
                        + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=mid:data\r\n"));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        thread.execute(() -> {
            local = sdp;
            sdpObserver.onSetSuccess();
            observer.onIceCandidate(new IceCandidate("data", 0,
                    "candidate:1 1 udp 2122260223 127.0.0.1 " + PORTS.incrementAndGet() + " typ host"));
            checkConnected();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        thread.execute(() -> {
            remote = sdp;
            sdpObserver.onSetSuccess();
            checkConnected();
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        thread.execute(() -> {
            remoteCandidates.add(candidate);
            checkConnected();
        });
        return true;
    }

    public boolean removeIceCandidates(IceCandidate[] candidates) {
        thread.execute(() -> {
            for (IceCandidate c : candidates) remoteCandidates.removeIf(r -> r.sdp.equals(c.sdp));
        });
        return true;
    }

    private void checkConnected() {
        if (state == IceConnectionState.NEW && local != null && remote != null && !remoteCandidates.isEmpty()) {
            state = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(state);
        }
    }

    public void close() {
        thread.execute(() -> {
            state = IceConnectionState.CLOSED;
            observer.onIceConnectionChange(state);
        });
        thread.shutdown();
    }
}
