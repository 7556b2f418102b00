/*
 * Tracks whether a UPnP Internet Gateway Device is reachable and manages UDP port mappings on it
 * for WebRTC candidates. wifiConnected discovers gateways and reads an external IP, which sets
 * isFoundIGD and natForward and starts an empty natPorts list. addNatPortForward(IceCandidate)
 * then parses server-reflexive candidates and, when their public address equals that external IP,
 * adds a mapping and records the local port. closeInternal later deletes every recorded mapping on
 * a background task and clears the list. wifiDisconnected drops all cached gateway state, so the
 * next wifiConnected discovers devices again.
 */
package com.zendaza.argo.Async;

import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.RxAsyncTask;

import java.io.IOException;
import java.net.ConnectException;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sbbi.upnp.impls.InternetGatewayDevice;
import net.sbbi.upnp.messages.UPNPResponseException;

import org.webrtc.IceCandidate;

/**
 * UPNP 및 NAT 보조 도우미
 */
public class NatHelper {

    private final String TAG =  "NatHelper";
    /**
     * Serializes the closeInternal background tasks; wifiConnected and wifiDisconnected lock on
     * this instance instead, so the two groups do not exclude each other.
     */
    private final Object threadLock = new Object();
    private final Object connectionLock = new Object();
    /**
     * True only after a device has reported a non-empty external IP; reset by a failed discovery
     * or by wifiDisconnected.
     */
    private boolean isFoundIGD;
    private boolean natForward;
    /**
     * Local ports mapped since the last discovery or clear; null after initNatPorts or
     * wifiDisconnected, and recreated by the next successful mapping.
     */
    private LinkedList<Integer> natPorts;
    private String igdIPAddress;
    /**
     * Discovery result cached across wifiConnected calls until wifiDisconnected clears it, so a
     * reconnect without a disconnect reuses the same devices.
     */
    private InternetGatewayDevice[] internetGatewayDevices;

    /**
     * Created eagerly when the class loads, so getInstance normally returns this object without
     * constructing anything.
     */
    private static volatile NatHelper mInstance = new NatHelper();

    /**
     * Upnp 및 NAT 보조 도우미 생성자를 실행한다.
     */
    public NatHelper(){
    }

    public static NatHelper getInstance(){
        // Replaces the instance only if the field is null.
        if( mInstance == null )
            mInstance = new NatHelper();
        return mInstance;
    }


    public void wifiConnected() {
        synchronized (this) {
            CustomLog.i(TAG ,  "$NatHelper : wifiConnected" );
            try{
                CustomLog.d(TAG , "$NatHelper : Finding IGD IP.");
                // Failures are logged and swallowed, so the caller never sees an exception and
                // must check isFoundIGD afterwards.
                if (findExternalIPAddress()) {
                    CustomLog.d(TAG , "$NatHelper : Found IGD IP. " + getIgdIPAddress() );
                } else {
                    CustomLog.d(TAG , "$NatHelper : Not Found IGD IP.");
                }
            }catch(NullPointerException e){
                e.printStackTrace();
                CustomLog.d(TAG , "$NatHelper : " + e.toString() );
            } catch (IOException e) {
                e.printStackTrace();
                CustomLog.d(TAG , "$NatHelper : " + e.toString() );
            } catch (UPNPResponseException e) {
                e.printStackTrace();
                CustomLog.d(TAG , "$NatHelper : " + e.toString() );
            }
        }
    }

    public void wifiDisconnected() { //network disconnected
        synchronized (this) {
            CustomLog.i(TAG ,  "$NatHelper : wifiDisconnected" );
            // Clears every field that discovery sets, so addNatPortForward and closeInternal
            // become no-ops until the next successful wifiConnected.
            isFoundIGD = false;
            natForward = false;
            natPorts = null;
            igdIPAddress = null;
            internetGatewayDevices = null;
        }
    }

