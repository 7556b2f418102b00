/*
 * Runs the media side of a video call. It opens a matching camera and the microphone and sends
 * them over a peer connection built from the given ICE servers, then shows local and remote video
 * in two renderers. It creates the offer or the answer and passes local descriptions, ICE
 * candidates and the connected state to PeerConnectionEvents. Remote descriptions and candidates
 * come back in through the public methods. createPeerConnection must come first and close last:
 * every step is queued on one executor, and close shuts that executor so later work is dropped.
 * Gifts go out as JSON text on a data channel made at setup.
 */
package com.zendaza.argo.WebRTC;

import android.hardware.Camera;

import com.zendaza.argo.Async.NatHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Utils.CustomLog;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Media side of a call. Gifts go to the other peer over the data channel. Every peer-connection
 * call runs on this client's own executor; events come on the engine's thread.
 */
public class PeerConnectionClient {
    private static final String TAG = "PCRTCClient";

    /** What the call screen hands on to its signalling client, and the link state. */
    public interface PeerConnectionEvents {
        void onLocalDescription(SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceConnected();
    }

    /**
     * A single thread runs tasks in the order they were handed in. So a setRemoteDescription or
     * candidate call made after createPeerConnection always finds the connection built. The
     * connection, capturer, sources and factory are written only by tasks on this thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final PeerConnectionEvents events;
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private CameraVideoCapturer videoCapturer;
    private VideoSource videoSource;
    private AudioSource audioSource;
    private SurfaceViewRenderer localRender, remoteRender;
    /**
     * Decides whether the offer is made at setup or the answer is made after the remote offer
     * arrives.
     */
    private boolean isInitiator;

    /**
     * Package-private; assigned by the setup task and read by sendGift.
     */
    DataChannel dataChannel;

    public PeerConnectionClient(PeerConnectionEvents events) {
        this.events = events;
    }

    /**
     * Opens the camera facing ArgoConstants.CURRENT_CAMERA_FACING and the connection, which sends
     * the camera and the microphone; the camera shows in localRender (mirrored for the front
     * camera) and the partner's video in remoteRender. The initiator then creates the offer.
     * Called on the main thread, which the renderers need.
     */
    public void createPeerConnection(SurfaceViewRenderer localRender, SurfaceViewRenderer remoteRender,
                                     List<PeerConnection.IceServer> iceServers, boolean initiator) {
        this.localRender = localRender;
        this.remoteRender = remoteRender;
        localRender.init(null, null);
        // Only the front camera is mirrored: CURRENT_CAMERA_FACING of 1 (front) mirrors, 0 (back)
        // does not.
        localRender.setMirror(ArgoConstants.CURRENT_CAMERA_FACING == Camera.CameraInfo.CAMERA_FACING_FRONT);
        remoteRender.init(null, null);
        run(() -> {
            isInitiator = initiator;
            Camera1Enumerator enumerator = new Camera1Enumerator(false);
            // The first device whose facing matches the wanted facing is used, and its capturer
            // gets no event handler.
            for (String name : enumerator.getDeviceNames()) {
                if (enumerator.isFrontFacing(name) == (ArgoConstants.CURRENT_CAMERA_FACING == Camera.CameraInfo.CAMERA_FACING_FRONT)) {
                    videoCapturer = enumerator.createCapturer(name, null);
                    break;
                }
            }
            factory = new PeerConnectionFactory();
            peerConnection = factory.createPeerConnection(new PeerConnection.RTCConfiguration(iceServers), new PeerConnection.Observer() {
                @Override
                public void onIceCandidate(IceCandidate candidate) {
                    // Each local candidate goes to NatHelper before it reaches the signalling
                    // side.
                    NatHelper.getInstance().addNatPortForward(candidate);
                    events.onIceCandidate(candidate);
                }

                @Override
                public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
                    CustomLog.d(TAG, "IceConnectionState: " + newState);
                    // Only CONNECTED reaches the listener; every other state is only logged.
                    if (newState == PeerConnection.IceConnectionState.CONNECTED) events.onIceConnected();
                }

                @Override
                public void onAddStream(MediaStream stream) {
                    // Each video track of a stream arriving from the partner is drawn into
                    // remoteRender.
                    for (VideoTrack track : stream.videoTracks) track.addSink(remoteRender);
                }
            });
            videoSource = factory.createVideoSource(videoCapturer);
            // Asks for 1280x720 at 30 frames per second.
            videoCapturer.startCapture(1280, 720, 30);
            VideoTrack videoTrack = factory.createVideoTrack("ARDAMSv0", videoSource);
            videoTrack.addSink(localRender);
            audioSource = factory.createAudioSource(new MediaConstraints());
            MediaStream stream = factory.createLocalMediaStream("ARDAMS");
            stream.addTrack(videoTrack);
            stream.addTrack(factory.createAudioTrack("ARDAMSa0", audioSource));
            peerConnection.addStream(stream);
            // Both sides create the channel with default settings, before any offer is made.
            dataChannel = peerConnection.createDataChannel("ArgoData", new DataChannel.Init());
            // Only the initiator offers here; the other side waits for setRemoteDescription.
            if (initiator) peerConnection.createOffer(sdpObserver, new MediaConstraints());
        });
    }

