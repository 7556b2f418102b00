// Stand-in for a UPnP Internet gateway on loopback, for tests: answers SSDP M-SEARCH on a UDP port with the
// location of its device description (JDK HttpServer), and keeps the port mappings that the WANIPConnection
// SOAP calls AddPortMapping and DeletePortMapping make; GetExternalIPAddress answers the address it was given.
package com.zendaza.argo.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpnpGateway {
    static final String WAN = "urn:schemas-upnp-org:service:WANIPConnection:1";

    /** "externalPort/protocol" to "internalClient:internalPort description". */
    public final Map<String, String> mappings = new ConcurrentHashMap<>();
    private final String externalIp;
    private DatagramSocket ssdp;
    private HttpServer http;

    public UpnpGateway(String externalIp) { this.externalIp = externalIp; }

    /** Returns the SSDP port on 127.0.0.1. */
    public int start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/desc.xml", x -> reply(x, 200, "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                + "<deviceType>urn:schemas-upnp-org:device:InternetGatewayDevice:1</deviceType><serviceList><service><serviceType>"
                + WAN + "</serviceType><controlURL>/ctl</controlURL></service></serviceList></device></root>"));
        http.createContext("/ctl", x -> {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String action = x.getRequestHeaders().getFirst("SOAPAction").replaceAll(".*#(\\w+).*", "$1");
            String key = arg(body, "NewExternalPort") + "/" + arg(body, "NewProtocol"), out = "";
            if (action.equals("GetExternalIPAddress")) out = "<NewExternalIPAddress>" + externalIp + "</NewExternalIPAddress>";
            else if (action.equals("AddPortMapping"))
                mappings.put(key, arg(body, "NewInternalClient") + ":" + arg(body, "NewInternalPort") + " " + arg(body, "NewPortMappingDescription"));
            else if (!action.equals("DeletePortMapping") || mappings.remove(key) == null) {
                // Any other action, and a DeletePortMapping of an unknown key, gets fault 714
                // here, while a UPnP gateway answers an unknown action with 401; AddPortMapping
                // also overwrites an existing key rather than failing with 718.
                reply(x, 500, "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault><detail><UPnPError>"
                        + "<errorCode>714</errorCode><errorDescription>NoSuchEntryInArray</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>");
                return;
            }
            reply(x, 200, "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:" + action + "Response xmlns:u=\""
                    + WAN + "\">" + out + "</u:" + action + "Response></s:Body></s:Envelope>");
        });
        http.start();
        ssdp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            byte[] buf = new byte[2048];
            while (!ssdp.isClosed()) try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                ssdp.receive(p);
                // This stub answers every M-SEARCH at once with only ST and LOCATION, while a UPnP
                // device answers only matching search targets and also sends USN and
                // CACHE-CONTROL.
                if (!new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII).startsWith("M-SEARCH")) continue;
                byte[] r = ("HTTP/1.1 200 OK\r\nST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\nLOCATION: http://127.0.0.1:"
                        + http.getAddress().getPort() + "/desc.xml\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                ssdp.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
            } catch (IOException e) {
                // closed
            }
        });
        t.setDaemon(true);
        t.start();
        return ssdp.getLocalPort();
    }

    public void stop() {
        ssdp.close();
        http.stop(0);
    }

    private static String arg(String xml, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">([^<]*)</").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    private static void reply(com.sun.net.httpserver.HttpExchange x, int code, String xml) throws IOException {
        byte[] b = xml.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
        x.close();
    }
}