    /**
     * IGD의 IP주소를 찾는다. IGD는 NAT를 의미한다.
     *
     * @return
     * @throws NullPointerException
     * @throws IOException
     * @throws UPNPResponseException
     */
    private boolean findExternalIPAddress() throws NullPointerException, IOException, UPNPResponseException {
        CustomLog.i(TAG ,  "$NatHelper : findExternalIPAddress" );
        // Runs discovery only when no cached device list exists.
        if(internetGatewayDevices == null) {
            CustomLog.i(TAG ,  "$NatHelper : InternetGatewayDevice.getDevices" );
            try {
                // A ConnectException here leaves the list null, which falls through to the failure
                // path below.
                internetGatewayDevices = InternetGatewayDevice.getDevices(1000 );
            } catch (ConnectException e) {
                e.printStackTrace();
            }
        }
        if(internetGatewayDevices != null) {
            // The first device returning a non-empty address wins, and later devices are not
            // queried.
            for (InternetGatewayDevice dev : internetGatewayDevices) {
                try {
                    igdIPAddress = dev.getExternalIPAddress();
                    if (igdIPAddress != null && igdIPAddress.length() > 0) {
                        // A fresh empty list discards any ports recorded before this discovery.
                        natPorts = new LinkedList<>();
                        isFoundIGD = true;
                        natForward = true;
                        return true;
                    }
                } catch (ConnectException e) {
                    e.printStackTrace();
                    // A device that throws is skipped, and the next one is tried.
                    continue;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    continue;
                }
            }
        }

        // igdIPAddress is not reset here and keeps whatever the last queried device returned.
        isFoundIGD = false;
        natForward = false;
        return false;
    }

    /**
     * NAT Port Forwarding을 추가한다.
     *
     * @param candidate
     */
    public void addNatPortForward(IceCandidate candidate) {

        CustomLog.d(TAG ,  "Local Candidate. " + candidate.toString() );

        // Both flags are set together by a successful discovery, so this passes only after
        // wifiConnected found a gateway.
        if ( isNatPortForward() && isFoundIGD() ) {

            // Only server-reflexive candidates are handled; host and relay candidates are ignored.
            if( candidate.toString().indexOf("typ srflx") > 0 ){

                String strLocalIP = null;
                String strLocalPort = null;
                String strRemoteIP = null;
                String strRemotePort = null;

                Pattern patternLocalAddress = Pattern.compile("(1|2)?\\d?\\d([.](1|2)?\\d?\\d){3}\\s\\d+");
                Matcher matcherLocalAddress = patternLocalAddress.matcher(candidate.toString());
                if (matcherLocalAddress.find()) {
                    String strLocalAddress = matcherLocalAddress.group(0);
                    StringTokenizer st = new StringTokenizer(strLocalAddress);
                    if (st.countTokens() == 2) {
                        strLocalIP = st.nextToken();
                        strLocalPort = st.nextToken();
                    }
                }

                Pattern patternRemoteIP = Pattern.compile("raddr (1|2)?\\d?\\d([.](1|2)?\\d?\\d){3}");
                Matcher matcherRemoteIP = patternRemoteIP.matcher(candidate.toString());
                if (matcherRemoteIP.find()) {
                    String strRemoteIPAddress = matcherRemoteIP.group(0);
                    StringTokenizer st = new StringTokenizer(strRemoteIPAddress);
                    if (st.countTokens() == 2) {
                        // skip the "raddr" prefix
                        st.nextToken();
                        strRemoteIP = st.nextToken();
                    }
                }

                // For the example candidate this matches "rport 40000", giving remote port 40000.
                Pattern patternRemotePort = Pattern.compile("rport \\d+");
                Matcher matcherRemotePort = patternRemotePort.matcher(candidate.toString());
                if (matcherRemotePort.find()) {
                    String strRemotePortNumber = matcherRemotePort.group(0);
                    StringTokenizer st = new StringTokenizer(strRemotePortNumber);
                    if (st.countTokens() == 2) {
                        // skip the "rport" prefix
                        st.nextToken();
                        strRemotePort = st.nextToken();
                    }
                }

                String igdIP = getIgdIPAddress();
                boolean isNeedPortForward = false;
                // A mapping is requested only when the candidate's public address equals this
                // gateway's external IP, meaning this gateway is the NAT that produced it.
                if (igdIP != null && strLocalIP != null && strLocalIP.length() > 0 && strLocalIP.equals(igdIP)) {
                    isNeedPortForward = true;
                }
                if (isNeedPortForward) {
                    CustomLog.d(TAG ,  "Need port forward. " + strLocalIP + ":" + strLocalPort + ", " + strRemoteIP + ":" + strRemotePort );
                    try {
                        addNatPortForward(strLocalIP, Integer.parseInt(strLocalPort), strRemoteIP, Integer.parseInt(strRemotePort));
                    } catch (IOException | UPNPResponseException e ) {
                        e.printStackTrace();
                        CustomLog.d(TAG , "$NatHelper : " + e.toString() );
                    }
                }
            }
        }
    }

