/*
 * Stand-in for a JSR-180 SipConnectionNotifier: binds the local SIP port over TCP or UDP.
 */
package org.microemu.cldc.sip;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import javax.microedition.sip.SipConnectionNotifier;

final class Notifier implements SipConnectionNotifier {

    final String transport;
    /** The bound UDP socket; the client connections send from it, so responses come back here. */
    DatagramSocket datagramSocket;
    private ServerSocket serverSocket;

    Notifier(int port, String transport) throws IOException {
        this.transport = transport;
        if (transport.equals("udp")) {
            datagramSocket = new DatagramSocket(null);
            datagramSocket.setReuseAddress(true);
            datagramSocket.bind(new InetSocketAddress(port));
        } else {
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(port));
        }
    }

    /**
     * Gives the host's address even after close, while JSR-180 throws IOException here on a closed
     * notifier.
     */
    public String getLocalAddress() throws IOException {
        return InetAddress.getLocalHost().getHostAddress();
    }

    public int getLocalPort() throws IOException {
        if (datagramSocket == null && serverSocket == null) {
            throw new IOException("Notifier closed");
        }
        return datagramSocket != null ? datagramSocket.getLocalPort() : serverSocket.getLocalPort();
    }

    public synchronized void close() throws IOException {
        if (datagramSocket != null) {
            datagramSocket.close();
        }
        if (serverSocket != null) {
            serverSocket.close();
        }
    }
}
