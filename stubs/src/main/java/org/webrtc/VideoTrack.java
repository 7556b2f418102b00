// Stand-in for the WebRTC media engine (org.webrtc): a video track, carrying no frames; it keeps the sinks
// (renderers) added to it.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    public void addSink(VideoSink sink) {
        sinks.add(sink);
    }
}
