/*
 * Stand-in for the connectivity test server, which cannot be had: a small working replacement in
 * plain Java. It hands out test sessions and takes the results over HTTP, and runs one small
 * service for each test type (see NetServices, RtspService, SipService, XcapStore). Its host name
 * and ports come from a settings file (stubs/testserver.properties). Every answer is computed from
 * what arrived.
 */
package testserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public final class TestServer {

    /** Handles one accepted TCP connection */
    interface TcpHandler {
        void handle(Socket socket) throws IOException;
    }

    /** Handles one received datagram; the socket answers it */
    interface UdpHandler {
        void handle(DatagramSocket socket, DatagramPacket packet) throws IOException;
    }

    final Properties settings;
    final String host;

    /** The parameters (and "path") of every start request, in order */
    public final List<Map<String, String>> startRequests = Collections.synchronizedList(new ArrayList<>());
    /** The result documents posted for each session */
    public final Map<String, List<String>> reports = new ConcurrentHashMap<>();
    /** What the services received, one line each (e.g. "RTSP PLAY", "SIP REGISTER udp") */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());

    private final Map<String, Boolean> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger sessionCounter = new AtomicInteger();
    private final List<Closeable> listeners = Collections.synchronizedList(new ArrayList<>());
    private final XcapStore xcap;

    public TestServer(Properties settings) {
        this.settings = settings;
        this.host = settings.getProperty("host", "localhost");
        this.xcap = new XcapStore(this);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        Properties settings = new Properties();
        try (Reader in = new java.io.InputStreamReader(
                new FileInputStream(args.length > 0 ? args[0] : "stubs/testserver.properties"), StandardCharsets.UTF_8)) {
            settings.load(in);
        }
        TestServer server = new TestServer(settings);
        server.start();
        System.out.println("Test server running: HTTP on " + server.port("http.port") + ", session bases "
                + settings.getProperty("http.bases"));
        Thread.currentThread().join(); // the services run on daemon threads
    }

    int port(String key) {
        return Integer.parseInt(settings.getProperty(key).trim());
    }

    public void start() throws IOException {
        listenTcp(port("http.port"), this::serveHttp);
        NetServices net = new NetServices(this);
        listenUdp(port("udp.echo.port"), net::delayedEcho);
        listenUdp(port("udp.nat.port"), net::udpNat);
        listenTcp(port("tcp.nat.port"), net::tcpNat);
        listenTcp(port("firewall.port"), net::firewallControl);
        listenTcp(port("tcp.binding.port"), net::tcpBinding);
        listenTcp(port("msrp.port"), net::msrp);
        listenTcp(port("rtsp.port"), new RtspService(this)::serve);
        SipService sip = new SipService(this);
        listenTcp(port("sip.port"), sip::serveTcp);
        listenUdp(port("sip.port"), sip::serveUdp);
    }

    public void stop() {
        synchronized (listeners) {
            for (Closeable c : listeners) {
                try {
                    c.close();
                } catch (IOException e) {
                }
            }
            listeners.clear();
        }
    }

    void event(String what) {
        events.add(what);
        System.out.println("[test server] " + what);
    }

    private void listenTcp(int port, TcpHandler handler) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(port));
        listeners.add(server);
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    listeners.add(socket);
                    daemon(() -> {
                        try (Socket s = socket) {
                            handler.handle(s);
                        } catch (IOException e) {
                            System.out.println("[test server] connection on " + port + " ended: " + e.getMessage());
                        }
                        listeners.remove(socket);
                    });
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private void listenUdp(int port, UdpHandler handler) throws IOException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(port));
        listeners.add(socket);
        daemon(() -> {
            while (!socket.isClosed()) {
                try {
                    byte[] buffer = new byte[65535];
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    handler.handle(socket, packet);
                } catch (IOException e) {
                    if (socket.isClosed()) {
                        return;
                    }
                }
            }
        });
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r, "test server");
        t.setDaemon(true);
        t.start();
    }

    /** Reads up to and including the blank line that ends a header block; null at end of stream. */
    static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            byte[] h = head.toByteArray();
            int n = h.length;
            if (n >= 4 && h[n - 4] == '\r' && h[n - 3] == '\n' && h[n - 2] == '\r' && h[n - 1] == '\n') {
                break;
            }
        }
        return head.size() == 0 ? null : head.toString(StandardCharsets.ISO_8859_1);
    }

    /** The value of a header in a header block, matched without case; null when absent. */
    static String header(String head, String name) {
        for (String line : head.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    static byte[] readBody(InputStream in, String head) throws IOException {
        String length = header(head, "Content-Length");
        int n = length == null ? 0 : Integer.parseInt(length);
        byte[] body = in.readNBytes(n);
        if (body.length < n) {
            throw new IOException("Body shorter than its Content-Length");
        }
        return body;
    }

    static Map<String, String> query(String target) {
        Map<String, String> params = new LinkedHashMap<>();
        int q = target.indexOf('?');
        if (q == -1) {
            return params;
        }
        for (String pair : target.substring(q + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static void respond(OutputStream out, int status, String reason, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    static void respond(OutputStream out, int status, String reason) throws IOException {
        respond(out, status, reason, "text/plain", (status + " " + reason + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** One HTTP request a connection: session start, result reports, downloads and XCAP. */
    private void serveHttp(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        String head = readHead(in);
        if (head == null) {
            return;
        }
        String[] requestLine = head.substring(0, head.indexOf("\r\n")).split(" ");
        if (requestLine.length != 3) {
            respond(out, 400, "Bad Request");
            return;
        }
        String method = requestLine[0];
        String target = requestLine[1];
        String path = target.indexOf('?') == -1 ? target : target.substring(0, target.indexOf('?'));
        byte[] body = readBody(in, head);
        if (path.startsWith("/download/")) {
            download(out, path, query(target));
        } else if (path.startsWith("/xcap/")) {
            xcap.handle(out, method, URLDecoder.decode(path, StandardCharsets.UTF_8), body);
        } else if (path.endsWith("/start") && method.equals("GET")) {
            startSession(out, path, query(target));
        } else if (isBase(path, "report") && method.equals("POST")) {
            report(out, query(target).get("sessionID"), body);
        } else {
            respond(out, 404, "Not Found");
        }
    }

    private boolean isBase(String path, String name) {
        for (String base : settings.getProperty("http.bases", "/").split(",")) {
            if (path.equals(base.trim() + name)) {
                return true;
            }
        }
        return false;
    }

    private void download(OutputStream out, String path, Map<String, String> params) throws IOException {
        int size;
        try {
            size = Integer.parseInt(path.substring("/download/".length()));
        } catch (NumberFormatException e) {
            respond(out, 404, "Not Found");
            return;
        }
        event("DOWNLOAD " + size + " bytes for session " + params.get("sessionId"));
        byte[] body = new byte[size];
        for (int i = 0; i < size; i++) {
            body[i] = (byte) ('a' + i % 26);
        }
        respond(out, 200, "OK", "application/octet-stream", body);
    }

    private void startSession(OutputStream out, String path, Map<String, String> params) throws IOException {
        Map<String, String> request = new LinkedHashMap<>(params);
        request.put("path", path);
        startRequests.add(request);
        if (!isBase(path, "start")) {
            respond(out, 404, "Not Found");
            return;
        }
        for (String required : new String[] {"msisdn", "corpID", "imei", "ip", "version", "term"}) {
            if (!params.containsKey(required)) {
                respond(out, 400, "Missing parameter " + required);
                return;
            }
        }
        String id = "S" + sessionCounter.incrementAndGet() + "-" + params.get("imei");
        sessions.put(id, Boolean.TRUE);
        event("START session " + id + " for " + params.get("msisdn") + " at " + path);
        respond(out, 200, "OK", "text/xml", sessionDocument(id, params.get("version")).getBytes(StandardCharsets.UTF_8));
    }

    /** The session document: one test element per configured test, and an update offer when the client's version is not the latest. */
    public String sessionDocument(String id, String clientVersion) {
        StringBuilder doc = new StringBuilder("<?xml version='1.0' encoding='utf-8'?>\n<testSession sessionID=\"" + id + "\">\n");
        String[] types = settings.getProperty("tests", "").split(",");
        for (int i = 0; i < types.length; i++) {
            String type = types[i].trim();
            if (type.length() > 0) {
                doc.append("  <test type=\"").append(type).append("\" id=\"").append(i + 1).append("\"")
                        .append(testAttributes(type)).append("/>\n");
            }
        }
        String latest = settings.getProperty("latest.version");
        if (latest != null && !latest.equals(clientVersion)) {
            doc.append("  <update msg=\"").append(xml(settings.getProperty("update.msg", ""))).append("\" version=\"")
                    .append(xml(latest)).append("\" url=\"").append(xml(settings.getProperty("update.url", ""))).append("\"/>\n");
        }
        return doc.append("</testSession>\n").toString();
    }

    private String testAttributes(String type) {
        String portKey = null; // the service of a "host:port" ref
        String delays = settings.getProperty(type + ".delays");
        StringBuilder a = new StringBuilder();
        switch (type) {
        case "HTTP_DWNLD_SMALL":
        case "HTTP_DWNLD_BIG":
            String size = settings.getProperty(type.equals("HTTP_DWNLD_SMALL") ? "download.small.size" : "download.big.size");
            a.append(attr("ref", "http://" + host + ":" + port("http.port") + "/download/" + size.trim()));
            break;
        case "RTSP":
            String clip = "rtsp://" + host + ":" + port("rtsp.port") + "/media/clip.3gp";
            a.append(attr("ref", clip)).append(attr("mmapiref", clip));
            break;
        case "UDP":
            portKey = "udp.echo.port";
            break;
        case "UDP_NAT":
            portKey = "udp.nat.port";
            break;
        case "TCP_NAT":
            portKey = "tcp.nat.port";
            break;
        case "UDP_FIREWALL":
        case "TCP_FIREWALL":
            portKey = "firewall.port";
            break;
        case "MSRP":
            portKey = "msrp.port";
            break;
        case "XCAP":
            a.append(attr("ref", "http://" + host + ":" + port("http.port") + XcapStore.DOCUMENT));
            break;
        case "TCP_TIMEOUT":
        case "UDP_TIMEOUT":
            String port = settings.getProperty(type.equals("TCP_TIMEOUT") ? "tcp.binding.port" : "udp.echo.port").trim();
            StringBuilder ports = new StringBuilder();
            for (int i = 0; delays != null && i < delays.split(",").length; i++) {
                ports.append(i == 0 ? "" : ",").append(port);
            }
            a.append(attr("ref", host)).append(attr("ports", ports.toString()));
            break;
        default: // the SIP types
            a.append(attr("ref", "sip://" + host + ":" + port("sip.port")));
        }
        if (portKey != null) {
            a.append(attr("ref", host + ":" + port(portKey)));
        }
        if (delays != null) {
            a.append(attr("delays", delays.trim()));
        }
        a.append(attr("name", settings.getProperty(type + ".name", type)));
        a.append(attr("req", settings.getProperty(type + ".req", settings.getProperty(type + ".name", type))));
        a.append(attr("timeout", settings.getProperty(type + ".timeout", settings.getProperty("timeout", "0")).trim()));
        return a.toString();
    }

    private static String attr(String name, String value) {
        return " " + name + "=\"" + xml(value) + "\"";
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void report(OutputStream out, String sessionId, byte[] body) throws IOException {
        if (sessionId == null || !sessions.containsKey(sessionId)) {
            respond(out, 404, "Unknown session");
            return;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
            if (!"testResults".equals(doc.getDocumentElement().getNodeName())
                    || !sessionId.equals(doc.getDocumentElement().getAttribute("sessionID"))) {
                respond(out, 400, "Not the results of session " + sessionId);
                return;
            }
        } catch (Exception e) {
            respond(out, 400, "Malformed results");
            return;
        }
        String document = new String(body, StandardCharsets.UTF_8);
        reports.computeIfAbsent(sessionId, k -> Collections.synchronizedList(new ArrayList<>())).add(document);
        event("REPORT for session " + sessionId + ":\n" + document);
        respond(out, 200, "OK");
    }
}
