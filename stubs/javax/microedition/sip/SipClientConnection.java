/*
 * Stand-in for JSR-180 (SIP API for J2ME), which MicroEmulator lacks.
 */
package javax.microedition.sip;

import java.io.IOException;

public interface SipClientConnection extends SipConnection {
    void initRequest(String method, SipConnectionNotifier scn) throws IOException;

    void setListener(SipClientConnectionListener listener) throws IOException;

    boolean receive(long timeout) throws IOException;
}
