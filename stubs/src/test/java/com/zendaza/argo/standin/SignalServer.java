// Stand-in for the signalling and matching server, for tests and the start example: a Java-WebSocket server
// on a loopback port. It speaks WebSocketChannelClient's commands (init, search, direct, recommendVideo,
// register, send) and answers in the frames WebSocketRTCClient reads, {"cmd":...,"msg":"<JSON text>"}:
// it pairs two searching clients whose filters fit each other (find, or timeout), joins each room's two
// clients (register), relays their messages in the room (send; queued until the other has registered),
// tells a matched client whose partner left before the call (pass), answers direct with a room, and
// recommendVideo with the hosts the API stand-in has videos of. State in memory.
package com.zendaza.argo.standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Supplier;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class SignalServer extends WebSocketServer {
    /** Milliseconds a search waits for a partner before "timeout". */
    public volatile long matchTimeout = 10_000;
    /** Every frame received, as "N frame", N numbering the connections from 1. */
    public final List<String> log = new CopyOnWriteArrayList<>();

    private final Supplier<List<String>> hosts;
    private final CountDownLatch started = new CountDownLatch(1);
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final Map<WebSocket, Client> clients = new HashMap<>();
    private final Map<String, Room> rooms = new HashMap<>();
    private final List<Client> searching = new ArrayList<>();
    private int lastRoom, lastConnection;

    static class Client {
        final WebSocket ws;
        final int n;
        String id = "";
        JsonObject info = new JsonObject(), filter;
        Room room;
        long searchId;

        Client(WebSocket ws, int n) { this.ws = ws; this.n = n; }
    }

    static class Room {
        final String id;
        Client caller, callee;
        final Set<Client> registered = new HashSet<>();
        final Map<Client, List<String>> queued = new HashMap<>();

        Room(String id) { this.id = id; }

        Client other(Client c) { return c == caller ? callee : caller; }
    }

    public SignalServer(Supplier<List<String>> hosts) {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.hosts = hosts;
        setReuseAddr(true);
    }

    /** Starts and returns the URL, "ws://127.0.0.1:PORT". */
    public String begin() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("not started");
        return "ws://127.0.0.1:" + getPort();
    }

    public void end() throws InterruptedException {
        timer.shutdownNow();
        stop(1000);
    }

    @Override public void onStart() { started.countDown(); }
    @Override public void onError(WebSocket ws, Exception e) { e.printStackTrace(); }
    @Override public synchronized void onOpen(WebSocket ws, ClientHandshake handshake) { clients.put(ws, new Client(ws, ++lastConnection)); }

    @Override
    public synchronized void onClose(WebSocket ws, int code, String reason, boolean remote) {
        Client c = clients.remove(ws);
        if (c == null) return;
        searching.remove(c);
        leave(c);
    }

    @Override
    public synchronized void onMessage(WebSocket ws, String frame) {
        Client c = clients.get(ws);
        log.add(c.n + " " + frame);
        JsonObject j = JsonParser.parseString(frame).getAsJsonObject();
        String cmd = str(j, "cmd");
        JsonObject msg = j.has("msg") && !cmd.equals("send") ? JsonParser.parseString(str(j, "msg")).getAsJsonObject() : new JsonObject();
        switch (cmd) {
            case "init":
                c.id = str(j, "clientid");
                c.info = msg;
                break;
            case "search":
                leave(c);
                c.filter = msg;
                searching.remove(c);
                for (Client o : searching) {
                    if (fits(c, o) && fits(o, c)) {
                        searching.remove(o);
                        Room r = new Room("room" + ++lastRoom);
                        r.caller = o;
                        r.callee = c;
                        rooms.put(r.id, r);
                        o.room = c.room = r;
                        tellFind(o, c, true);
                        tellFind(c, o, false);
                        return;
                    }
                }
                searching.add(c);
                long id = ++c.searchId;
                timer.schedule(() -> timeout(c, id), matchTimeout, TimeUnit.MILLISECONDS);
                break;
            case "register": {
                Room r = rooms.get(str(j, "roomid"));
                if (r == null || c.room != r) {
                    send(c, "invalid", new JsonObject());
                    break;
                }
                r.registered.add(c);
                JsonObject m = new JsonObject();
                m.addProperty("initiator", c == r.caller);
                send(c, "register", m);
                List<String> q = r.queued.remove(c);
                if (q != null) for (String s : q) send(c, "send", s);
                break;
            }
            case "send": {
                Room r = c.room;
                if (r == null) break;
                String m = str(j, "msg");
                Client o = r.other(c);
                if (o != null && r.registered.contains(o)) send(o, "send", m);
                else if (o != null) r.queued.computeIfAbsent(o, k -> new ArrayList<>()).add(m);
                if ("bye".equals(str(JsonParser.parseString(m).getAsJsonObject(), "type"))) {
                    rooms.remove(r.id);
                    c.room = null;
                    if (o != null && o.room == r) o.room = null;
                }
                break;
            }
            case "direct": {
                String to = str(msg, "answerid"), key = "direct:" + (c.id.compareTo(to) < 0 ? c.id + ":" + to : to + ":" + c.id);
                Room r = rooms.computeIfAbsent(key, Room::new);
                leave(c);
                if (r.caller == null) r.caller = c; else r.callee = c;
                c.room = r;
                JsonObject m = new JsonObject();
                m.addProperty("to", to);
                m.addProperty("from", c.id);
                m.addProperty("host", r.id);
                send(c, "direct", m);
                break;
            }
            case "recommendVideo":
                send(c, "recommendVideo", new Gson().toJson(hosts.get()));
                break;
            default:
                JsonObject e = new JsonObject();
                e.addProperty("error", "unknown command " + cmd);
                c.ws.send(e.toString());
        }
    }

    private synchronized void timeout(Client c, long searchId) {
        if (c.searchId == searchId && searching.remove(c)) send(c, "timeout", new JsonObject());
    }

    // A matched client whose partner leaves before both have registered hears "pass", a registered one "bye".
    private void leave(Client c) {
        Room r = c.room;
        if (r == null) return;
        c.room = null;
        Client o = r.other(c);
        rooms.remove(r.id);
        if (o == null || o.room != r) return;
        o.room = null;
        if (r.registered.contains(o) && r.registered.contains(c)) send(o, "send", "{\"type\":\"bye\"}");
        else send(o, "pass", new JsonObject());
    }

    private void tellFind(Client to, Client partner, boolean isCaller) {
        JsonObject m = new JsonObject();
        m.addProperty("isCaller", isCaller);
        m.addProperty("roomId", to.room.id);
        m.addProperty("callType", "1");
        m.addProperty("userCallNumber", partner.id);
        for (String k : new String[]{"genderCode", "countryCode", "birthYear"}) m.addProperty(k, str(partner.info, k));
        send(to, "find", m);
    }

    // age "00" is any age, else the decade of age; gender "A" any; region AA any, A4 Korea, AG outside it.
    private static boolean fits(Client a, Client b) {
        String age = str(a.filter, "age"), gender = str(a.filter, "genderCode"), region = str(a.filter, "regionId");
        String country = str(b.info, "countryCode"), birth = str(b.info, "birthYear");
        boolean ageOk = age.equals("00") || birth.matches("\\d{4}")
                && (Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(birth)) / 10 * 10 == Integer.parseInt(age);
        boolean regionOk = region.equals("AA") || region.equals("A4") == "KR".equals(country) && (region.equals("A4") || region.equals("AG"));
        return ageOk && regionOk && (gender.equals("A") || gender.equals(str(b.info, "genderCode")));
    }

    private static void send(Client c, String cmd, Object msg) {
        JsonObject j = new JsonObject();
        j.addProperty("cmd", cmd);
        j.addProperty("msg", msg.toString());
        if (c.ws.isOpen()) c.ws.send(j.toString());
    }

    private static String str(JsonObject j, String key) {
        return j == null || !j.has(key) || j.get(key).isJsonNull() ? "" : j.get(key).getAsString();
    }
}
