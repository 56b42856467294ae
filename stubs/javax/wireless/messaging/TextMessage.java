/*
 * Stand-in for JSR-120 (Wireless Messaging API), which MicroEmulator lacks.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    String getPayloadText();

    void setPayloadText(String text);
}
