// Stand-in for the app's XMPP chat server, for tests and the start example: Debian's prosody (package
// prosody, which .ci/run installs) started on a free loopback port with its data in a temporary folder
// (one per JVM; a later start removes those of JVMs that have ended).
// The XMPP domain is the loopback address; accounts are added with prosodyctl, without TLS.
package com.zendaza.argo.standin;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.stream.Stream;

public class XmppServer {
    public static final String HOST = "127.0.0.1";
    private static final String PREFIX = "xmpp-standin-";
    private File dir, config;
    private Process process;
    private int port;

    public synchronized int start() throws IOException, InterruptedException {
        // A folder per JVM and port; those of JVMs that have ended are removed here.
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        for (File old : tmp.listFiles((d, n) -> n.startsWith(PREFIX))) {
            if (ProcessHandle.of(Long.parseLong(old.getName().split("-")[2])).isPresent()) continue;
            try (Stream<Path> files = Files.walk(old.toPath())) {
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { port = s.getLocalPort(); }
        dir = new File(tmp, PREFIX + ProcessHandle.current().pid() + "-" + port);
        dir.mkdirs();
        config = new File(dir, "prosody.cfg.lua");
        String d = dir.getAbsolutePath();
        Files.write(config.toPath(), String.join("\n", "run_as_root = true", "daemonize = false",
                "pidfile = '" + d + "/prosody.pid'", "data_path = '" + d + "'", "certificates = '" + d + "'",
                "interfaces = { '" + HOST + "' }", "c2s_ports = { " + port + " }", "s2s_ports = { }",
                "c2s_direct_tls_ports = { }", "legacy_ssl_ports = { }",
                "modules_enabled = { 'roster', 'saslauth', 'disco', 'ping', 'offline' }",
                "modules_disabled = { 's2s' }", "authentication = 'internal_plain'",
                "c2s_require_encryption = false", "allow_unencrypted_plain_auth = true",
                "log = { { levels = { min = 'error' }, to = 'file', filename = '" + d + "/prosody.log' } }",
                "VirtualHost '" + HOST + "'", "").getBytes());
        process = new ProcessBuilder("prosody", "--config", config.getPath(), "-F").redirectErrorStream(true)
                .redirectOutput(new File(dir, "out.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroyForcibly));
        for (int i = 0; i < 200; i++) {
            try (Socket s = new Socket(HOST, port)) { return port; } catch (IOException e) { Thread.sleep(25); }
        }
        throw new IOException("prosody did not start");
    }

    public int port() { return port; }

    /** Adds (or resets) the account user@HOST. */
    public void addAccount(String user, String password) {
        try {
            new ProcessBuilder("prosodyctl", "--config", config.getPath(), "register", user, HOST, password)
                    .redirectErrorStream(true).redirectOutput(new File(dir, "ctl.log")).start().waitFor();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Logs user in; the bodies of chat messages it receives go to inbox. */
    public XMPPTCPConnection login(String user, String password, BlockingQueue<String> inbox) throws Exception {
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(user, password).setXmppDomain(HOST)
                .setHostAddress(InetAddress.getByName(HOST)).setPort(port)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        c.addAsyncStanzaListener(s -> inbox.add(((Message) s).getBody()), MessageTypeFilter.CHAT);
        c.connect().login();
        return c;
    }
}
