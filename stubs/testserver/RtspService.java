/*
 * Part of the test server stand-in: the RTSP service of the streaming test. It answers
 * DESCRIBE (an SDP with an audio and a video track), SETUP (a session id, the client ports taken
 * from the Transport header), PLAY (then streams RTP and RTCP packets to those client ports),
 * PAUSE and TEARDOWN.
 */
package testserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

final class RtspService {

    private static final long MAX_STREAM_MILLIS = 60000;
    private final TestServer server;
    private final Random random = new Random();

    RtspService(TestServer server) {
        this.server = server;
    }

    /** One RTSP session on one connection: the client ports of each track, and the stream. */
    private static final class Session {
        final String id;
        final Map<String, int[]> tracks = new LinkedHashMap<>();
        volatile boolean playing;

        Session(String id) {
            this.id = id;
        }
    }

    void serve(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        Session session = null;
        String head;
        try {
            while ((head = TestServer.readHead(in)) != null) {
                String[] request = head.substring(0, head.indexOf("\r\n")).trim().split("\\s+");
                String cseq = TestServer.header(head, "CSeq");
                if (request.length != 3 || !request[2].equals("RTSP/1.0") || cseq == null) {
                    reply(out, "400 Bad Request", cseq, "", null);
                    continue;
                }
                String method = request[0];
                String url = request[1];
                String sessionHeader = TestServer.header(head, "Session");
                String track = url.substring(url.lastIndexOf('/') + 1);
                server.event("RTSP " + method + (method.equals("SETUP") ? " " + track : ""));
                if (!method.equals("DESCRIBE") && !method.equals("SETUP") && session == null) {
                    reply(out, "454 Session Not Found", cseq, "", null);
                } else if (sessionHeader != null && (session == null || !sessionHeader.split(";")[0].equals(session.id))) {
                    reply(out, "454 Session Not Found", cseq, "", null);
                } else if (method.equals("DESCRIBE")) {
                    String sdp = "v=0\r\no=- " + random.nextInt(1 << 30) + " 1 IN IP4 " + socket.getLocalAddress().getHostAddress()
                            + "\r\ns=Connectivity test clip\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\n"
                            + "m=audio 0 RTP/AVP 97\r\na=rtpmap:97 AMR/8000\r\na=control:trackID=1\r\n"
                            + "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H263-2000/90000\r\na=control:trackID=2\r\n";
                    reply(out, "200 OK", cseq, "Content-Base: " + url + "/\r\nContent-Type: application/sdp\r\n", sdp);
                } else if (method.equals("SETUP")) {
                    String transport = TestServer.header(head, "Transport");
                    int[] ports = clientPorts(transport);
                    if (ports == null || !(track.equals("trackID=1") || track.equals("trackID=2"))) {
                        reply(out, ports == null ? "461 Unsupported Transport" : "404 Not Found", cseq, "", null);
                        continue;
                    }
                    if (session == null) {
                        session = new Session(Integer.toString(100000 + random.nextInt(900000)));
                    }
                    session.tracks.put(track, ports);
                    reply(out, "200 OK", cseq, "Session: " + session.id + ";timeout=60\r\nTransport: " + transport
                            + ";server_port=" + (socket.getLocalPort() + 1) + "-" + (socket.getLocalPort() + 2) + "\r\n", null);
                } else if (method.equals("PLAY")) {
                    reply(out, "200 OK", cseq, "Session: " + session.id + "\r\nRange: npt=0-\r\n", null);
                    stream(session, socket.getInetAddress());
                } else if (method.equals("PAUSE")) {
                    session.playing = false;
                    reply(out, "200 OK", cseq, "Session: " + session.id + "\r\n", null);
                } else if (method.equals("TEARDOWN")) {
                    session.playing = false;
                    session = null;
                    reply(out, "200 OK", cseq, "", null);
                } else {
                    reply(out, "501 Not Implemented", cseq, "", null);
                }
            }
        } finally {
            if (session != null) {
                session.playing = false;
            }
        }
    }

    /** The client_port pair of a Transport header, or null. */
    static int[] clientPorts(String transport) {
        if (transport == null) {
            return null;
        }
        for (String part : transport.split(";")) {
            if (part.trim().startsWith("client_port=")) {
                String[] pair = part.trim().substring("client_port=".length()).split("-");
                try {
                    int rtp = Integer.parseInt(pair[0]);
                    return new int[] {rtp, pair.length > 1 ? Integer.parseInt(pair[1]) : rtp + 1};
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return null;
    }

    private static void reply(OutputStream out, String status, String cseq, String headers, String body) throws IOException {
        StringBuilder r = new StringBuilder("RTSP/1.0 " + status + "\r\n");
        if (cseq != null) {
            r.append("CSeq: ").append(cseq).append("\r\n");
        }
        r.append(headers);
        if (body != null) {
            r.append("Content-Length: ").append(body.length()).append("\r\n\r\n").append(body);
        } else {
            r.append("\r\n");
        }
        out.write(r.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** Sends an RTP packet every 40 ms to each track's RTP port and an RTCP sender report every second to its RTCP port, until paused. */
    private void stream(final Session session, final InetAddress client) {
        session.playing = true;
        TestServer.daemon(() -> {
            long start = System.currentTimeMillis();
            int ssrc = random.nextInt();
            try (DatagramSocket ds = new DatagramSocket()) {
                for (int seq = 0; session.playing && System.currentTimeMillis() - start < MAX_STREAM_MILLIS; seq++) {
                    int pt = 97;
                    for (int[] ports : session.tracks.values()) {
                        int timestamp = seq * 320;
                        byte[] rtp = new byte[12 + 160];
                        rtp[0] = (byte) 0x80;
                        rtp[1] = (byte) pt--;
                        putInt16(rtp, 2, seq);
                        putInt32(rtp, 4, timestamp);
                        putInt32(rtp, 8, ssrc + pt);
                        ds.send(new DatagramPacket(rtp, rtp.length, client, ports[0]));
                        if (seq % 25 == 0) {
                            byte[] rtcp = new byte[28];
                            rtcp[0] = (byte) 0x80;
                            rtcp[1] = (byte) 200;
                            putInt16(rtcp, 2, 6);
                            putInt32(rtcp, 4, ssrc + pt);
                            putInt32(rtcp, 8, (int) (System.currentTimeMillis() / 1000 + 2208988800L));
                            putInt32(rtcp, 16, timestamp);
                            putInt32(rtcp, 20, seq + 1);
                            putInt32(rtcp, 24, (seq + 1) * 160);
                            ds.send(new DatagramPacket(rtcp, rtcp.length, client, ports[1]));
                        }
                    }
                    Thread.sleep(40);
                }
            } catch (Exception e) {
                System.out.println("[test server] RTP stream ended: " + e.getMessage());
            }
            server.event("RTP stream stopped");
        });
    }

    private static void putInt16(byte[] b, int at, int v) {
        b[at] = (byte) (v >> 8);
        b[at + 1] = (byte) v;
    }

    private static void putInt32(byte[] b, int at, int v) {
        putInt16(b, at, v >> 16);
        putInt16(b, at + 2, v);
    }
}
