/*
 * Stand-in for JSR-180 (SIP API for J2ME), which MicroEmulator lacks.
 */
package javax.microedition.sip;

public interface SipClientConnectionListener {
    void notifyResponse(SipClientConnection scc);
}
