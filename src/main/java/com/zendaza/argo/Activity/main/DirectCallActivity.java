package com.zendaza.argo.Activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Chat.ChatXMPP;
import com.zendaza.argo.Interface.AppRTCClient;
import com.zendaza.argo.Manager.DirectCallBridgeManger;
import com.zendaza.argo.Model.ChatContent;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Utils;
import com.zendaza.argo.WebRTC.PeerConnectionClient;
import com.zendaza.argo.WebRTC.WebSocketRTCClient;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;

import java.util.Locale;

/**
 * Direct call with a friend. The caller ("type" other than "Reciever", with "userCallNumber")
 * sends the request over ChatXMPP and waits in the signalling room; the receiver (the extras of
 * DirectCallBridgeManger.changeDirectCall) accepts or declines, and "alreadyAccept" "1" accepts at
 * once. Both meet in the direct room of WebSocketRTCClient. Ending before the media is up cancels
 * (caller) or rejects (receiver); each ending leaves the call's row in the chat with the friend.
 */
public class DirectCallActivity extends BaseActivity implements AppRTCClient.SignalingEvents, PeerConnectionClient.PeerConnectionEvents {
    private static final String TAG = "DirectCallActivity";

    /** Told by DirectCallBridgeManger when the peer rejects or cancels. */
    public interface DirectCallListener {
        void onReject();

        void onCancel(String reason);
    }

    /** Registered with DirectCallBridgeManger while this screen is open. */
    public class Listener implements DirectCallListener {
        /** The screen of the running call, which a new request asks whether to change calls. */
        public DirectCallActivity screen() {
            return DirectCallActivity.this;
        }

        // The friend's reject or cancel: ChatXMPP has written its row.
        @Override
        public void onReject() {
            leave();
        }

        @Override
        public void onCancel(String reason) {
            if (reason != null && !reason.isEmpty()) Utils.showSimpleToast(DirectCallActivity.this, reason);
            leave();
        }
    }

    private final Listener listener = new Listener();

    SurfaceViewRenderer localRender;
    private SurfaceViewRenderer remoteRender;
    private TextView stateView;
    private Button acceptButton, endButton;

