/*
 * Stand-in for the phone's JSR-180 SIP stack, reached through MicroEmulator's GCF plug-in point:
 * "sip:<port>;transport=tcp|udp" opens a notifier that binds that local port, and
 * "sip:<host>:<port>;transport=tcp|udp" opens a client connection that sends its request to that
 * server over real TCP or UDP sockets and reads the response.
 */
package org.microemu.cldc.sip;

import java.io.IOException;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection {

    public javax.microedition.io.Connection open(String name) throws IOException {
        String address = name.substring(name.indexOf(':') + 1);
        String transport = "udp";
        int semicolon = address.indexOf(';');
        if (semicolon != -1) {
            String params = address.substring(semicolon + 1).toLowerCase();
            int t = params.indexOf("transport=");
            if (t != -1) {
                transport = params.substring(t + "transport=".length()).split(";")[0];
            }
            address = address.substring(0, semicolon);
        }
        if (!transport.equals("tcp") && !transport.equals("udp")) {
            throw new IOException("Unsupported SIP transport " + transport);
        }
        address = address.substring(address.indexOf('@') + 1);
        int colon = address.lastIndexOf(':');
        try {
            if (colon == -1 && address.matches("\\d*")) {
                return new Notifier(address.length() == 0 ? 5060 : Integer.parseInt(address), transport);
            }
            String host = colon == -1 ? address : address.substring(0, colon);
            int port = colon == -1 ? 5060 : Integer.parseInt(address.substring(colon + 1));
            return new Client(host, port, transport);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid SIP address " + name);
        }
    }
}
