// Stand-in for the WebRTC media engine (org.webrtc): no media and no network. A connection keeps its
// descriptions, candidates and local streams, writes a plain SDP text with an audio and a video line for each
// track of its streams and a data-channel line, hands the observer a stream with a track for each audio and
// video line of the remote description, gathers one loopback host candidate after the local description is set,
// and reports CONNECTED once both descriptions and a remote candidate are in. Callbacks come on the
// connection's own thread, as the engine's signalling thread does.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {
    private static final AtomicInteger PORTS = new AtomicInteger(50000);

    /**
     * Only three states exist here; the engine's enum also has CHECKING, COMPLETED, FAILED and
     * DISCONNECTED, so no failure or drop is ever reported.
     */
    public enum IceConnectionState { NEW, CONNECTED, CLOSED }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState newState);

        void onAddStream(MediaStream stream);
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
    private final List<MediaStream> localStreams = new ArrayList<>();
    private MediaStream remoteStream;
    private SessionDescription local, remote;
    private IceConnectionState state = IceConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        thread.execute(() -> localStreams.add(stream));
        return true;
    }

    /**
     * label and init are ignored, and the returned channel has no tie to this connection.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        return new DataChannel();
    }

    /**
     * The constraints are ignored, unlike in the engine, which reads options such as whether to
     * receive audio and video. Here the media lines follow the local streams alone.
     */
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
            else {
                StringBuilder media = new StringBuilder();
                for (MediaStream stream : localStreams) {
                    for (AudioTrack track : stream.audioTracks) media.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:audio\r\n");
                    for (VideoTrack track : stream.videoTracks) media.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:video\r\n");
                }
                sdpObserver.onCreateSuccess(new SessionDescription(type, "v=0\r\no=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                        + media + "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=mid:data\r\n"));
            }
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
            MediaStream stream = new MediaStream();
            for (String line : sdp.description.split("\n")) {
                if (line.startsWith("m=audio")) stream.addTrack(new AudioTrack());
                if (line.startsWith("m=video")) stream.addTrack(new VideoTrack());
            }
            if (!stream.audioTracks.isEmpty() || !stream.videoTracks.isEmpty()) observer.onAddStream(remoteStream = stream);
            checkConnected();
        });
    }

    /**
     * This always returns true and queues the candidate even before a remote description exists.
     * The engine rejects a candidate until the remote description is set.
     */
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
