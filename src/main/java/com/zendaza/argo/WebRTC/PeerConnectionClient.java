package com.zendaza.argo.WebRTC;

import com.zendaza.argo.Utils.CustomLog;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Media side of a call. Gifts go to the other peer over the data channel.
 */
public class PeerConnectionClient {
    private static final String TAG = "PCRTCClient";

    DataChannel dataChannel;

    /**
     * Sends {"type":"gift","giftCode":...,"amount":...}. Without an open data channel nothing is
     * sent.
     */
    public synchronized void sendGift(String giftCode, String amount) {
        if (dataChannel == null) return;
        try {
            JSONObject json = new JSONObject();
            json.put("type", "gift");
            json.put("giftCode", giftCode);
            json.put("amount", amount);
            dataChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(json.toString().getBytes(StandardCharsets.UTF_8)), false));
        } catch (JSONException e) {
            CustomLog.e(TAG, "sendGift JSON error: " + e.getMessage());
        }
    }
}
