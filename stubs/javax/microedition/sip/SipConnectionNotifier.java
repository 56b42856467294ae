/*
 * Stand-in for JSR-180 (SIP API for J2ME), which MicroEmulator lacks.
 */
package javax.microedition.sip;

import java.io.IOException;

public interface SipConnectionNotifier extends javax.microedition.io.Connection {
    String getLocalAddress() throws IOException;

    int getLocalPort() throws IOException;
}
