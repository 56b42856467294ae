package unnamed;

import java.util.Hashtable;

/**
 * Builds the SIP requests that the socket tests send. The headers that carry the client's
 * address come from one map, so a test can compare the headers that come back with those it sent.
 */
public abstract class SipRequestBuilder extends SipTest {

    public SipRequestBuilder(String testURL, String sessionId, String prefix, String suffix) {
        super(testURL, sessionId, prefix, suffix);
    }

    /**
     * The headers that name the client's address and port, keyed by their lower-case names. Each
     * value is the whole header line as sent.
     */
    public static Hashtable buildHeaders(String clientAddress, int clientPort, String transport) {
        String hostPort = clientAddress + ":" + clientPort;
        Hashtable headers = new Hashtable();
        // Branch, tag and Call-ID all derive from the client port: port 5060 gives
        // branch=z9hG4bK5060, tag=5060 and Call-ID 5060@address. The branch keeps SIP's required
        // z9hG4bK prefix.
        headers.put("via", "Via: SIP/2.0/" + transport + " " + hostPort + ";branch=z9hG4bK" + clientPort);
        headers.put("from", "From: <sip:ctt.user@" + hostPort + ">;tag=" + clientPort);
        headers.put("call-id", "Call-ID: " + clientPort + "@" + clientAddress);
        // The Via line carries the transport as given, "TCP", while the Contact URI parameter
        // takes it lower-cased, "tcp".
        headers.put("contact", "Contact: <sip:ctt.user@" + hostPort + ";transport=" + transport.toLowerCase() + ">");
        return headers;
    }

    /**
     * The whole request for the method, sent from the client's address and port over the
     * transport; body may be null.
     */
    public final String buildHeaders(String method, String clientAddress, int clientPort, String transport, String body) {
        // Built from the same map that the static buildHeaders returns, so a test can compare the
        // replies with exactly these lines.
        Hashtable headers = buildHeaders(clientAddress, clientPort, transport);
        String m = method.toUpperCase();
        if (body == null) {
            body = "";
        }
        StringBuffer request = new StringBuffer();
        request.append(m).append(" sip:").append(host).append(" SIP/2.0\r\n");
        request.append(headers.get("via")).append("\r\n");
        request.append("Max-Forwards: 70\r\n");
        request.append(headers.get("from")).append("\r\n");
        request.append("To: <sip:ctt.user@").append(host).append(">\r\n");
        request.append(headers.get("call-id")).append("\r\n");
        request.append("CSeq: 1 ").append(m).append("\r\n");
        request.append(headers.get("contact")).append("\r\n");
        // Only SUBSCRIBE carries an Event header.
        if (m.equals("SUBSCRIBE")) {
            request.append("Event: presence\r\n");
        }
        request.append("Expires: 3600\r\n");
        // Counts the bytes of the body in the platform's default encoding, not its chars; a null
        // body gives 0. The blank line after it ends the header block.
        request.append("Content-Length: ").append(body.getBytes().length).append("\r\n\r\n");
        request.append(body);
        return request.toString();
    }
}
