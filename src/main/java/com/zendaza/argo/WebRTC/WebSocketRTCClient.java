package com.zendaza.argo.WebRTC;

import android.os.Handler;
import android.os.HandlerThread;

import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Interface.AppRTCClient;
import com.zendaza.argo.Model.ServerInfo;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DataCash;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import java.util.Locale;

/**
 * Signaling over WebSocketChannelClient. Every channel call and every event runs on this
 * client's own handler thread; the server URLs and ICE servers come from the cached ServerInfo.
 */
public class WebSocketRTCClient implements AppRTCClient, WebSocketChannelClient.WebSocketChannelEvents {
    private static final String TAG = "WSRTCClient";

    /**
     * When set before connectToRoom, the open socket asks for the recommended-video list, and a
     * close before the answer is reported as a channel error.
     */
    public boolean isRecommendVideo;

    private final SignalingEvents events;
    private final Handler handler;
    private WebSocketChannelClient wsClient;
    private ServerInfo serverInfo;
    private boolean closed;
    private Runnable openAction;

    public WebSocketRTCClient(SignalingEvents events) {
        this.events = events;
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public void connectToRoom() {
        handler.post(this::connect);
    }

    private void connect() {
        serverInfo = DataCash.getInstance().get(DataCashKeys.CASH_KEY_SERVER_INFO);
        if (serverInfo == null) {
            events.onChannelError("No server info");
            return;
        }
        if (wsClient == null) wsClient = new WebSocketChannelClient(handler, this, this);
        wsClient.connect(serverInfo.getWsUrl(), serverInfo.getWsPostUrl());
        // A dead socket makes connect() leave the room at once; the listener still hears of it.
        if (wsClient.getState() == WebSocketChannelClient.WebSocketConnectionState.ERROR)
            events.onChannelError("WebSocket is closed");
    }

    /**
     * Searches for a partner once the socket is open; called again after a timeout or a pass, it
     * searches on the same socket. The channel refuses it once a room is registered.
     */
    public void search(String age, String gender, String region) {
        whenOpen(() -> {
            wsClient.setFilter(age, gender, region);
            wsClient.search();
        });
    }

    /** Asks for a direct-call room with targetId; the answer comes as onDirectRoomCallback. */
    public void directCall(String targetId) {
        whenOpen(() -> wsClient.directCall(targetId));
    }

    // An open channel runs the action at once (it refuses it while REGISTERED). Otherwise connect()
    // opens the socket, or on a live one replays onOpen(false), and onOpen runs the action.
    private void whenOpen(Runnable action) {
        handler.post(() -> {
            if (wsClient != null && (wsClient.getState() == WebSocketChannelClient.WebSocketConnectionState.CONNECTED
                    || wsClient.getState() == WebSocketChannelClient.WebSocketConnectionState.REGISTERED)) {
                action.run();
                return;
            }
            openAction = action;
            connect();
        });
    }

    /** Joins the room found by search or direct; the server answers with onConnectedToRoom. */
    public void register(String roomId) {
        handler.post(() -> {
            if (wsClient != null) wsClient.register(roomId, ArgoConstants.MY_CALL_NUMBER);
        });
    }

    /** The offer or answer, {"type":"offer"|"answer","sdp":...}, to the other peer. */
    public void sendLocalDescription(SessionDescription sdp) {
        sendToPeer("type", sdp.type.name().toLowerCase(Locale.US), "sdp", sdp.description);
    }

    public void sendLocalIceCandidate(IceCandidate candidate) {
        sendToPeer("type", "candidate", "label", candidate.sdpMLineIndex, "id", candidate.sdpMid, "candidate", candidate.sdp);
    }

    /** A quick message by its MatchingChatListAdapter id, so each side shows it in its own language. */
    public void sendChat(int chatId) {
        sendToPeer("type", "chat", "id", chatId);
    }

    // Before register() the channel queues the message; after disconnect it drops it.
    private void sendToPeer(Object... keyValues) {
        handler.post(() -> {
            if (wsClient == null) return;
            try {
                JSONObject json = new JSONObject();
                for (int i = 0; i < keyValues.length; i += 2) json.put((String) keyValues[i], keyValues[i + 1]);
                wsClient.send(json.toString());
            } catch (JSONException e) {
                events.onChannelError("WebSocket send JSON error: " + e.getMessage());
            }
        });
    }

    @Override
    public void disconnectFromRoom() {
        handler.post(() -> {
            closed = true;
            if (wsClient != null) wsClient.disconnect(false);
            handler.getLooper().quitSafely();
        });
    }

    @Override
    public void onOpen(boolean is_first) {
        if (is_first) wsClient.init();
        if (isRecommendVideo) wsClient.getRecommendVideo();
        else if (openAction != null) {
            Runnable action = openAction;
            openAction = null;
            action.run();
        }
    }

    @Override
    public void onWebSocketMessage(String message) {
        if (closed) return;
        try {
            JSONObject json = new JSONObject(message);
            String error = json.optString("error");
            if (!error.isEmpty()) {
                events.onChannelError(error);
                return;
            }
            String msg = json.optString("msg");
            switch (json.optString("cmd")) {
                case "recommendVideo":
                    events.onRecommendVideoList(msg);
                    break;
                case "find":
                    JSONObject find = new JSONObject(msg);
                    events.onUserFind(find.getBoolean("isCaller"), msg, find.optString("callType"));
                    break;
                case "timeout":
                    events.onMatchingTimeout();
                    break;
                case "pass":
                    events.onPassUser();
                    break;
                case "direct":
                    JSONObject direct = new JSONObject(msg);
                    events.onDirectRoomCallback(direct.optString("to"), direct.optString("from"), direct.optString("host"));
                    break;
                case "invalid":
                    events.onInvalidRoom();
                    break;
                case "register":
                    events.onConnectedToRoom(new SignalingParameters(serverInfo.getIceServers(),
                            new JSONObject(msg).getBoolean("initiator"), ArgoConstants.MY_CALL_NUMBER,
                            serverInfo.getWsUrl(), serverInfo.getWsPostUrl()));
                    break;
                case "send":
                    onPeerMessage(new JSONObject(msg));
                    break;
                default:
                    CustomLog.w(TAG, "Unexpected WebSocket message: " + message);
            }
        } catch (JSONException e) {
            events.onChannelError("WebSocket message JSON parsing error: " + e.getMessage());
        }
    }

    // Messages relayed from the other peer, in AppRTC's shapes.
    private void onPeerMessage(JSONObject json) throws JSONException {
        String type = json.optString("type");
        switch (type) {
            case "candidate":
                events.onRemoteIceCandidate(toIceCandidate(json));
                break;
            case "remove-candidates":
                JSONArray array = json.getJSONArray("candidates");
                IceCandidate[] candidates = new IceCandidate[array.length()];
                for (int i = 0; i < candidates.length; i++) candidates[i] = toIceCandidate(array.getJSONObject(i));
                events.onRemoteIceCandidatesRemoved(candidates);
                break;
            case "offer":
            case "answer":
                events.onRemoteDescription(new SessionDescription(
                        SessionDescription.Type.fromCanonicalForm(type), json.getString("sdp")));
                break;
            case "chat":
                events.onRemoteChat(json.getInt("id"));
                break;
            case "bye":
                events.onChannelClose();
                break;
            default:
                CustomLog.w(TAG, "Unexpected peer message: " + json);
        }
    }

    private static IceCandidate toIceCandidate(JSONObject json) throws JSONException {
        return new IceCandidate(json.getString("id"), json.getInt("label"), json.getString("candidate"));
    }

    @Override
    public void onWebSocketClose() {
        if (closed) return;
        if (isRecommendVideo) events.onChannelError("WebSocket closed");
        else events.onChannelClose();
    }

    @Override
    public void onWebSocketError(String description) {
        if (!closed) events.onChannelError(description);
    }
}
