/*
 * Part of the test server stand-in: the small services of the UDP echo and binding timeout,
 * NAT, firewall, TCP binding timeout and MSRP tests.
 */
package testserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

final class NetServices {

    static final String TCP_FIREWALL_MESSAGE = "If you receive this, no firewall could be detected over the TCP channel.";
    static final String UDP_FIREWALL_MESSAGE = "If you receive this, no firewall could be detected over the UDP channel.";

    private final TestServer server;
    private final AtomicInteger msrpTransactions = new AtomicInteger();

    NetServices(TestServer server) {
        this.server = server;
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Sends each datagram back after the number of seconds it holds (at once when it holds no number). */
    void delayedEcho(DatagramSocket socket, DatagramPacket packet) {
        final String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1);
        final InetSocketAddress from = (InetSocketAddress) packet.getSocketAddress();
        long delay = 0;
        try {
            delay = Long.parseLong(text.trim()) * 1000;
        } catch (NumberFormatException e) {
        }
        server.event("UDP ECHO '" + text + "' from " + from.getPort() + " after " + delay + " ms");
        final long wait = delay;
        TestServer.daemon(() -> {
            try {
                Thread.sleep(wait);
                byte[] data = bytes(text);
                socket.send(new DatagramPacket(data, data.length, from));
            } catch (Exception e) {
            }
        });
    }

    /**
     * The answer to "Show NAT EFT/1.0" with the address and port the client says it has: the
     * address and port the request really came from, and whether they differ.
     */
    static String natResponse(String request, InetAddress source, int sourcePort) {
        String[] lines = request.split("\r\n");
        String ip = null;
        String port = null;
        for (int i = 1; i < lines.length; i++) {
            if (lines[i].startsWith("IP:")) {
                ip = lines[i].substring(3).trim();
            } else if (lines[i].startsWith("Port:")) {
                port = lines[i].substring(5).trim();
            }
        }
        if (!lines[0].equals("Show NAT EFT/1.0") || ip == null || port == null) {
            return "EFT/1.0 400 Bad Request\r\n\r\n";
        }
        String apparentIp = source.getHostAddress();
        String apparentPort = Integer.toString(sourcePort);
        return "EFT/1.0 200 OK\r\n"
                + "NAT: " + (ip.equals(apparentIp) ? "NO" : "YES") + "\r\n"
                + "PAT: " + (port.equals(apparentPort) ? "NO" : "YES") + "\r\n"
                + "Apparent-IP: " + apparentIp + "\r\n"
                + "Apparent-Port: " + apparentPort + "\r\n\r\n";
    }

