// Stand-in for the WebRTC media engine (org.webrtc): no peer link exists here, so send() delivers nothing.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    public static class Init {
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public boolean send(Buffer buffer) {
        return false;
    }
}