    private boolean isReceiver, ended;
    private String userCallNumber, roomId;
    // A call to a friend is free.
    private final int free = 1;
    private WebSocketRTCClient rtcClient;
    private PeerConnectionClient peerClient;
    // SystemClock.elapsedRealtime() when the media came up; 0 before.
    private long connectedAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isMainSubActivity = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_direct_call);
        Intent intent = getIntent();
        isReceiver = "Reciever".equals(intent.getStringExtra("type"));
        userCallNumber = intent.getStringExtra("userCallNumber");
        localRender = findViewById(R.id.local_video_view);
        remoteRender = findViewById(R.id.remote_video_view);
        stateView = findViewById(R.id.tv_directcall_state);
        acceptButton = findViewById(R.id.btn_directcall_accept);
        endButton = findViewById(R.id.btn_directcall_end);
        UserInfo user = DBHelper.getInstance().getUser(userCallNumber);
        ((TextView) findViewById(R.id.tv_directcall_name)).setText(user != null ? user.getUserNameWithAppType() : userCallNumber);
        findViewById(R.id.btn_directcall_switch_camera).setOnClickListener(v -> {
            if (peerClient != null) peerClient.switchCamera(new CameraSwitchCallback(this));
        });
        endButton.setOnClickListener(v -> hangUp());

        // A new call screen (a call taken over the change-call dialog) ends the one it replaces.
        if (DirectCallBridgeManger.directCallListener instanceof Listener)
            ((Listener) DirectCallBridgeManger.directCallListener).screen().hangUp();
        DirectCallBridgeManger.addDirectListener(listener);
        // A cancel that came before this screen registered; only a receiver can have been cancelled.
        String keptReason = DataCash.getInstance().getAndRemove("DirectCallCancel");
        rtcClient = new WebSocketRTCClient(this);
        if (isReceiver) {
            roomId = intent.getStringExtra("roomId");
            if (keptReason != null) {
                listener.onCancel(keptReason);
                return;
            }
            stateView.setText(R.string.LN_DIRECTCALL_INCOMING);
            endButton.setText(R.string.LN_DIRECTCALL_DECLINE);
            acceptButton.setOnClickListener(v -> accept());
            if ("1".equals(intent.getStringExtra("alreadyAccept"))) accept();
            else acceptButton.setVisibility(View.VISIBLE);
        } else {
            roomId = ArgoConstants.MY_CALL_NUMBER + "_" + System.currentTimeMillis();
            stateView.setText(R.string.LN_DIRECTCALL_CALLING);
            ChatXMPP.getInstance().sendDirectCallMsg(userCallNumber, ArgoConstants.DirectCallSubType.MESSAGE_TYPE_DIRECT_REQUEST.ordinal(),
                    roomId, friendText(R.string.LN_DIRECTCALL_INCOMING), free);
            rtcClient.directCall(userCallNumber);
        }
    }

    private void accept() {
        acceptButton.setVisibility(View.GONE);
        endButton.setText(R.string.LN_MATCH_END);
        rtcClient.directCall(userCallNumber);
    }

    /** No filter is offered in a direct call, so none is reapplied after a camera switch. */
    void setLastFilter() {
    }

    // A text for the friend, in the stored friend's language.
    private String friendText(int resId) {
        UserInfo user = DBHelper.getInstance().getUser(userCallNumber);
        return Utils.getLocalizedResources(this, new Locale(user != null ? user.getLanguageCode() : "")).getString(resId);
    }

    /**
     * Ends the call from this side: a call whose media came up leaves a success row with its
     * length; before that the caller cancels and the receiver rejects, and the friend is told. The
     * chats tab reloads its rooms to show the row.
     */
    void hangUp() {
        if (ended) return;
        if (connectedAt > 0) {
            long seconds = (SystemClock.elapsedRealtime() - connectedAt) / 1000;
            String length = String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
            ChatXMPP.getInstance().saveDirectCall(userCallNumber, roomId, ChatContent.TYPE_DIRECT_CALL_SUCCESS, isReceiver, length, length);
        } else if (isReceiver) {
            DirectCallBridgeManger.sendRejectDirectCallMessage(this);
            ChatXMPP.getInstance().saveDirectCall(userCallNumber, roomId, ChatContent.TYPE_DIRECT_CALL_REJECT, true,
                    getString(R.string.LN_FRIEND_DIRECTCALL_REJECT), null);
        } else {
            ChatXMPP.getInstance().sendDirectCallMsg(userCallNumber, ArgoConstants.DirectCallSubType.MESSAGE_TYPE_DIRECT_CANCEL.ordinal(),
                    roomId, friendText(R.string.LN_FRIEND_DIRECTCALL_CANCEL), free);
            ChatXMPP.getInstance().saveDirectCall(userCallNumber, roomId, ChatContent.TYPE_DIRECT_CALL_CANCEL, false,
                    getString(R.string.LN_FRIEND_DIRECTCALL_CANCEL), null);
        }
        if (MainActivity.getThis() != null) MainActivity.getThis().sendMessageToFragment(MainActivity.TARGET_CHAT, FragmentMessage.REFRESH, null);
        leave();
    }

    private void leave() {
        ended = true;
        if (DirectCallBridgeManger.directCallListener == listener) DirectCallBridgeManger.removeDirectListener();
        rtcClient.disconnectFromRoom();
        if (peerClient != null) peerClient.close();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Closing the screen (back) ends the call like the end control.
        hangUp();
        super.onDestroy();
    }

    // Signalling events come on the client's thread; they are handled on the main thread.

    @Override
    public void onDirectRoomCallback(String to, String from, String host) {
        runOnUiThread(() -> {
            if (!ended) rtcClient.register(host);
        });
    }

    @Override
    public void onConnectedToRoom(AppRTCClient.SignalingParameters params) {
        runOnUiThread(() -> {
            if (ended) return;
            peerClient = new PeerConnectionClient(this);
            peerClient.createPeerConnection(localRender, remoteRender, params.iceServers, params.initiator);
        });
    }

    @Override
    public void onRemoteDescription(SessionDescription sdp) {
        runOnUiThread(() -> {
            if (peerClient != null) peerClient.setRemoteDescription(sdp);
        });
    }

    @Override
    public void onRemoteIceCandidate(IceCandidate candidate) {
        runOnUiThread(() -> {
            if (peerClient != null) peerClient.addRemoteIceCandidate(candidate);
        });
    }

    @Override
    public void onRemoteIceCandidatesRemoved(IceCandidate[] candidates) {
        runOnUiThread(() -> {
            if (peerClient != null) peerClient.removeRemoteIceCandidates(candidates);
        });
    }

    // The friend left the room, or the room or channel failed.
    @Override
    public void onChannelClose() {
        runOnUiThread(this::hangUp);
    }

    @Override
    public void onChannelError(String description) {
        CustomLog.e(TAG, "direct call channel error: " + description);
        runOnUiThread(this::hangUp);
    }

    @Override
    public void onInvalidRoom() {
        runOnUiThread(this::hangUp);
    }

    // Events of random matching and recommended videos: not part of a direct call.
    @Override
    public void onRecommendVideoList(String json) {
    }

    @Override
    public void onMatchingTimeout() {
    }

    @Override
    public void onPassUser() {
    }

    @Override
    public void onUserFind(boolean isCaller, String data, String callType) {
    }

    // Peer connection events come on its thread.

    @Override
    public void onLocalDescription(SessionDescription sdp) {
        rtcClient.sendLocalDescription(sdp);
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        rtcClient.sendLocalIceCandidate(candidate);
    }

    @Override
    public void onIceConnected() {
        runOnUiThread(() -> {
            if (ended) return;
            connectedAt = SystemClock.elapsedRealtime();
            stateView.setText(R.string.LN_DIRECTCALL_CONNECTED);
            endButton.setText(R.string.LN_MATCH_END);
        });
    }
}
