/*
 * Runs single network test objects directly against local fake peers that give scripted replies,
 * then checks the state, failure message and extra values each test leaves. The phone is started
 * once for the class. Each case then opens its own peer on a fresh port, except the MSRP cases,
 * which use closable peers so they can see whether the client hangs up. Together the cases fix how
 * the tests read replies without headers, error statuses, silence, a reply without its blank line,
 * and XML with escaped text. State 2 goes with a pass and state 3 with a failure message.
 */
package conntool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.BaseTest;
import unnamed.MsrpSendTest;
import unnamed.RtspTest;
import unnamed.TcpFirewallTest;
import unnamed.TcpNatTest;
import unnamed.UdpFirewallTest;
import unnamed.XcapTest;
import unnamed.XmlTreeWriter;

/** How the network tests read answers that the test server does not give. */
public class ProtocolRulesTest {

    /**
     * Direct runs need the phone already started with its settings, so this happens once before
     * any case.
     */
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.startWithSettings();
    }

    @Test
    public void natAnswersWithoutTheirHeadersMeanNoNatAndAnErrorStatusFails() throws Exception {
        // The 200 reply carries no headers, so the NAT test has no address to compare. It must
        // still pass, answer "NO", and leave the public IP unset.
        int bare = FakePeer.onHeaders(r -> "EFT/1.0 200 OK\r\n\r\n", true);
        BaseTest test = Phone.runDirect(Phone.named(new TcpNatTest("localhost:" + bare), 10000), 15000);
        assertEquals(2, test.state);
        assertEquals("NO", Phone.extra(test, "TCP_NAT_DETECTED"));
        assertNull(Phone.extra(test, "CLIENT_PUBLIC_IP_RETRIEVED"));

        // The same test against a 400 status fails, and the message quotes the status line exactly
        // as received.
        int refusing = FakePeer.onHeaders(r -> "EFT/1.0 400 Bad Request\r\n\r\n", true);
        test = Phone.runDirect(Phone.named(new TcpNatTest("localhost:" + refusing), 10000), 15000);
        assertEquals(3, test.state);
        assertEquals("TCP NAT request, invalid response status received:EFT/1.0 400 Bad Request", test.failureMessage);
    }

    @Test
    public void firewallMessageThatNeverArrivesMeansAFirewall() throws Exception {
        // The peer answers the control request but never sends the UDP message. After the 3000 ms
        // timeout the test reports a firewall and records that timeout value.
        int silent = FakePeer.onHeaders(r -> "EFT/1.0 200 OK\r\n\r\n", true);
        BaseTest test = Phone.runDirect(Phone.named(new UdpFirewallTest("localhost:" + silent), 3000), 20000);
        assertEquals(2, test.state);
        assertEquals("YES", Phone.extra(test, "FW_DETECTED"));
        assertEquals("3000", Phone.extra(test, "UDP_CONNECTION_TIMEOUT"));
    }

    @Test
    public void tcpFirewallControlReplyWithoutItsBlankLineStillEnds() throws Exception {
        // Besides replying, the handler connects back to localhost port 2600 and sends the probe
        // line the test waits for. It then holds the socket open for 2 s before it closes.
        int control = FakePeer.onHeaders(r -> {
            new Thread(() -> {
                try (java.net.Socket back = new java.net.Socket("localhost", 2600)) {
                    back.getOutputStream().write(
                            "If you receive this, no firewall could be detected over the TCP channel.".getBytes());
                    Thread.sleep(2000);
                } catch (Exception e) {
                }
            }).start();
            // The control reply stops after its status line with no blank line. The test must
            // still end and record the status line without its line break.
            return "EFT/1.0 200 OK\r\n";
        }, true);
        BaseTest test = Phone.runDirect(Phone.named(new TcpFirewallTest("localhost:" + control), 5000), 20000);
        assertEquals(2, test.state);
        assertEquals("NO", Phone.extra(test, "FW_DETECTED"));
        assertEquals("EFT/1.0 200 OK", Phone.extra(test, "TCP_FW_CONTROL_RESPONSE"));
    }

    @Test
    public void xcapDocumentKeepsItsNestingAndTextAndEscapesItsValues() throws Exception {
        XmlTreeWriter writer = new XmlTreeWriter();
        // The self-closing c comes back as an open and close pair, and the escaped ampersands in
        // the attribute and the text stay escaped. The count of 2 matches the root's direct
        // children a and b.
        writer.parse(new ByteArrayInputStream("<doc><a x=\"1&amp;2\">t&amp;u</a><b><c/></b></doc>"
                .getBytes(StandardCharsets.UTF_8)));
        assertEquals("<doc><a x=\"1&amp;2\">t&amp;u</a><b><c></c></b></doc>", writer.toString());
        assertEquals(2, writer.childCount);
    }

    @Test
    public void xcapConflictOnPutFails() throws Exception {
        // The GET of the document succeeds with a 19-byte body, the length of
        // "<doc><a/><b/></doc>". Any other request, the PUT included, gets 409 Conflict, so the
        // test fails at the PUT and marks it NOK.
        int port = FakePeer.onHeaders(r -> r.startsWith("GET /xcap/doc.xml ")
                ? "HTTP/1.1 200 OK\r\nContent-Length: 19\r\nConnection: close\r\n\r\n<doc><a/><b/></doc>"
                : "HTTP/1.1 409 Conflict\r\nContent-Length: 0\r\n\r\n", true);
        BaseTest test = Phone.runDirect(Phone.named(new XcapTest("http://localhost:" + port + "/xcap/doc.xml"), 10000), 15000);
        assertEquals(3, test.state);
        assertEquals("Invalid response for XCAP PUT:HTTP/1.1 409 Conflict", test.failureMessage);
        assertEquals("NOK", Phone.extra(test, "XCAP_PUT_RESPONSE"));
    }

    @Test
    public void msrpErrorStatusOrReportOfAnotherMessageFailsAndClosesTheConnection() throws Exception {
        // The peer replies only when a chunk ends in "$", which closes an MSRP message. It copies
        // the request's second word, the transaction id, into a 403 status; the expected message
        // shows that id as cttclient12340.
        try (FakePeer peer = FakePeer.on(0, r -> r.endsWith("$") ? "MSRP " + r.split(" ")[1] + " 403 Forbidden\r\n-------x$" : null)) {
            BaseTest test = Phone.runDirect(Phone.named(new MsrpSendTest("localhost:" + peer.port()), 10000), 15000);
            assertEquals(3, test.state);
            assertEquals("Failed request , response status returned MSRP cttclient12340 403 Forbidden", test.failureMessage);
            assertEquals("NOK", Phone.extra(test, "MSRP_SEND_RESPONSE"));
            // After failing, the client must close its connection within 3 s; closedByClient
            // counts the closes the peer saw.
            Phone.waitFor("the connection to be closed", () -> peer.closedByClient.get() == 1, 3000);
        }
        // This time the SEND is accepted, but the following REPORT names Message-ID "other". That
        // REPORT must not count as the report of the message that was sent.
        try (FakePeer peer = FakePeer.on(0, r -> r.endsWith("$") ? "MSRP " + r.split(" ")[1] + " 200 OK\r\n-------x$"
                + "MSRP r1 REPORT\r\nMessage-ID: other\r\n-------r1$" : null)) {
            BaseTest test = Phone.runDirect(Phone.named(new MsrpSendTest("localhost:" + peer.port()), 10000), 15000);
            assertEquals(3, test.state);
            assertEquals("Invalid REPORT request, expected message id cttsend12340 but found other", test.failureMessage);
            Phone.waitFor("the connection to be closed", () -> peer.closedByClient.get() == 1, 3000);
        }
    }

    @Test
    public void rtspErrorStatusFailsTheDescribe() throws Exception {
        // Every request gets 404, so DESCRIBE, the first step, fails.
        int port = FakePeer.onHeaders(r -> "RTSP/1.0 404 Not Found\r\nCSeq: 1\r\n\r\n", false);
        String url = "rtsp://localhost:" + port + "/media/clip.3gp";
        BaseTest test = Phone.runDirect(Phone.named(new RtspTest(url, url), 30000), 40000);
        assertEquals(3, test.state);
        assertEquals("DESCRIBE failed", test.failureMessage);
    }

    @Test
    public void rtspSessionWithoutStreamFailsAndFreesItsListenerPorts() throws Exception {
        int port = FakePeer.onHeaders(r -> {
            // Each reply copies the request's CSeq line so it matches its request. DESCRIBE gets
            // an SDP body with one audio and one video track, and every other request gets a reply
            // carrying Session 42.
            String cseq = r.substring(r.indexOf("CSeq:")).split("\r\n")[0];
            return r.startsWith("DESCRIBE ") ? "RTSP/1.0 200 OK\r\n" + cseq + "\r\n\r\n"
                    + "m=audio 0 RTP/AVP 0\na=control:trackID=1\nm=video 0 RTP/AVP 96\na=control:trackID=2\n"
                    : "RTSP/1.0 200 OK\r\n" + cseq + "\r\nSession: 42\r\n\r\n";
        }, false);
        String url = "rtsp://localhost:" + port + "/media/clip.3gp";
        BaseTest test = Phone.runDirect(Phone.named(new RtspTest(url, url), 30000), 40000);
        assertEquals(3, test.state);
        // The peer only speaks RTSP, so no RTP ever arrives and the test fails on missing traffic.
        assertEquals("RTP audio/video traffic not received", test.failureMessage);
        // Binding a UDP port still held open throws, so opening and closing 9000 to 9003 proves
        // the test released its listeners.
        for (int p = 9000; p <= 9003; p++) {
            new DatagramSocket(p).close();
        }
    }
}
