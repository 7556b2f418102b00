package com.zendaza.argo.Model;

/**
 * One page of the recommended-video viewer: the server record and the local paths of its
 * thumbnail and video.
 */
public class TimeLineData {
    public RecommendVideoInfo info;
    public String videoThumbPath;
    public String videoDir;
    public String videoName;
    public String videoPath;

    public TimeLineData(RecommendVideoInfo info) {
        this.info = info;
    }
}
