/*
 * Holds connection settings: the WebRTC ICE server list, two websocket URLs and a list of server
 * details. Only the first of those details is ever read.
 */
package com.zendaza.argo.Model;

import java.util.LinkedList;

import org.webrtc.PeerConnection;

public class ServerInfo {

    private LinkedList<PeerConnection.IceServer> iceServers;
    private String wsUrl;
    private String wsPostUrl;
    private LinkedList<ServerDetail> vfServers = new LinkedList<>();

    public LinkedList<PeerConnection.IceServer> getIceServers() {
        return iceServers;
    }

    public void setIceServers(LinkedList<PeerConnection.IceServer> iceServers) {
        this.iceServers = iceServers;
    }

    public String getWsPostUrl() {
        return wsPostUrl;
    }

    public void setWsPostUrl(String wsPostUrl) {
        this.wsPostUrl = wsPostUrl;
    }

    public String getWsUrl() {
        return wsUrl;
    }

    public void setWsUrl(String wsUrl) {
        this.wsUrl = wsUrl;
    }

    /**
     * Picks by list position and does not look at the priority field. An empty list yields a new
     * ServerDetail with null URL and id and priority 0, not null.
     */
    public ServerDetail getVfServer() {
        if (vfServers.size() > 0) return vfServers.get(0);
        return new ServerDetail();
    }

    public void setVfServers(LinkedList<ServerDetail> vfServers) {
        this.vfServers = vfServers;
    }

    /**
     * Returns true if any ICE server's uri contains "argo@"; a null or empty list, or entries with
     * a null uri, give false.
     */
    public boolean checkOldFormatUri(){
        if ( iceServers != null && iceServers.size() > 0){
            for ( PeerConnection.IceServer item: iceServers){
                if ( item.uri != null && item.uri.contains("argo@")) return true;
            }
        }
        return false;
    }
    @Override
    public String toString() {
        // The server details are left out, so logs show only the ICE servers and the two URLs.
        return "{" +
                "iceServers=" + iceServers +
                ", wsUrl='" + wsUrl + '\'' +
                ", wsPostUrl='" + wsPostUrl + '\'' +
                '}';
    }



    public class ServerDetail{
        public String serverUrl;
        public String serverId;
        public int priority;

    }
}
