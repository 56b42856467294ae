/*
 * Runs each network test from the session menu against one shared server and checks that it passes
 * with the extras and server events of a real exchange. The server starts once for the class with
 * UDP delays 0 and 1, and a session is opened before the first test. Each test goes through
 * Phone.runTest, which fetches a fresh session and waits until the results have been posted. The
 * passes helper puts the failure message into the assertion text, so a failing test shows why it
 * failed. RTSP is the one test expected to end Failed, and its case checks the order of the
 * requests instead.
 */
package conntool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import testserver.TestServer;
import unnamed.BaseTest;

/** Each network test, selected on the session menu, passes against the server with the extras of the real exchange. */
public class NetworkTestsTest {

    static TestServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Phone.server("UDP.delays", "0,1");
        Phone.openSession();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * State 2 is a pass; a timeout or failure shows up here with its message.
     */
    static BaseTest passes(String name) {
        BaseTest test = Phone.runTest(name, 60000);
        assertEquals(name + ": " + test.failureMessage, 2, test.state);
        return test;
    }

    @Test
    public void httpDownloadGetsTheBodyAndMeasuresTheBitrate() {
        BaseTest test = passes("HTTP download big");
        assertEquals("8080", Phone.extra(test, "portNumber"));
        assertTrue(Phone.extra(test, "xtra_bitrate").endsWith(" kbps"));
        // Phone.session() is read after the run, so it names the session that was fetched again
        // for this download.
        assertTrue(server.events.contains("DOWNLOAD 400000 bytes for session " + Phone.session()));
    }

    @Test
    public void udpEchoGetsEachDelayEchoedAfterThatDelay() {
        passes("UDP echo");
        // (?s) lets .* span the joined lines; the echo of '1' has to arrive 1000 ms later, the
        // second configured delay.
        assertTrue(String.join("\n", server.events).matches("(?s).*UDP ECHO '1' from \\d+ after 1000 ms.*"));
    }

    @Test
    public void udpNatReportsTheAddressTheServerSaw() {
        BaseTest test = passes("UDP NAT");
        // The server sees the client's own source port on loopback, so the two ports match and no
        // port translation is reported.
        assertEquals(Phone.extra(test, "CLIENT_SOURCE_PORT_RETRIEVED"), Phone.extra(test, "CLIENT_PUBLIC_PORT_RETRIEVED"));
        assertEquals("127.0.0.1", Phone.extra(test, "CLIENT_PUBLIC_IP_RETRIEVED"));
        assertEquals("NO", Phone.extra(test, "UDP_PAT_DETECTED"));
    }

    @Test
    public void tcpNatReportsTheAddressTheServerSaw() {
        BaseTest test = passes("TCP NAT");
        assertEquals(Phone.extra(test, "CLIENT_SOURCE_PORT_RETRIEVED"), Phone.extra(test, "CLIENT_PUBLIC_PORT_RETRIEVED"));
        assertEquals("NO", Phone.extra(test, "TCP_PAT_DETECTED"));
    }

    @Test
    public void udpFirewallGetsTheServersMessage() {
        BaseTest test = passes("UDP firewall");
        assertEquals("NO", Phone.extra(test, "FW_DETECTED"));
        assertEquals("EFT/1.0 200 OK", Phone.extra(test, "UDP_FW_CONTROL_RESPONSE"));
        assertTrue(Phone.extra(test, "UDP_MESSAGE_RECEIVED").startsWith("If you receive this"));
    }

    @Test
    public void tcpFirewallGetsTheServersConnection() {
        BaseTest test = passes("TCP firewall");
        assertEquals("NO", Phone.extra(test, "FW_DETECTED"));
        assertEquals("No Timeout", Phone.extra(test, "TCP_CONNECTION_TIMEOUT"));
    }

    @Test
    public void xcapPutsGetsAndDeletesAnElement() {
        BaseTest test = passes("XCAP");
        assertEquals("OK", Phone.extra(test, "XCAP_DOCUMENTED_UPDATED"));
        assertEquals("OK", Phone.extra(test, "XCAP_DELETE_DOCUMENTED_UPDATED"));
        // The exact PUT path has to appear among the server's events.
        assertTrue(server.events.contains("XCAP PUT /xcap/ctt-tests/users/ctt/index.xml/~~/ctt-tests/*[3]"));
    }

    @Test
    public void msrpSendGetsItsOkAndReport() {
        BaseTest test = passes("MSRP");
        assertEquals("OK", Phone.extra(test, "MSRP_REPORT_REQUEST_VALID"));
        assertTrue(server.events.contains("MSRP SEND cttsend12341"));
    }

    @Test
    public void rtspRunsTheWholeSessionThenEndsWithItsOwnMessage() {
        // RTSP ends at state 3 even against the server, so the checks are its failure text and the
        // requests the server logged.
        BaseTest test = Phone.runTest("RTSP streaming", 60000);
        assertEquals(3, test.state);
        assertTrue(test.failureMessage.startsWith("Reason for failure can be bad connectivity"));
        assertEquals("5554", Phone.extra(test, "portNumber"));
        // The filter runs on a copy of the event list and keeps only the RTSP entries.
        String events = new ArrayList<>(server.events).stream().filter(event -> event.startsWith("RTSP "))
                .collect(Collectors.joining(","));
        // contains, not equals, allows other RTSP events around this run, as long as the six
        // requests appear in this order.
        assertTrue(events, events.contains("RTSP DESCRIBE,RTSP SETUP trackID=1,RTSP SETUP trackID=2,RTSP PLAY,"
                + "RTSP PAUSE,RTSP TEARDOWN"));
    }
}
