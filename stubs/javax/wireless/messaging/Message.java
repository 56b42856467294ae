/*
 * Stand-in for JSR-120 (Wireless Messaging API), which MicroEmulator lacks: the members the
 * MIDlet uses. The sms: connection is org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

public interface Message {
    String getAddress();

    void setAddress(String address);
}