    /**
     * Shared by every create and set call for both the offer and the answer. A created description
     * is applied locally and handed to the listener.
     */
    private final SdpObserver sdpObserver = new SdpObserver() {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // Re-queued onto the executor because the engine calls back on its own thread; the
            // null check skips work that arrives after close.
            run(() -> {
                if (peerConnection == null) return;
                // Passing this same observer means the set result lands in onSetSuccess or
                // onSetFailure below.
                peerConnection.setLocalDescription(this, sdp);
                // Forwarded straight away, without waiting for the local set to succeed.
                events.onLocalDescription(sdp);
            });
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            // Failures are only logged, so the listener never hears of them.
            CustomLog.e(TAG, "createSDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            CustomLog.e(TAG, "setSDP error: " + error);
        }
    };

    /** The answering side creates its answer once the remote offer is set. */
    public void setRemoteDescription(SessionDescription sdp) {
        run(() -> {
            if (peerConnection == null) return;
            peerConnection.setRemoteDescription(sdpObserver, sdp);
            // The answer is requested right after the remote set call, without waiting for
            // onSetSuccess. On the initiator side the incoming answer is only applied.
            if (!isInitiator) peerConnection.createAnswer(sdpObserver, new MediaConstraints());
        });
    }

    public void addRemoteIceCandidate(IceCandidate candidate) {
        run(() -> {
            // A null connection means close already ran, so the candidate is dropped.
            if (peerConnection != null) peerConnection.addIceCandidate(candidate);
        });
    }

    public void removeRemoteIceCandidates(IceCandidate[] candidates) {
        run(() -> {
            if (peerConnection != null) peerConnection.removeIceCandidates(candidates);
        });
    }

    /** CURRENT_CAMERA_FACING follows the switch (1 front, 0 back) before the handler hears of it. */
    public void switchCamera(CameraVideoCapturer.CameraSwitchHandler handler) {
        run(() -> {
            if (videoCapturer == null) return;
            videoCapturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean isFrontCamera) {
                    // The shared facing is updated before the caller's handler runs, so the
                    // handler already sees the new value.
                    ArgoConstants.CURRENT_CAMERA_FACING = isFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
                    handler.onCameraSwitchDone(isFrontCamera);
                }

                @Override
                public void onCameraSwitchError(String errorDescription) {
                    handler.onCameraSwitchError(errorDescription);
                }
            });
        });
    }

    // Work handed in after close() is dropped.
    private void run(Runnable task) {
        // Holding the executor lock makes the shutdown check and the execute atomic against
        // close(). A task can therefore never reach a shut-down executor and be rejected.
        synchronized (executor) {
            if (!executor.isShutdown()) executor.execute(task);
        }
    }

    /** Stops the camera and frees the connection and its sources; the renderers are released at once. */
    public void close() {
        // Teardown is queued behind any pending work, and shutdown still lets queued tasks finish,
        // so teardown runs last.
        run(() -> {
            if (peerConnection != null) peerConnection.close();
            if (videoCapturer != null) {
                try {
                    videoCapturer.stopCapture();
                } catch (InterruptedException e) {
                    CustomLog.e(TAG, "stopCapture interrupted");
                }
                videoCapturer.dispose();
            }
            if (videoSource != null) videoSource.dispose();
            if (audioSource != null) audioSource.dispose();
            if (factory != null) factory.dispose();
            // Later tasks' null checks rely on these fields being cleared.
            peerConnection = null;
            videoCapturer = null;
            factory = null;
        });
        synchronized (executor) {
            executor.shutdown();
        }
        // The renderers are released on the caller's thread without waiting for the teardown task.
        localRender.release();
        remoteRender.release();
    }

    /**
     * Sends {"type":"gift","giftCode":...,"amount":...}. Without an open data channel nothing is
     * sent.
     */
    public synchronized void sendGift(String giftCode, String amount) {
        // Locks on this object, not on the executor.
        if (dataChannel == null) return;
        try {
            JSONObject json = new JSONObject();
            json.put("type", "gift");
            json.put("giftCode", giftCode);
            json.put("amount", amount);
            // A binary flag of false sends the UTF-8 JSON as a text message. For example, giftCode
            // "g1" and amount "10" produce {"type":"gift","giftCode":"g1","amount":"10"}.
            dataChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(json.toString().getBytes(StandardCharsets.UTF_8)), false));
        } catch (JSONException e) {
            CustomLog.e(TAG, "sendGift JSON error: " + e.getMessage());
        }
    }
}
