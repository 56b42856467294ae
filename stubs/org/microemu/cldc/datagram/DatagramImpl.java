/*
 * Stand-in for MicroEmulator 2.0.4's own datagram class, which this one shadows on the class
 * path: that one's setAddress takes only "host:port" and fails on the "datagram://host:port"
 * addresses that MIDP gives datagrams (and that the MIDlet uses). This one takes both; the rest
 * works as MIDP says, over the java.net packet that MicroEmulator's datagram connection sends.
 */
package org.microemu.cldc.datagram;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;

import javax.microedition.io.Datagram;

public class DatagramImpl implements Datagram {

    private final DatagramPacket packet;
    private DataInputStream in;
    private final DataOutputStream out = new DataOutputStream(new OutputStream() {
        public void write(int b) {
            byte[] data = packet.getData();
            data[packet.getOffset() + packet.getLength()] = (byte) b;
            packet.setLength(packet.getLength() + 1);
        }
    });

    DatagramImpl(int size) {
        this(new byte[size], size);
    }

    DatagramImpl(byte[] data, int length) {
        packet = new DatagramPacket(data, length);
    }

    DatagramPacket getDatagramPacket() {
        return packet;
    }

    public String getAddress() {
        InetAddress address = packet.getAddress();
        return address == null ? null : "datagram://" + address.getHostAddress() + ":" + packet.getPort();
    }

    public void setAddress(String address) throws IOException {
        String hostPort = address.startsWith("datagram://") ? address.substring("datagram://".length()) : address;
        int colon = hostPort.lastIndexOf(':');
        if (colon == -1) {
            throw new IllegalArgumentException("Missing port in address: " + address);
        }
        packet.setAddress(InetAddress.getByName(hostPort.substring(0, colon)));
        packet.setPort(Integer.parseInt(hostPort.substring(colon + 1)));
    }

    public void setAddress(Datagram reference) {
        DatagramPacket other = ((DatagramImpl) reference).packet;
        packet.setAddress(other.getAddress());
        packet.setPort(other.getPort());
    }

    public byte[] getData() {
        return packet.getData();
    }

    public int getLength() {
        return packet.getLength();
    }

    public int getOffset() {
        return packet.getOffset();
    }

    public void setData(byte[] data, int offset, int length) {
        packet.setData(data, offset, length);
        in = null;
    }

    public void setLength(int length) {
        packet.setLength(length);
        in = null;
    }

    public void reset() {
        packet.setData(packet.getData(), 0, 0);
        in = null;
    }

    private DataInputStream in() {
        if (in == null) {
            in = new DataInputStream(new ByteArrayInputStream(packet.getData(), packet.getOffset(), packet.getLength()));
        }
        return in;
    }

    public boolean readBoolean() throws IOException { return in().readBoolean(); }
    public byte readByte() throws IOException { return in().readByte(); }
    public char readChar() throws IOException { return in().readChar(); }
    public double readDouble() throws IOException { return in().readDouble(); }
    public float readFloat() throws IOException { return in().readFloat(); }
    public void readFully(byte[] b) throws IOException { in().readFully(b); }
    public void readFully(byte[] b, int off, int len) throws IOException { in().readFully(b, off, len); }
    public int readInt() throws IOException { return in().readInt(); }
    @SuppressWarnings("deprecation")
    public String readLine() throws IOException { return in().readLine(); }
    public long readLong() throws IOException { return in().readLong(); }
    public short readShort() throws IOException { return in().readShort(); }
    public String readUTF() throws IOException { return in().readUTF(); }
    public int readUnsignedByte() throws IOException { return in().readUnsignedByte(); }
    public int readUnsignedShort() throws IOException { return in().readUnsignedShort(); }
    public int skipBytes(int n) throws IOException { return in().skipBytes(n); }
    public void write(int b) throws IOException { out.write(b); }
    public void write(byte[] b) throws IOException { out.write(b); }
    public void write(byte[] b, int off, int len) throws IOException { out.write(b, off, len); }
    public void writeBoolean(boolean v) throws IOException { out.writeBoolean(v); }
    public void writeByte(int v) throws IOException { out.writeByte(v); }
    public void writeBytes(String s) throws IOException { out.writeBytes(s); }
    public void writeChar(int v) throws IOException { out.writeChar(v); }
    public void writeChars(String s) throws IOException { out.writeChars(s); }
    public void writeDouble(double v) throws IOException { out.writeDouble(v); }
    public void writeFloat(float v) throws IOException { out.writeFloat(v); }
    public void writeInt(int v) throws IOException { out.writeInt(v); }
    public void writeLong(long v) throws IOException { out.writeLong(v); }
    public void writeShort(int v) throws IOException { out.writeShort(v); }
    public void writeUTF(String s) throws IOException { out.writeUTF(s); }
}