    void udpNat(DatagramSocket socket, DatagramPacket packet) throws IOException {
        String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1);
        server.event("UDP NAT request from " + packet.getAddress().getHostAddress() + ":" + packet.getPort());
        byte[] data = bytes(natResponse(request, packet.getAddress(), packet.getPort()));
        socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
    }

    void tcpNat(Socket socket) throws IOException {
        String request = TestServer.readHead(socket.getInputStream());
        if (request == null) {
            return;
        }
        server.event("TCP NAT request from " + socket.getInetAddress().getHostAddress() + ":" + socket.getPort());
        socket.getOutputStream().write(bytes(natResponse(request, socket.getInetAddress(), socket.getPort())));
        socket.getOutputStream().flush();
    }

    /**
     * "Test firewall-UDP EFT/1.0" / "Test firewall-TCP EFT/1.0" with the client's listening port:
     * answered, then the server sends its message to that port of the client.
     */
    void firewallControl(Socket socket) throws IOException {
        String request = TestServer.readHead(socket.getInputStream());
        if (request == null) {
            return;
        }
        String first = request.substring(0, request.indexOf("\r\n"));
        boolean udp = first.equals("Test firewall-UDP EFT/1.0");
        String port = TestServer.header(request, udp ? "udp-port" : "tcp-port");
        int clientPort;
        try {
            clientPort = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            clientPort = -1;
        }
        OutputStream out = socket.getOutputStream();
        if ((!udp && !first.equals("Test firewall-TCP EFT/1.0")) || clientPort <= 0 || clientPort > 65535) {
            out.write(bytes("EFT/1.0 400 Bad Request\r\n\r\n"));
            return;
        }
        out.write(bytes("EFT/1.0 200 OK\r\n\r\n"));
        out.flush();
        InetAddress client = socket.getInetAddress();
        server.event("FIREWALL " + (udp ? "UDP" : "TCP") + " message to " + client.getHostAddress() + ":" + clientPort);
        if (udp) {
            byte[] data = bytes(UDP_FIREWALL_MESSAGE);
            try (DatagramSocket ds = new DatagramSocket()) {
                ds.send(new DatagramPacket(data, data.length, client, clientPort));
            }
        } else {
            try (Socket back = new Socket(client, clientPort)) {
                back.getOutputStream().write(bytes(TCP_FIREWALL_MESSAGE));
                back.getOutputStream().flush();
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Each line holds a number of seconds; the line is sent back after that long. */
    void tcpBinding(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        StringBuilder line = new StringBuilder();
        int b;
        while ((b = in.read()) != -1) {
            if (b != '\n') {
                line.append((char) b);
                continue;
            }
            String text = line.toString().trim();
            line.setLength(0);
            server.event("TCP BINDING '" + text + "' from " + socket.getPort());
            try {
                Thread.sleep(Long.parseLong(text) * 1000);
            } catch (NumberFormatException | InterruptedException e) {
            }
            out.write(bytes(text + "\r\n"));
            out.flush();
        }
    }

    /** Reads one MSRP message, up to the '$' flag of its end line; null at end of stream. */
    private static String readMsrp(InputStream in) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            message.write(b);
            if (b == '$') {
                return message.toString(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    /**
     * Answers each SEND with 200 OK for its transaction and, when a success report is asked for,
     * sends a REPORT with the message's id and the byte range that arrived.
     */
    void msrp(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        String message;
        while ((message = readMsrp(in)) != null) {
            int headEnd = message.indexOf("\r\n\r\n");
            String head = headEnd == -1 ? message : message.substring(0, headEnd + 2);
            String[] first = head.substring(0, Math.max(0, head.indexOf("\r\n"))).split(" ");
            String transaction = first.length == 3 ? first[1] : "0";
            String toPath = TestServer.header(head, "To-Path");
            String fromPath = TestServer.header(head, "From-Path");
            String messageId = TestServer.header(head, "Message-ID");
            server.event("MSRP " + (first.length == 3 ? first[2] : "?") + " " + messageId);
            if (first.length != 3 || !first[0].equals("MSRP") || toPath == null || fromPath == null) {
                out.write(bytes("MSRP " + transaction + " 400 Bad Request\r\n-------" + transaction + "$"));
                out.flush();
                continue;
            }
            if (!first[2].equals("SEND") || messageId == null) {
                out.write(bytes("MSRP " + transaction + " 501 Not Implemented\r\nTo-Path: " + fromPath
                        + "\r\nFrom-Path: " + toPath + "\r\n-------" + transaction + "$"));
                out.flush();
                continue;
            }
            out.write(bytes("MSRP " + transaction + " 200 OK\r\nTo-Path: " + fromPath + "\r\nFrom-Path: " + toPath
                    + "\r\n-------" + transaction + "$"));
            out.flush();
            if ("yes".equals(TestServer.header(head, "Success-Report"))) {
                String end = "\r\n-------" + transaction;
                int bodyEnd = message.lastIndexOf(end);
                int length = headEnd == -1 || bodyEnd < headEnd + 4 ? 0 : bodyEnd - (headEnd + 4);
                String report = "srv" + msrpTransactions.incrementAndGet();
                out.write(bytes("MSRP " + report + " REPORT\r\nTo-Path: " + fromPath + "\r\nFrom-Path: " + toPath
                        + "\r\nMessage-ID: " + messageId + "\r\nByte-Range: 1-" + length + "/" + length
                        + "\r\nStatus: 000 200 OK\r\n-------" + report + "$"));
                out.flush();
            }
        }
    }
}
