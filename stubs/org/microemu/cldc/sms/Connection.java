/*
 * Stand-in for the phone's SMS service (JSR-120 "sms:" connections), reached through
 * MicroEmulator's GCF plug-in point. There is no network to send to: a sent text message is
 * printed with its address.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        // Only text messages are made here; JSR-120 also makes binary ones.
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("Unsupported message type " + type);
        }
        Text message = new Text();
        message.setAddress(address);
        return message;
    }

    public void send(Message msg) throws IOException {
        if (address == null) {
            throw new IOException("Connection closed");
        }
        String to = msg.getAddress() != null ? msg.getAddress() : address;
        System.out.println("SMS to " + to + ": " + ((TextMessage) msg).getPayloadText());
    }

    public void close() {
        address = null;
    }

    static final class Text implements TextMessage {
        private String address;
        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
