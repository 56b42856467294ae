/*
 * Runs the SIP test objects directly against local fake peers: TCP peers from FakePeer, and UDP
 * peers built from a DatagramSocket and a thread. The peers echo the request with one header or
 * the body changed, send an error status, or stay silent, and each case checks the resulting
 * state, failure message and extra values. okWith builds most replies, so a case changes a single
 * thing and sees how the test reads it.
 */
package conntool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.InputSource;

import unnamed.BaseTest;
import unnamed.SipTcpAlgTest;
import unnamed.SipTcpSocketTest;
import unnamed.SipTransportTest;
import unnamed.SipUdpTest;
import unnamed.TestList;

/** How the SIP tests take a missing server, answers that do not match, error statuses and silence. */
public class SipRulesTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.startWithSettings();
    }

    /** A 200 OK that copies the request's headers, with one header line replaced. */
    static String okWith(String request, String header, String line) {
        // The reply starts as a 200 status and collects the request's header lines in their order.
        StringBuilder reply = new StringBuilder("SIP/2.0 200 OK\r\n");
        for (String l : request.split("\r\n")) {
            // Only lines with a colon are copied, and Content-Length is dropped because a single
            // zero length is written at the end.
            if (l.contains(":") && !l.startsWith("Content-Length")) {
                // The line is compared in lower case, so header must be given in lower case;
                // "call-id" matches "Call-ID: x" and swaps in the given line. A prefix that starts
                // no line, like "-" below, copies every line unchanged.
                reply.append(l.toLowerCase().startsWith(header) ? line : l).append("\r\n");
            }
        }
        return reply.append("Content-Length: 0\r\n\r\n").toString();
    }

    @Test
    public void withoutTheServerEachSipTestFailsWithItsMessage() throws Exception {
        // The three tests run in list order, so messages[i] belongs to the i-th type. The two TCP
        // tests fail on the refused connection, and the UDP one waits out its 6000 ms.
        TestList session = NetworkFailuresTest.sessionWithoutServer("TCP_SIP_SOCKET,TCP_SIP_JSR180,UDP_SIP_JSR180");
        String[] messages = {
            "Unable to open TCP connection localhost:5060, Connection refused",
            "Connection refused",
            "Test timed out after 6000 ms", // no answer comes over UDP
        };
        for (int i = 0; i < session.getCount(); i++) {
            BaseTest test = Phone.runDirect(session.getTest(i), 30000);
            assertEquals(test.name, 3, test.state);
            assertEquals(test.name, messages[i], test.failureMessage);
        }
        // The TCP socket test records that its message was never sent.
        assertEquals("NO", Phone.extra(session.getTest(0), "TCP_SIP_MESSAGE_SENT"));
    }

    @Test
    public void anotherCallIdInTheAnswerMeansAnAlg() throws Exception {
        // The answer echoes the request but with a rewritten Call-ID, which the test reads as an
        // ALG while still passing.
        int port = FakePeer.onHeaders(r -> okWith(r, "call-id", "Call-ID: rewritten@10.0.0.1"), false);
        BaseTest test = Phone.runDirect(Phone.named(new SipTcpSocketTest("sip://localhost:" + port, "S1"), 10000), 15000);
        assertEquals(2, test.state);
        assertEquals("YES", Phone.extra(test, "ALG_DETECTED"));
    }

    @Test
    public void bodyOfSeveralLinesIsReadToItsLength() throws Exception {
        // Swaps the empty body for a 12-byte body of two lines: "v=0\r\n" is 5 bytes and
        // "o=ctt\r\n" is 7. Reading by the length takes both lines.
        int port = FakePeer.onHeaders(r -> okWith(r, "-", "").replace("Content-Length: 0\r\n\r\n",
                "Content-Length: 12\r\n\r\nv=0\r\no=ctt\r\n"), false);
        BaseTest test = Phone.runDirect(Phone.named(new SipTcpSocketTest("sip://localhost:" + port, "S1"), 10000), 15000);
        assertEquals(test.failureMessage, 2, test.state);
    }

    @Test
    public void rewrittenViaMeansTheAlgWasNotCircumvented() throws Exception {
        // A Via unlike the one sent shows the request was still rewritten, so the test passes with
        // circumvention "NO".
        int port = FakePeer.onHeaders(r -> okWith(r, "via", "Via: SIP/2.0/TCP 10.0.0.1:5060;branch=z9hG4bKalg"), false);
        BaseTest test = Phone.runDirect(Phone.named(new SipTcpAlgTest("sip://localhost:" + port, "S1"), 10000), 15000);
        assertEquals(2, test.state);
        assertEquals("NO", Phone.extra(test, "ALG_CIRCUMVENTED"));
    }

    @Test
    public void udpAnswerWithAFoldedLineIsRead() throws Exception {
        // Bound to any free port. The thread echoes each datagram as a 200 with an added Subject
        // header folded onto a second line, " b", which the test must read without failing.
        // ISO-8859-1 maps each byte to one char and back, and the thread ends when receive throws
        // after the socket closes.
        try (DatagramSocket peer = new DatagramSocket()) {
            new Thread(() -> {
                try {
                    while (true) {
                        DatagramPacket request = new DatagramPacket(new byte[2000], 2000);
                        peer.receive(request);
                        byte[] reply = okWith(new String(request.getData(), 0, request.getLength(), StandardCharsets.ISO_8859_1), "-", "")
                                .replace("SIP/2.0 200 OK\r\n", "SIP/2.0 200 OK\r\nSubject: a\r\n b\r\n").getBytes(StandardCharsets.ISO_8859_1);
                        peer.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                    }
                } catch (Exception e) {
                }
            }).start();
            BaseTest test = Phone.runDirect(Phone.named(new SipUdpTest("sip://localhost:" + peer.getLocalPort(), "S1"), 10000), 15000);
            assertEquals(test.failureMessage, 2, test.state);
        }
    }

    @Test
    public void answerOfAnotherCseqIsNotTheResponse() throws Exception {
        // The peer listens on 5060 and answers each complete header block with CSeq 99, which
        // matches no request. REGISTER never gets its response, so the test fails.
        try (FakePeer peer = FakePeer.on(5060, r -> r.endsWith("\r\n\r\n") ? okWith(r, "cseq", "CSeq: 99 OPTIONS") : null)) {
            BaseTest test = Phone.runDirect(Phone.named(new SipTransportTest("sip://localhost:5060", "S1", "TCP"), 30000), 40000);
            assertEquals(3, test.state);
            assertEquals("SIP TCP Test failed for REGISTER", test.failureMessage);
        }
    }

    @Test
    public void errorStatusFailsTheRequest() throws Exception {
        // Every request gets 403, and the failure message must begin with that status line.
        int port = FakePeer.onHeaders(r -> "SIP/2.0 403 Forbidden\r\nFrom: <sip:ctt@localhost>\r\nContent-Length: 0\r\n\r\n", false);
        BaseTest test = Phone.runDirect(Phone.named(new SipTcpSocketTest("sip://localhost:" + port, "S1"), 10000), 15000);
        assertEquals(3, test.state);
        assertTrue(test.failureMessage, test.failureMessage.startsWith(
                "Invalid response from server for SIP method: register, response is SIP/2.0 403 Forbidden"));
        // the result element of the report stays well-formed XML
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(test.toString())));
    }

    @Test
    public void silenceTimesTheTestOut() throws Exception {
        // The peer takes one datagram and never answers, so the test records the message as sent
        // and times out after its 3000 ms.
        try (DatagramSocket silent = new DatagramSocket()) {
            new Thread(() -> {
                try {
                    silent.receive(new DatagramPacket(new byte[2000], 2000));
                } catch (Exception e) {
                }
            }).start();
            BaseTest test = Phone.runDirect(Phone.named(new SipUdpTest("sip://localhost:" + silent.getLocalPort(), "S1"), 3000), 10000);
            assertEquals(3, test.state);
            assertEquals("Test timed out after 3000 ms", test.failureMessage);
            assertEquals("YES", Phone.extra(test, "UDP_SIP_MESSAGE_SENT"));
        }
    }
}
