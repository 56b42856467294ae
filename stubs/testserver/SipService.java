/*
 * Part of the test server stand-in: a SIP registrar/notifier over TCP and UDP for the SIP tests.
 * Each request is answered as RFC 3261 has a server answer it: the status line, then Via, From,
 * To (with a tag), Call-ID and CSeq copied from the request as it arrived, Contact and
 * Content-Length.
 */
package testserver;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Random;

final class SipService {

    private final TestServer server;
    private final Random random = new Random();

    SipService(TestServer server) {
        this.server = server;
    }

    void serveTcp(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        String head;
        while ((head = TestServer.readHead(in)) != null) {
            TestServer.readBody(in, head);
            socket.getOutputStream().write(answer(head, "tcp").getBytes(StandardCharsets.ISO_8859_1));
            socket.getOutputStream().flush();
        }
    }

    void serveUdp(DatagramSocket socket, DatagramPacket packet) throws IOException {
        String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1);
        if (message.startsWith("SIP/2.0 ")) {
            return; // a response, not a request
        }
        byte[] data = answer(message, "udp").getBytes(StandardCharsets.ISO_8859_1);
        socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
    }

    /** The response to one request (its header block, body ignored). */
    String answer(String request, String transport) {
        String[] lines = request.split("\r\n");
        String[] requestLine = lines[0].split(" ");
        String method = requestLine.length == 3 ? requestLine[0] : "?";
        server.event("SIP " + method + " " + transport);
        StringBuilder copied = new StringBuilder();
        boolean via = false;
        String to = null;
        String contact = null;
        String expires = null;
        int mandatory = 0;
        for (int i = 1; i < lines.length && lines[i].length() > 0; i++) {
            String line = lines[i];
            int colon = line.indexOf(':');
            String name = colon > 0 ? line.substring(0, colon).trim().toLowerCase() : "";
            if (name.equals("via") || name.equals("v")) {
                copied.append(line).append("\r\n");
                via = true;
            } else if (name.equals("from") || name.equals("f") || name.equals("call-id") || name.equals("i")
                    || name.equals("cseq")) {
                copied.append(line).append("\r\n");
                mandatory++;
            } else if (name.equals("to") || name.equals("t")) {
                to = line;
            } else if (name.equals("contact") || name.equals("m")) {
                contact = line;
            } else if (name.equals("expires")) {
                expires = line;
            }
        }
        if (requestLine.length != 3 || !requestLine[2].equals("SIP/2.0") || !via || to == null || mandatory != 3) {
            return "SIP/2.0 400 Bad Request\r\n" + copied + (to == null ? "" : to + "\r\n") + "Content-Length: 0\r\n\r\n";
        }
        if (to.indexOf(";tag=") == -1) {
            to = to + ";tag=" + Integer.toHexString(random.nextInt() & 0x7fffffff);
        }
        String status;
        if (method.equals("REGISTER") || method.equals("SUBSCRIBE") || method.equals("OPTIONS")) {
            status = "200 OK";
        } else {
            status = "501 Not Implemented";
        }
        StringBuilder response = new StringBuilder("SIP/2.0 " + status + "\r\n").append(copied).append(to).append("\r\n");
        if (status.startsWith("200") && contact != null) {
            response.append(contact).append("\r\n");
        }
        if (status.startsWith("200") && expires != null && !method.equals("OPTIONS")) {
            response.append(expires).append("\r\n");
        }
        return response.append("Content-Length: 0\r\n\r\n").toString();
    }
}
