// Replacement for SBBI UPNPLib's InternetGatewayDevice: SSDP discovery of UPnP gateways, then the
// WANIPConnection/WANPPPConnection SOAP calls GetExternalIPAddress, AddPortMapping, DeletePortMapping.
package net.sbbi.upnp.impls;

import net.sbbi.upnp.messages.UPNPResponseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class InternetGatewayDevice {
    /** Where M-SEARCH goes: the UPnP multicast group by default; a test may point it at loopback. */
    public static String DISCOVERY_ADDRESS = "239.255.255.250";
    public static int DISCOVERY_PORT = 1900;
    private static final String IGD = "urn:schemas-upnp-org:device:InternetGatewayDevice:1";

    private final String serviceType;
    private final URL controlURL;

    private InternetGatewayDevice(String serviceType, URL controlURL) {
        this.serviceType = serviceType;
        this.controlURL = controlURL;
    }

    /** Gateways that answered within timeout ms, or null when none did. */
    public static InternetGatewayDevice[] getDevices(int timeout) throws IOException {
        Set<String> locations = new LinkedHashSet<>();
        DatagramSocket socket = new DatagramSocket();
        try {
            byte[] req = ("M-SEARCH * HTTP/1.1\r\nHOST: " + DISCOVERY_ADDRESS + ":" + DISCOVERY_PORT
                    + "\r\nMAN: \"ssdp:discover\"\r\nMX: " + Math.max(1, timeout / 1000) + "\r\nST: " + IGD + "\r\n\r\n").getBytes("US-ASCII");
            socket.send(new DatagramPacket(req, req.length, InetAddress.getByName(DISCOVERY_ADDRESS), DISCOVERY_PORT));
            long end = System.currentTimeMillis() + timeout;
            byte[] buf = new byte[2048];
            while (true) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) break;
                socket.setSoTimeout((int) left);
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(p);
                } catch (SocketTimeoutException e) {
                    break;
                }
                Matcher m = Pattern.compile("(?im)^LOCATION:\\s*(\\S+)").matcher(new String(p.getData(), 0, p.getLength(), "US-ASCII"));
                if (m.find()) locations.add(m.group(1));
            }
        } finally {
            socket.close();
        }
        List<InternetGatewayDevice> devices = new ArrayList<>();
        for (String location : locations) {
            try {
                InternetGatewayDevice d = fromDescription(new URL(location));
                if (d != null) devices.add(d);
            } catch (Exception e) {
                // an unreadable description: not a usable gateway
            }
        }
        return devices.isEmpty() ? null : devices.toArray(new InternetGatewayDevice[0]);
    }

    // The WANIPConnection service (else WANPPPConnection) named in the device description.
    private static InternetGatewayDevice fromDescription(URL location) throws Exception {
        Document doc;
        try (InputStream in = location.openStream()) {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        URL base = location;
        NodeList bases = doc.getElementsByTagName("URLBase");
        if (bases.getLength() > 0 && bases.item(0).getTextContent().trim().length() > 0)
            base = new URL(bases.item(0).getTextContent().trim());
        InternetGatewayDevice ppp = null;
        NodeList services = doc.getElementsByTagName("service");
        for (int i = 0; i < services.getLength(); i++) {
            Element s = (Element) services.item(i);
            String type = text(s, "serviceType"), control = text(s, "controlURL");
            if (type == null || control == null) continue;
            if (type.contains(":WANIPConnection:")) return new InternetGatewayDevice(type, new URL(base, control));
            if (ppp == null && type.contains(":WANPPPConnection:")) ppp = new InternetGatewayDevice(type, new URL(base, control));
        }
        return ppp;
    }

    private static String text(Element e, String tag) {
        NodeList l = e.getElementsByTagName(tag);
        return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
    }

    public String getExternalIPAddress() throws UPNPResponseException, IOException {
        return value(soap("GetExternalIPAddress", ""), "NewExternalIPAddress");
    }

    public boolean addPortMapping(String description, String remoteHost, int internalPort, int externalPort,
                                  String internalClient, int leaseDuration, String protocol) throws IOException, UPNPResponseException {
        return answered("AddPortMapping", arg("NewRemoteHost", remoteHost) + arg("NewExternalPort", "" + externalPort)
                + arg("NewProtocol", protocol) + arg("NewInternalPort", "" + internalPort) + arg("NewInternalClient", internalClient)
                + arg("NewEnabled", "1") + arg("NewPortMappingDescription", description) + arg("NewLeaseDuration", "" + leaseDuration));
    }

    public boolean deletePortMapping(String remoteHost, int externalPort, String protocol) throws IOException, UPNPResponseException {
        return answered("DeletePortMapping", arg("NewRemoteHost", remoteHost) + arg("NewExternalPort", "" + externalPort)
                + arg("NewProtocol", protocol));
    }

    // True when the gateway did it, false when it answered with a UPnP error.
    private boolean answered(String action, String args) throws IOException {
        try {
            soap(action, args);
            return true;
        } catch (UPNPResponseException e) {
            return false;
        }
    }

    private static String arg(String name, String value) {
        return "<" + name + ">" + (value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;")) + "</" + name + ">";
    }

    private static String value(String xml, String tag) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + tag + ">([^<]*)</").matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    private String soap(String action, String args) throws IOException, UPNPResponseException {
        byte[] body = ("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\""
                + serviceType + "\">" + args + "</u:" + action + "></s:Body></s:Envelope>").getBytes("UTF-8");
        HttpURLConnection c = (HttpURLConnection) controlURL.openConnection();
        try {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            c.setRequestProperty("SOAPAction", "\"" + serviceType + "#" + action + "\"");
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
            int status = c.getResponseCode();
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            String reply = in == null ? "" : read(in);
            if (status == 200) return reply;
            String code = value(reply, "errorCode");
            if (code == null) throw new IOException("HTTP " + status + " from " + controlURL);
            throw new UPNPResponseException(Integer.parseInt(code), value(reply, "errorDescription"));
        } finally {
            c.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
