package com.zendaza.argo;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/** A second client of the signalling stand-in, driven by a test in WebSocketChannelClient's frames. */
public class SignalPeer extends WebSocketClient {
  /** A description with an audio and a video line, as a peer sending its camera and microphone writes. */
  public static final String MEDIA = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\n";

  /** The frames received, each with its msg parsed as "m". */
  public final List<JSONObject> in = new CopyOnWriteArrayList<>();

  public final String id;

  /** Connects and sends init with the user's profile, as the app does first. */
  public SignalPeer(String id, String gender, String country) throws Exception {
    super(URI.create("ws://127.0.0.1:" + AppDriver.signal.getPort()));
    this.id = id;
    connectBlocking();
    cmd("init", new JSONObject().put("genderCode", gender).put("countryCode", country).put("birthYear", "1995"));
  }

  public void cmd(String cmd, JSONObject msg) throws Exception {
    send(new JSONObject().put("cmd", cmd).put("clientid", id).put("msg", msg.toString()).toString());
  }

  public void register(String roomId) throws Exception {
    send(new JSONObject().put("cmd", "register").put("clientid", id).put("roomid", roomId).toString());
  }

  public void relay(JSONObject msg) throws Exception {
    send(new JSONObject().put("cmd", "send").put("msg", msg.toString()).toString());
  }

  /** Relays a description (offer or answer) and then a host candidate, as the app's peer connection does. */
  public void describe(String type, String sdp) throws Exception {
    relay(new JSONObject().put("type", type).put("sdp", sdp));
    relay(new JSONObject().put("type", "candidate").put("label", 0).put("id", "data")
        .put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 40000 typ host"));
  }

  /** The first message of that cmd (and, for relayed ones, that type), waiting for it. */
  public JSONObject await(String cmd, String type) throws Exception {
    JSONObject[] found = new JSONObject[1];
    AppDriver.waitFor(() -> {
      for (JSONObject j : in) {
        JSONObject msg = j.optJSONObject("m");
        if (j.optString("cmd").equals(cmd) && (type == null || type.equals(msg.optString("type")))) {
          found[0] = msg;
          return true;
        }
      }
      return false;
    });
    return found[0];
  }

  @Override public void onMessage(String message) {
    try {
      JSONObject j = new JSONObject(message);
      in.add(j.put("m", new JSONObject(j.optString("msg", "{}"))));
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  @Override public void onOpen(ServerHandshake handshake) {}
  @Override public void onClose(int code, String reason, boolean remote) {}
  @Override public void onError(Exception ex) {}
}
