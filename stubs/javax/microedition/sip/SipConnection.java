/*
 * Stand-in for JSR-180 (SIP API for J2ME), which MicroEmulator lacks: the members the MIDlet
 * uses. The sip: connections are org.microemu.cldc.sip.Connection.
 */
package javax.microedition.sip;

import java.io.IOException;

public interface SipConnection extends javax.microedition.io.Connection {
    void setHeader(String name, String value);

    String getHeader(String name);

    String[] getHeaders(String name);

    void send() throws IOException;

    int getStatusCode();

    String getReasonPhrase();

    String getRequestURI();
}
