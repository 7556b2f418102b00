// Replacement for Autobahn|Android (AppRTC fork): thrown when WebSocketConnection.connect can't start.
package de.tavendo.autobahn;

public class WebSocketException extends Exception {
    public WebSocketException(String message) {
        super(message);
    }
}
