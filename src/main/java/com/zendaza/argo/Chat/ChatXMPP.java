package com.zendaza.argo.Chat;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Activity.main.DirectCallActivity;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Fragment.CallFragment;
import com.zendaza.argo.Manager.DirectCallBridgeManger;
import com.zendaza.argo.Model.ChatContent;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.DataCash;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Chat over the XMPP server at OPENFIRE_URL:OPENFIRE_PORT (also the XMPP domain), logged in as
 * MY_CALL_NUMBER with CHAT_PASSWORD. A message body is a JSON object shaped like the push:
 * msg_type (MessageType ordinal), sender, msg, and for a direct call custom {st, roomId, free,
 * languageCode (the sender's)}.
 * Network work runs on one background thread; received messages are handled on the main thread.
 */
public class ChatXMPP {
    private static final String TAG = "ChatXMPP";

    private static volatile ChatXMPP mInstance;

    public static ChatXMPP getInstance() {
        if (mInstance == null) {
            synchronized (ChatXMPP.class) {
                if (mInstance == null) {
                    try {
                        mInstance = new ChatXMPP();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return mInstance;
    }

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private XMPPTCPConnection connection;

    /**
     * Connects and logs in, so messages start to arrive. Sending does the same when needed.
     */
    public void connect() {
        executor.execute(this::login);
    }

    public void sendChatMsg(String toCallNumber, String text) {
        send(toCallNumber, ArgoConstants.MessageType.MESSAGE_TYPE_CHAT, text, null);
    }

    /**
     * subType is a DirectCallSubType ordinal; text is shown to the receiver.
     */
    public void sendDirectCallMsg(String toCallNumber, int subType, String roomId, String text, int free) {
        try {
            JSONObject custom = new JSONObject();
            custom.put("st", subType);
            custom.put("roomId", roomId);
            custom.put("free", free);
            custom.put("languageCode", ArgoConstants.MY_USER_INFO.getLanguageCode());
            send(toCallNumber, ArgoConstants.MessageType.MESSAGE_TYPE_DIRECT, text, custom);
        } catch (JSONException e) {
            CustomLog.e(TAG, "sendDirectCallMsg JSON error: " + e.getMessage());
        }
    }

    private void send(String toCallNumber, ArgoConstants.MessageType type, String text, JSONObject custom) {
        final String from = ArgoConstants.MY_CALL_NUMBER;
        executor.execute(() -> {
            if (!login()) return;
            try {
                JSONObject body = new JSONObject();
                body.put("msg_type", type.ordinal());
                body.put("sender", from);
                body.put("msg", text);
                if (custom != null) body.put("custom", custom);
                Message message = new Message(toCallNumber + "@" + ArgoConstants.OPENFIRE_URL, body.toString());
                message.setType(Message.Type.chat);
                connection.sendStanza(message);
            } catch (Exception e) {
                CustomLog.e(TAG, "XMPP send failed: " + e);
            }
        });
    }

    // Runs on the executor. Returns true once logged in.
    private boolean login() {
        try {
            if (connection == null) {
                connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                        .setUsernameAndPassword(ArgoConstants.MY_CALL_NUMBER, ArgoConstants.CHAT_PASSWORD)
                        .setXmppDomain(ArgoConstants.OPENFIRE_URL)
                        .setHostAddress(InetAddress.getByName(ArgoConstants.OPENFIRE_URL))
                        .setPort(Integer.parseInt(ArgoConstants.OPENFIRE_PORT))
                        .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                        .build());
                connection.addAsyncStanzaListener(this::onStanza, MessageTypeFilter.CHAT);
            }
            if (!connection.isConnected()) connection.connect();
            if (!connection.isAuthenticated()) connection.login();
            return true;
        } catch (Exception e) {
            CustomLog.e(TAG, "XMPP login failed: " + e);
            return false;
        }
    }

    private void onStanza(Stanza stanza) {
        final String body = ((Message) stanza).getBody();
        if (body == null) return;
        mainHandler.post(() -> {
            try {
                onMessage(new JSONObject(body));
            } catch (JSONException e) {
                CustomLog.e(TAG, "XMPP message JSON error: " + e.getMessage() + " : " + body);
            }
        });
    }

    private void onMessage(JSONObject json) throws JSONException {
        String sender = json.getString("sender");
        String text = json.optString("msg");
        int type = json.getInt("msg_type");
        if (type == ArgoConstants.MessageType.MESSAGE_TYPE_CHAT.ordinal()) {
            saveLastChat(sender, new ChatContent(true, ChatContent.TYPE_CHAT_MESSAGE, text), true);
            if (MainActivity.getThis() == null) return;
            HashMap<String, Object> item = new HashMap<>();
            item.put("userCallNumber", sender);
            MainActivity.getThis().sendMessageToFragment(12, FragmentMessage.REFRESH, item);
        } else if (type == ArgoConstants.MessageType.MESSAGE_TYPE_DIRECT.ordinal()) {
            JSONObject custom = json.getJSONObject("custom");
            int subType = custom.getInt("st");
            String roomId = custom.optString("roomId");
            // The caller hears a reject; the receiver hears a cancel.
            if (subType == ArgoConstants.DirectCallSubType.MESSAGE_TYPE_DIRECT_REJECT.ordinal()) {
                saveDirectCall(sender, roomId, ChatContent.TYPE_DIRECT_CALL_REJECT, false, text, null);
                DirectCallBridgeManger.rejectDirectCall(sender);
            } else if (subType == ArgoConstants.DirectCallSubType.MESSAGE_TYPE_DIRECT_CANCEL.ordinal()) {
                saveDirectCall(sender, roomId, ChatContent.TYPE_DIRECT_CALL_CANCEL, true, text, null);
                DirectCallBridgeManger.cancelDirectCall(MainActivity.getThis(), sender, text);
            } else if (subType == ArgoConstants.DirectCallSubType.MESSAGE_TYPE_DIRECT_REQUEST.ordinal()) {
                recvDirectCallRequest(sender, roomId, custom);
            }
        }
    }

    /**
     * A friend's call request becomes the pending call (CASH_KEY_CHANGE_DIRECT_CALL). The
     * receiver's screen then opens, or while a call runs (a call screen is open, or the call tab
     * matches or calls) the change-call dialog asks first, on that call's screen.
     */
    private void recvDirectCallRequest(String sender, String roomId, JSONObject custom) {
        MainActivity main = MainActivity.getThis();
        if (main == null) return;
        HashMap<String, Object> changeCall = new HashMap<>();
        changeCall.put("userCallNumber", sender);
        changeCall.put("roomId", roomId);
        changeCall.put("languageCode", custom.optString("languageCode"));
        changeCall.put("free", custom.optString("free"));
        DataCash.getInstance().put(DataCashKeys.CASH_KEY_CHANGE_DIRECT_CALL, changeCall);
        // A cancel kept for an earlier request must not close this request's screen.
        DataCash.getInstance().remove("DirectCallCancel");
        String free = custom.optString("free");
        DirectCallActivity.DirectCallListener open = DirectCallBridgeManger.directCallListener;
        if (open instanceof DirectCallActivity.Listener) {
            DirectCallBridgeManger.showChangeCallDialog(((DirectCallActivity.Listener) open).screen(), sender, free);
            return;
        }
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            if (page instanceof CallFragment && ((CallFragment) page).isCalling()) {
                DirectCallBridgeManger.showChangeCallDialog(main, sender, free);
                return;
            }
        }
        DirectCallBridgeManger.changeDirectCall(main);
    }

    /**
     * Writes a call's row once per roomId and makes it the room's newest line; connectTime (the
     * length shown on the row) only for a call that connected.
     */
    public void saveDirectCall(String userCallNumber, String roomId, int command, boolean isReceiver, String text, String connectTime) {
        DBHelper db = DBHelper.getInstance();
        if (db.isInsertedDirectCall(roomId) == DBHelper.DATA_INSERTED) return;
        ChatContent content = new ChatContent(isReceiver, command, text);
        db.insertDirectCallHistory(userCallNumber, roomId, command, content.getTime(), connectTime, isReceiver);
        saveLastChat(userCallNumber, content, false);
    }

    /** Stores a chat line (in the archive too, when archive) as the room's newest line. */
    public void saveLastChat(String userCallNumber, ChatContent content, boolean archive) {
        DBHelper db = DBHelper.getInstance();
        if (archive) db.saveChatArchive(userCallNumber, content);
        if (db.isInserted(DBHelper.TABLE_LAST_CHAT_HISTORY, userCallNumber) == DBHelper.DATA_INSERTED)
            db.updateLastChat(userCallNumber, content);
        else
            db.insertLastChat(userCallNumber, content);
    }
}
