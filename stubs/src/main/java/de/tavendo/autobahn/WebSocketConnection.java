// Replacement for Autobahn|Android (AppRTC fork) WebSocketConnection: hands on to Java-WebSocket's client.
// Observer callbacks come on Java-WebSocket's reader thread; the one caller posts them to its own Handler.
package de.tavendo.autobahn;

import de.tavendo.autobahn.WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification;

import java.net.URI;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketConnection {
    private WebSocketClient client;

    public void connect(URI uri, final WebSocket.WebSocketConnectionObserver observer) throws WebSocketException {
        try {
            client = new WebSocketClient(uri) {
                private boolean opened;

                @Override
                public void onOpen(ServerHandshake handshake) {
                    opened = true;
                    observer.onOpen();
                }

                @Override
                public void onMessage(String message) {
                    observer.onTextMessage(message);
                }

                @Override
                public void onMessage(ByteBuffer bytes) {
                    byte[] b = new byte[bytes.remaining()];
                    bytes.get(b);
                    observer.onBinaryMessage(b);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    observer.onClose(!opened ? WebSocketCloseNotification.CANNOT_CONNECT
                            : code == CloseFrame.NORMAL ? WebSocketCloseNotification.NORMAL
                            : code == CloseFrame.PROTOCOL_ERROR ? WebSocketCloseNotification.PROTOCOL_ERROR
                            : WebSocketCloseNotification.CONNECTION_LOST, reason);
                }

                @Override
                public void onError(Exception ex) {
                    // onClose follows with the outcome.
                }
            };
            client.connect();
        } catch (RuntimeException e) {
            throw new WebSocketException(e.toString());
        }
    }

    public boolean isConnected() {
        return client != null && client.isOpen();
    }

    // Closes with NORMAL; the close handshake's end reaches the observer's onClose.
    public void disconnect() {
        if (client != null) client.close();
    }

    // Sent by Java-WebSocket's writer thread; dropped once the socket is closed.
    public void sendTextMessage(String payload) {
        if (isConnected()) client.send(payload);
    }
}