    /**
     * IGD의 mapping table에 entry를 추가한다.(Add NAT Map Entry)
     *
     * @param localIP
     * @param localPort
     * @param remoteIP
     * @param remotePort
     * @throws IOException
     * @throws UPNPResponseException
     */
    public boolean addNatPortForward(String localIP, int localPort, String remoteIP, int remotePort) throws IOException, UPNPResponseException {
        CustomLog.i(TAG ,  "$NatHelper : addNatPortForward" );
        if(isFoundIGD) {

            if (internetGatewayDevices == null)
                return false;

            // Every cached device is asked for the mapping, not only the one that supplied the
            // external IP.
            for (InternetGatewayDevice dev : internetGatewayDevices) {
                // Passes the external IP, the rport value, the public port and the raddr address
                // in that order, with 0 and "UDP".
                if (dev.addPortMapping("Argo", localIP, remotePort, localPort, remoteIP, 0, "UDP")) {
                    // The list can be null after closeInternal has run, so it is recreated before
                    // the port is recorded.
                    if (natPorts != null) {
                        natPorts.add(localPort);
                    } else {
                        natPorts = new LinkedList<>();
                        natPorts.add(localPort);
                    }
                    CustomLog.d(TAG, "$NatHelper : Add Port Mapping Success. " + localIP + ":" + localPort + ", " + remoteIP + ":" + remotePort);
                } else {
                    CustomLog.d(TAG, "$NatHelper : Add Port Mapping Failed. " + localIP + ":" + localPort + ", " + remoteIP + ":" + remotePort);
                }
            }
            // True means a gateway was known; it does not mean any device accepted the mapping.
            return true;
        }else{
            return false;
        }
    }

    public void closeInternal() {
        CustomLog.d(TAG, "closeInternal start");

        // Runs on a background executor, so this method returns before any mapping is removed.
        new RxAsyncTask<Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                synchronized (threadLock) {
                    // hashCode here is the anonymous task's own, which tells apart overlapping
                    // close tasks in the log.
                    CustomLog.d(TAG, hashCode() + ", closeInternal start");
                    String strLocalIP = null;
                    LinkedList<Integer> portList = null;
                    if (isFoundIGD()) {
                        try {
                            strLocalIP = getIgdIPAddress();
                            portList = getNatPorts();
                            if (strLocalIP != null && portList != null) {
                                if (portList.size() > 0) {
                                    // Iterates over a snapshot, so changes to natPorts during the
                                    // loop do not affect which ports are removed.
                                    CopyOnWriteArrayList<Integer> tlist = new CopyOnWriteArrayList<>(portList);
                                    for (Integer port : tlist) {
                                        CustomLog.d(TAG, "Need remove port forward. " + strLocalIP + ":" + port );
                                        // Uses the gateway's external IP as the host, matching the
                                        // address passed when the mapping was added.
                                        removeNatPortForward(strLocalIP, port);
                                    }
                                }

                                // Clears the record only when both IP and list were present, so
                                // the same ports are not removed again by a later close.
                                initNatPorts();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            CustomLog.d(TAG , "$NatHelper : " + e.toString() );
                        } catch (UPNPResponseException e) {
                            e.printStackTrace();
                            CustomLog.d(TAG , "$NatHelper : " + e.toString() );
                        }
                    }
                    CustomLog.d(TAG, hashCode() + ", closeInternal end");
                }
                return true;
            }
        }.executeOnExecutor();
    }

    /**
     * Returns false when no gateway is known or no devices are cached; true otherwise, whatever
     * each device answered.
     */
    public boolean removeNatPortForward(String strLocalIP, int port) throws IOException, UPNPResponseException {
        CustomLog.i(TAG ,  "$NatHelper : removeNatPortForward" );
        if(isFoundIGD) {

            // Read once: wifiDisconnected may clear the field meanwhile under another lock.
            InternetGatewayDevice[] devices = internetGatewayDevices;
            if (devices == null)
                return false;

            for (InternetGatewayDevice dev : devices) {
                // Every cached device gets the delete request.
                if (dev.deletePortMapping(strLocalIP, port, "UDP")) {
                    CustomLog.d(TAG, "$NatHelper : Remove Port Mapping Success. " + strLocalIP + ":" + port);
                } else {
                    CustomLog.d(TAG, "$NatHelper : Remove Port Mapping Failed. " + strLocalIP + ":" + port);
                }
            }
            return true;
        }else{
            return false;
        }
    }

    public String getIgdIPAddress() {
        return igdIPAddress;
    }

    public void initNatPorts() {
        this.natPorts = null;
    }

    public LinkedList<Integer> getNatPorts() {
        return natPorts;
    }

    public int getNatPortsSize(){
        // A cleared list counts as zero ports.
        if(natPorts == null)
            return 0;
        else
            return natPorts.size();
    }

    public boolean isFoundIGD() {
        return isFoundIGD;
    }
    public boolean isNatPortForward() {
        return natForward;
    }

}
