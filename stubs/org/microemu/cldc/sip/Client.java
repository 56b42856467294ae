/*
 * Stand-in for a JSR-180 SipClientConnection: sends one request to the server over TCP or UDP,
 * reads the response on a thread of its own and hands it to the listener.
 */
package org.microemu.cldc.sip;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Random;
import java.util.Vector;

import javax.microedition.sip.SipClientConnection;
import javax.microedition.sip.SipClientConnectionListener;
import javax.microedition.sip.SipConnectionNotifier;

final class Client implements SipClientConnection {

    /** How long the response is waited for after the request went out */
    static final int RESPONSE_WAIT = 10000;
    private static final Random random = new Random();

    private final String host;
    private final int port;
    private final String transport;
    private String method;
    private String requestUri;
    private Notifier notifier;
    private SipClientConnectionListener listener;
    private Socket socket;

    /** Request headers until a response has arrived, then the response's */
    private Vector names = new Vector();
    private Vector values = new Vector();
    private int statusCode;
    private String reasonPhrase;
    private boolean done;

    Client(String host, int port, String transport) {
        this.host = host;
        this.port = port;
        this.transport = transport;
    }

    public void initRequest(String method, SipConnectionNotifier scn) throws IOException {
        this.method = method;
        this.notifier = (Notifier) scn;
        String local = scn.getLocalAddress() + ":" + scn.getLocalPort();
        String id = Integer.toHexString(random.nextInt() & 0x7fffffff);
        requestUri = "sip:" + host + ":" + port;
        setHeader("Via", "SIP/2.0/" + transport.toUpperCase() + " " + local + ";branch=z9hG4bK" + id);
        setHeader("Max-Forwards", "70");
        setHeader("To", "<" + requestUri + ">");
        setHeader("From", "<sip:user@" + local + ">;tag=" + id);
        setHeader("Call-ID", id + "@" + scn.getLocalAddress());
        setHeader("CSeq", "1 " + method);
        setHeader("Contact", "<sip:user@" + local + ">");
    }

    public void setListener(SipClientConnectionListener listener) {
        this.listener = listener;
    }

    public void setHeader(String name, String value) {
        int i = indexOf(name);
        if (i == -1) {
            names.addElement(name);
            values.addElement(value);
        } else {
            values.setElementAt(value, i);
        }
    }

    private int indexOf(String name) {
        return indexOf(names, name);
    }

    private static int indexOf(Vector names, String name) {
        for (int i = 0; i < names.size(); i++) {
            if (((String) names.elementAt(i)).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    public String getHeader(String name) {
        int i = indexOf(name);
        return i == -1 ? null : (String) values.elementAt(i);
    }

    public String[] getHeaders(String name) {
        Vector found = new Vector();
        for (int i = 0; i < names.size(); i++) {
            if (((String) names.elementAt(i)).equalsIgnoreCase(name)) {
                found.addElement(values.elementAt(i));
            }
        }
        if (found.isEmpty()) {
            return null;
        }
        String[] result = new String[found.size()];
        found.copyInto(result);
        return result;
    }

    public void send() throws IOException {
        if (method == null) {
            throw new IOException("No request initialized");
        }
        StringBuffer message = new StringBuffer(method + " " + requestUri + " SIP/2.0\r\n");
        for (int i = 0; i < names.size(); i++) {
            message.append(names.elementAt(i)).append(": ").append(values.elementAt(i)).append("\r\n");
        }
        message.append("\r\n");
        final byte[] data = message.toString().getBytes("UTF-8");
        if (transport.equals("tcp")) {
            socket = new Socket(host, port);
            socket.setSoTimeout(RESPONSE_WAIT);
            OutputStream out = socket.getOutputStream();
            out.write(data);
            out.flush();
        } else {
            DatagramSocket ds = notifier.datagramSocket;
            ds.setSoTimeout(RESPONSE_WAIT);
            // The request goes out once and is only waited for up to RESPONSE_WAIT; a JSR-180
            // stack following SIP over UDP resends it until a response comes.
            ds.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
        }
        new Thread("SIP response") {
            public void run() {
                readResponse();
            }
        }.start();
    }

    /** Reads responses until one of this request's transaction (same Call-ID and CSeq) arrives. */
    private void readResponse() {
        String callId = getHeader("Call-ID");
        String cseq = getHeader("CSeq");
        try {
            while (true) {
                String response;
                if (socket != null) {
                    response = readStream(socket.getInputStream());
                } else {
                    byte[] buffer = new byte[65535];
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    notifier.datagramSocket.receive(packet);
                    response = new String(buffer, 0, packet.getLength(), "UTF-8");
                }
                if (response.length() == 0) {
                    break;
                }
                synchronized (this) {
                    if (parse(response, callId, cseq)) {
                        break;
                    }
                }
                System.err.println("SIP stand-in: response of another transaction ignored");
            }
        } catch (IOException e) {
            System.err.println("SIP stand-in: no response, " + e.getMessage());
        }
        synchronized (this) {
            done = true;
            notifyAll();
        }
        // The listener is called even when no matching response came, after a read failure or
        // timeout, and getStatusCode then gives 0; in JSR-180 notifyResponse signals a received
        // response.
        if (listener != null) {
            listener.notifyResponse(this);
        }
    }

    /** Reads the header block and as much body as Content-Length gives. */
    private static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            bytes.write(b);
            if (bytes.toString("UTF-8").endsWith("\r\n\r\n")) {
                break;
            }
        }
        String head = bytes.toString("UTF-8");
        int length = 0;
        String[] lines = head.split("\r\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(lines[i].substring(15).trim());
            }
        }
        for (int i = 0; i < length && (b = in.read()) != -1; i++) {
            bytes.write(b);
        }
        return bytes.toString("UTF-8");
    }

    /** Takes the response when it is one of the request's transaction; false when it is not. */
    private boolean parse(String response, String callId, String cseq) {
        String[] lines = response.split("\r\n");
        String[] status = lines[0].split(" ", 3);
        Vector responseNames = new Vector();
        Vector responseValues = new Vector();
        for (int i = 1; i < lines.length && lines[i].length() > 0; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                responseNames.addElement(lines[i].substring(0, colon).trim());
                responseValues.addElement(lines[i].substring(colon + 1).trim());
            }
        }
        int c = indexOf(responseNames, "Call-ID");
        int q = indexOf(responseNames, "CSeq");
        if (status.length < 2 || !status[0].equals("SIP/2.0") || c == -1 || q == -1
                || !responseValues.elementAt(c).equals(callId) || !responseValues.elementAt(q).equals(cseq)) {
            return false;
        }
        statusCode = Integer.parseInt(status[1]);
        reasonPhrase = status.length > 2 ? status[2] : "";
        names = responseNames;
        values = responseValues;
        return true;
    }

    /** Waits for the response; true once one with a status line has arrived. */
    public synchronized boolean receive(long timeout) throws IOException {
        long end = System.currentTimeMillis() + timeout;
        while (!done && System.currentTimeMillis() < end) {
            try {
                wait(Math.max(1, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                throw new IOException("Interrupted");
            }
        }
        // After the first matching response, done stays true, so a further call returns true at
        // once with the same response. In JSR-180 each receive waits for the transaction's next
        // response, such as the final one after a provisional 1xx.
        return statusCode != 0;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public String getRequestURI() {
        return requestUri;
    }

    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }
}
