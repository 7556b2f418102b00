// Replacement for Autobahn|Android (AppRTC fork): the observer interface WebSocketConnection reports to.
package de.tavendo.autobahn;

public interface WebSocket {
    interface WebSocketConnectionObserver {
        enum WebSocketCloseNotification { NORMAL, CANNOT_CONNECT, CONNECTION_LOST, PROTOCOL_ERROR }

        void onOpen();

        void onClose(WebSocketCloseNotification code, String reason);

        void onTextMessage(String payload);

        void onRawTextMessage(byte[] payload);

        void onBinaryMessage(byte[] payload);
    }
}
