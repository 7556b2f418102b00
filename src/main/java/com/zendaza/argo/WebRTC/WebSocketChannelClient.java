/*
 * Wraps an autobahn WebSocketConnection as a signaling channel. The client sends JSON commands
 * ("init", "search", "direct", "recommendVideo", "register", "send"), each with a "cmd" field;
 * most also carry "clientid" and a "msg" field that holds a nested JSON object serialized as a
 * string. A small state machine tracks the connection. NEW becomes CONNECTED when the observer
 * reports the open. register() moves it to REGISTERED, and close or error callbacks move it to
 * CLOSED or ERROR. Callers must be on the handler's looper thread, and observer callbacks post
 * their state changes and events back onto that handler. Messages sent before registration wait in
 * a queue and are flushed by register().
 */
package com.zendaza.argo.WebRTC;

import android.os.Handler;

import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Model.RecommendVideoHostInfo;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Utils;

import de.tavendo.autobahn.WebSocket;
import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketChannelClient {
    private static final String TAG = "WSChannelRTCClient";
    private static final int CLOSE_TIMEOUT = 1000;
    /**
     * isSocketOpened becomes true on the first observed open and decides the is_first flag passed
     * to onOpen. isSocketClosed is set on an abnormal close, or when connect() finds an existing
     * socket that is no longer connected.
     */
    public boolean isSocketOpened, isSocketClosed;

    private final WebSocketChannelEvents events;
    private final WebSocketRTCClient rtcClient;
    /**
     * Guards closeEvent, which the observer's onClose sets and disconnect() waits on, possibly
     * from different threads.
     */
    private final Object closeEventLock = new Object();
    private final Handler handler;
    /**
     * Not synchronized, so it relies on every access going through methods that run the thread
     * check.
     */
    private final LinkedList<String> wsSendQueue;
    private WebSocketConnection ws;
    private WebSocketObserver wsObserver;
    private String wsServerUrl;
    private String postServerUrl;
    private String roomID;
    private String clientID;
    private WebSocketConnectionState state;
    private boolean closeEvent;
    /**
     * Match filters read by search(); search refuses to send while any of the three is null.
     */
    private String mFilterAge;
    private String mFilterGender;
    private String mFilterRegion;

    /**
     * No thread check here; the values only take effect on the next search() call.
     */
    public void setFilter(String age, String gender, String region) {
        mFilterAge = age;
        mFilterGender = gender;
        mFilterRegion = region;
    }

    // WebSocket send queue. Messages are added to the queue when WebSocket
    // client is not registered and are consumed in register() call.

    public interface WebSocketChannelEvents {
        /**
         * is_first is true only when isSocketOpened was still false at the moment the open was
         * observed.
         */
        void onOpen(boolean is_first);

        void onWebSocketMessage(final String message);

        void onWebSocketClose();

        void onWebSocketError(final String description);
    }

    public enum WebSocketConnectionState {
        NEW, CONNECTED, REGISTERED, CLOSED, ERROR
    }

    /**
     * Starts in NEW with no ids; connect() must be called before any command can be sent.
     */
    public WebSocketChannelClient(Handler handler, WebSocketRTCClient rtcClient, WebSocketChannelEvents events) {
        this.handler = handler;
        this.rtcClient = rtcClient;
        this.events = events;
        roomID = null;
        clientID = null;
        wsSendQueue = new LinkedList<String>();
        state = WebSocketConnectionState.NEW;
    }

    public WebSocketConnectionState getState() {
        return state;
    }

    /**
     * Only the first call on a NEW client actually opens a socket; later calls either fail the
     * room or replay the open event.
     */
    public void connect(final String wsUrl, final String postUrl) {

        CustomLog
                .d(TAG, hashCode() + " ARMATCH WS(2-1) connect : wsUrl=" + wsUrl + " , postUrl=" + postUrl + "\n=====");

        checkIfCalledOnValidThread();
        // A dead socket is treated as fatal: the room is torn down instead of reconnecting. A live
        // socket gets onOpen replayed, which again posts CONNECTED and onOpen, normally with
        // is_first false.
        if (state != WebSocketConnectionState.NEW && ws != null) {
            if (!ws.isConnected()) {
                isSocketClosed = true;
                state = WebSocketConnectionState.ERROR;
                rtcClient.disconnectFromRoom();
                return;
            } else {
                CustomLog.e(TAG, hashCode() + " ARMATCHDETAIL WebSocket is already connected.");
                wsObserver.onOpen();
                return;
            }
        }
        wsServerUrl = wsUrl;
        postServerUrl = postUrl;
        // Resetting closeEvent lets disconnect() wait for this connection's own close notification
        // rather than a stale one.
        closeEvent = false;

        CustomLog.d(TAG, hashCode() + " Connecting WebSocket to: " + wsUrl + ". Post URL: " + postUrl);
        ws = new WebSocketConnection();
        wsObserver = new WebSocketObserver();
        try {
            // The state stays NEW here; it turns CONNECTED only when the observer's onOpen posts
            // that change onto the handler.
            ws.connect(new URI(wsServerUrl), wsObserver);
        } catch (URISyntaxException e) {
            reportError("URI error: " + e.getMessage());
        } catch (WebSocketException e) {
            reportError("WebSocket connection error: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Allowed only in CONNECTED; once registered, search() logs a warning and sends nothing.
     */
    public void search() {
        checkIfCalledOnValidThread();
        CustomLog.d("WSChannelRTCClient", hashCode() + " ARMATCHDETAIL WS(4) search");
        if (state != WebSocketConnectionState.CONNECTED) {
            CustomLog.w(TAG, hashCode() + " WebSocket search() in state " + state);
            return;
        }
        CustomLog.d(TAG, hashCode() + " Searching WebSocket ClientID: " + clientID);
        JSONObject json = new JSONObject();
        JSONObject json_msg = new JSONObject();
        try {
            // reportError changes the state asynchronously, so it stays CONNECTED until the posted
            // runnable runs.
            if (mFilterAge == null || mFilterGender == null || mFilterRegion == null) {
                reportError("WebSocket search error: mFilterAge=" + mFilterAge + " , mFilterGender=" + mFilterGender + " , mFilterRegion=" + mFilterRegion);
                return;
            }

            json_msg.put("age", mFilterAge);
            json_msg.put("genderCode", mFilterGender);
            json_msg.put("regionId", mFilterRegion);
            // A persisted counter counts every search attempt that passes the filter check. For
            // example, a stored 4 becomes 5, is saved back, and is sent as the string "5".
            int search_count = Utils.getSharedPrefInt("pref_search_count", 0);
            search_count += 1;
            Utils.putSharedPrefInt("pref_search_count", search_count);
            json_msg.put("searchCount", Integer.toString(search_count));
            json.put("cmd", "search");
            json.put("clientid", clientID);
            json.put("msg", json_msg.toString());

            CustomLog.d(TAG, hashCode() + " ARMATCHDETAIL WS search : save search time : " + System.currentTimeMillis ());
            // The send time is stored so other code can read when this search was issued.
            DataCash.getInstance ().put ( DataCashKeys.CASH_KEY_SEARCH_TIME , System.currentTimeMillis () );

            CustomLog.d(TAG, hashCode() + " ARMATCH WS search : C->WSS: " + json.toString() + "\n=====");
            ws.sendTextMessage(json.toString());
        } catch (JSONException e) {
            CustomLog.e(TAG, e.toString());
            reportError("WebSocket search JSON error: " + e.getMessage());
        }
    }

    public void directCall(String targetId) {
        checkIfCalledOnValidThread();
        CustomLog.d ( "WSChannelRTCClient" , "ARDIRECT WS directCall : " + targetId);
        if (state != WebSocketConnectionState.CONNECTED) {
            CustomLog.w(TAG, hashCode() + " WebSocket directCall() in state " + state);
            return;
        }
        CustomLog.d(TAG, hashCode() + " Searching WebSocket targetID: " + targetId);
        JSONObject json = new JSONObject();
        JSONObject json_msg = new JSONObject();
        try {
            json_msg.put("answerid", targetId);
            json.put("cmd", "direct");
            // Identifies the caller with MY_CALL_NUMBER directly rather than the clientID field,
            // so it works even before init() or register() has set that field.
            json.put("clientid", ArgoConstants.MY_CALL_NUMBER);
            json.put("msg", json_msg.toString());

            CustomLog.d(TAG, hashCode() + " C->WSS: " + json.toString());
            CustomLog.d ( "WSChannelRTCClient" ,  "ARDIRECT WS directCall : " + json.toString());
            ws.sendTextMessage(json.toString());
        } catch (JSONException e) {
            CustomLog.e(TAG, e.toString());
            reportError("WebSocket search JSON error: " + e.getMessage());
        }
    }

    /**
     * Sends an empty object as msg, serialized as the string "{}".
     */
    public void getRecommendVideo() {
        checkIfCalledOnValidThread();

        CustomLog.d (TAG, "WS getRecommendVideo");
        if (state != WebSocketConnectionState.CONNECTED) {
            CustomLog.w(TAG, hashCode() + " WebSocket getRecommendVideo() in state " + state);
            return;
        }

        JSONObject json = new JSONObject();
        JSONObject json_msg = new JSONObject();
        try {
            json.put("cmd", "recommendVideo");
            json.put("clientid", ArgoConstants.MY_CALL_NUMBER);
            json.put("msg", json_msg.toString());

            CustomLog.d(TAG, hashCode() + " C->WSS: " + json.toString());
            ws.sendTextMessage(json.toString());
        } catch (JSONException e) {
            CustomLog.e(TAG, e.toString());
            reportError("WebSocket search JSON error: " + e.getMessage());
        }
    }

    /**
     * Has no state check: if the socket is not yet open, sending may fail. A null user info or
     * null ws is caught as a NullPointerException and reported as an error.
     */
    public boolean init() {
        checkIfCalledOnValidThread();

        CustomLog.d (TAG, "WS init s");
        boolean init_flag = false;
        JSONObject json = new JSONObject();
        // Sets clientID before anything can fail, so it keeps this value even when init() returns
        // false.
        clientID = ArgoConstants.MY_CALL_NUMBER;

        try {


            String birthYear = ArgoConstants.MY_USER_INFO.getBirthYear();
            String countryCode = ArgoConstants.MY_USER_INFO.getCountryCode();
            String genderCode = ArgoConstants.MY_USER_INFO.getGenderCode();
            String userType = ArgoConstants.MY_USER_INFO.getUserType();

            RecommendVideoHostInfo recommendVideoHostInfo = DataCash.getInstance().get(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_INFO);
            int hasRecommendVideo = 0;
            if (recommendVideoHostInfo != null) {
                // The server receives 1 when cached host info exists and is visible, and 0 when it
                // is absent or hidden.
                hasRecommendVideo = recommendVideoHostInfo.visible ? 1 : 0;
            }

            JSONObject json_msg = new JSONObject();

            json_msg.put("birthYear", birthYear);
            json_msg.put("genderCode", genderCode);
            json_msg.put("countryCode", countryCode);
            json_msg.put("os", "ANDROID");
            json_msg.put("userType", userType);
            json_msg.put("hasRecommendVideo", hasRecommendVideo);

            json.put("cmd", "init");
            json.put("clientid", clientID);
            json.put("msg", json_msg.toString());

            CustomLog.d(TAG, hashCode() + " C->WSS: " + json.toString());
            ws.sendTextMessage(json.toString());
            // true means only that the message was handed to the socket, not that the server
            // accepted it.
            init_flag = true;
        } catch (JSONException e) {
            reportError("WebSocket init JSON error: " + e.getMessage());
        } catch (NullPointerException e) {
            reportError("WebSocket init Null Point error: " + e.getMessage());
        }
        CustomLog.d(TAG, "WS init e");
        return init_flag;
    }


    /**
     * Ids are stored even when the state check fails, so they are kept for later use without being
     * sent.
     */
    public void register(final String roomId, final String clientId) {

        CustomLog.d (TAG, "WS register");
        checkIfCalledOnValidThread();
        this.roomID = roomId;
        this.clientID = clientId;
        if (state != WebSocketConnectionState.CONNECTED) {
            CustomLog.w(TAG, hashCode() + " WebSocket register() in state " + state);
            return;
        }
        CustomLog.d(TAG, hashCode() + " Registering WebSocket for room " + roomId + ". ClientID: " + clientID);
        JSONObject json = new JSONObject();
        try {
            json.put("cmd", "register");
            json.put("roomid", roomId);
            json.put("clientid", clientId);
            CustomLog.d(TAG, hashCode() + " C->WSS: " + json.toString());
            ws.sendTextMessage(json.toString());
            // The state must be REGISTERED before the flush. Otherwise send() would add each
            // message back to wsSendQueue while it is being iterated.
            state = WebSocketConnectionState.REGISTERED;
            // Send any previously accumulated messages.
            for (String sendMessage : wsSendQueue) {
                CustomLog.d(TAG, "sendChatMessage : " + sendMessage);
                send(sendMessage);
            }
            // Cleared only after every queued message has been wrapped and sent.
            wsSendQueue.clear();
        } catch (JSONException e) {
            reportError("WebSocket register JSON error: " + e.getMessage());
        }
    }

    public void send(String message) {
        checkIfCalledOnValidThread();
        CustomLog.d(TAG, hashCode() + " WebSocket Send(" + state + "): " + message);
        // Example: in REGISTERED, send("{\"type\": \"bye\"}") transmits
        // {"cmd":"send","msg":"{\"type\": \"bye\"}"}, with the payload escaped as a string.
        switch (state) {
            case NEW:
            case CONNECTED:
                // Store outgoing messages and send them after websocket client
                // is registered.
                CustomLog.d(TAG, hashCode() + " WS ACC: " + message);
                // Queued raw; the "send" wrapper is added when register() replays the message
                // through this method.
                wsSendQueue.add(message);
                return;
            case ERROR:
            case CLOSED:
                // Dropped without queuing, so messages sent after close or error are lost.
                CustomLog.e(TAG, hashCode() + " WebSocket send() in error or closed state : " + message);
                return;
            case REGISTERED:
                JSONObject json = new JSONObject();
                try {
                    json.put("cmd", "send");
                    json.put("msg", message);
                    message = json.toString();
                    CustomLog.d(TAG, hashCode() + " C->WSS: " + message);
                    ws.sendTextMessage(message);
                } catch (JSONException e) {
                    reportError("WebSocket send JSON error: " + e.getMessage());
                }
                break;
        }
    }

    // This call can be used to send explicit BYE from the leaving client.
    public void disconnect(boolean waitForComplete) {
        checkIfCalledOnValidThread();
        CustomLog.d(TAG, hashCode() + " Disconnect WebSocket. State: " + state);
        // Dropping back to CONNECTED after the bye lets the close branch below run.
        if (state == WebSocketConnectionState.REGISTERED) {
            // Send BYE to WebSocket server.
            send("{\"type\": \"bye\"}");
            state = WebSocketConnectionState.CONNECTED;
        }
        // Close WebSocket in CONNECTED or ERROR states only.
        if (state == WebSocketConnectionState.CONNECTED || state == WebSocketConnectionState.ERROR) {
            CustomLog.e(TAG, hashCode() + "  ws.disconnect");
            // Closes the socket; its close reaches the observer's onClose with NORMAL, which sets
            // closeEvent for the wait below and posts the CLOSED transition.
            ws.disconnect();
            roomID = null;
            clientID = null;

            // Wait once for the close event, at most CLOSE_TIMEOUT ms.
            if (waitForComplete) {
                // This blocks the handler thread, so the CLOSED transition posted by onClose can
                // run only after disconnect() returns.
                synchronized (closeEventLock) {
                    while (!closeEvent) {
                        try {
                            closeEventLock.wait(CLOSE_TIMEOUT);
                            break;
                        } catch (InterruptedException e) {
                            CustomLog.e(TAG, hashCode() + " Wait error: " + e.toString());
                        }
                    }
                }
            }
        }
        CustomLog.d(TAG, hashCode() + " Disconnecting WebSocket done.");
    }

    /**
     * Logs at once, but changes the state on the handler thread. Only the first error is reported,
     * and none after close, so listeners get at most one onWebSocketError until the state leaves
     * ERROR or CLOSED.
     */
    private void reportError(final String errorMessage) {
        CustomLog.e(TAG, errorMessage);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state != WebSocketConnectionState.ERROR && state != WebSocketConnectionState.CLOSED) {
                    state = WebSocketConnectionState.ERROR;
                    events.onWebSocketError(errorMessage);
                }
            }
        });
    }

    // Ensures that WebSocket methods are called on the handler's looper thread.
    private void checkIfCalledOnValidThread() {
        // Compares against the looper's thread, so any call from another thread throws before the
        // method touches shared state.
        if (Thread.currentThread() != handler.getLooper().getThread()) {
            throw new IllegalStateException("WebSocket method is not called on valid thread");
        }
    }

    /**
     * Receives connection callbacks and forwards each state change or event to the handler.
     * connect() also invokes onOpen directly to replay an open.
     */
    private class WebSocketObserver implements WebSocket.WebSocketConnectionObserver {

        @Override
        public void onOpen() {
            CustomLog.d(TAG, hashCode() + " WebSocket connection opened to: " + wsServerUrl);

            CustomLog.d(TAG, "WS Observer, " + clientID);

            // Computed before posting, so a second onOpen seen before the first runnable runs
            // still gets is_first false.
            final boolean is_first = !isSocketOpened;
            isSocketOpened = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    state = WebSocketConnectionState.CONNECTED;
                    events.onOpen(is_first);
                }
            });
        }

        @Override
        public void onClose(WebSocketCloseNotification code, String reason) {
            CustomLog.d(TAG, hashCode() + " WebSocket connection closed. Code: " + code + ". Reason: " + reason
                    + ". State: " + state);

            // A NORMAL close, such as one from disconnect(), does not set isSocketClosed; a null
            // code does not set it either.
            if (code != null && !code.equals(WebSocketCloseNotification.NORMAL)) {
                isSocketClosed = true;
            }
            synchronized (closeEventLock) {
                closeEvent = true;
                // Wakes a disconnect() caller that is waiting on this lock.
                closeEventLock.notify();
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // onWebSocketClose fires at most once until the state leaves CLOSED.
                    if (state != WebSocketConnectionState.CLOSED) {
                        state = WebSocketConnectionState.CLOSED;
                        events.onWebSocketClose();
                    }
                }
            });
        }

        @Override
        public void onTextMessage(String payload) {
            CustomLog.d(TAG, hashCode() + " WSS->C: " + payload);
            final String message = payload;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The state is checked when the runnable runs, so messages arriving while the
                    // state is NEW, ERROR or CLOSED are dropped.
                    if (state == WebSocketConnectionState.CONNECTED || state == WebSocketConnectionState.REGISTERED) {
                        events.onWebSocketMessage(message);
                    }
                }
            });
        }


        /**
         * Raw text frames are ignored; only decoded text reaches listeners.
         */
        @Override
        public void onRawTextMessage(byte[] payload) {
        }



        /**
         * Binary frames are ignored.
         */
        @Override
        public void onBinaryMessage(byte[] payload) {
        }
    }
}
