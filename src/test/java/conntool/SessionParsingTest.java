/*
 * Makes the test server build a session document from settings that name every type in TYPES, then
 * parses it with the MIDlet's handler. Each parsed object is checked in order for its class, type
 * number, result id, name and description. The last type also gets a custom timeout, which must
 * reach its object.
 */
package conntool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.Test;

import testserver.TestServer;
import unnamed.BaseTest;
import unnamed.TestConfigHandler;
import unnamed.TestList;

/** The session document the server hands out, as the MIDlet reads it: one test object per type. */
public class SessionParsingTest {

    /**
     * Each row holds a session type, the class it must become, and its type number. Row order is
     * document order, so row i gets result id i + 1. Several types share a class; SIP and
     * TCP_SIP_SOCKET both become SipTcpSocketTest.
     */
    private static final Object[][] TYPES = {
        {"HTTP_DWNLD_SMALL", "HttpDownloadTest", 1}, {"HTTP_DWNLD_BIG", "HttpDownloadTest", 1},
        {"RTSP", "RtspTest", 2}, {"UDP", "UdpEchoTest", 4}, {"UDP_NAT", "UdpNatTask", 4},
        {"UDP_FIREWALL", "UdpFirewallTest", 4}, {"TCP_NAT", "TcpNatTest", 6}, {"TCP_FIREWALL", "TcpFirewallTest", 6},
        {"SIP", "SipTcpSocketTest", 3}, {"TCP_SIP_SOCKET", "SipTcpSocketTest", 3}, {"UDP_SIP_SOCKET", "SipUdpTest", 3},
        {"TCP_SIP_JSR180", "SipTransportTest", 3}, {"UDP_SIP_JSR180", "SipTransportTest", 3},
        {"TCP_SIP_ALG_CIRCUMVENTION", "SipTcpAlgTest", 3}, {"UDP_SIP_ALG_CIRCUMVENTION", "SipAlgCircumventionTest", 3},
        {"MSRP", "MsrpSendTest", 7}, {"XCAP", "XcapTest", 7},
        {"TCP_TIMEOUT", "ConnectionTimeoutTest", 6}, {"UDP_TIMEOUT", "ConnectionTimeoutTest", 4},
    };

    @Test
    public void everyTestTypeOfTheSessionBecomesItsTest() throws Exception {
        Phone.startWithSettings();
        StringBuilder types = new StringBuilder();
        for (Object[] t : TYPES) {
            // The first name gets no leading comma, so the list reads
            // "HTTP_DWNLD_SMALL,HTTP_DWNLD_BIG,...".
            types.append(types.length() == 0 ? "" : ",").append(t[0]);
        }
        Properties settings = Phone.settings("tests", types.toString(), "UDP_TIMEOUT.timeout", "1234");
        String document = new TestServer(settings).sessionDocument("S9", "1.0.0");

        TestConfigHandler handler = new TestConfigHandler();
        handler.parse(new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8)));
        TestList session = handler.getSessionInfo();

        assertEquals("S9", session.name);
        assertEquals(TYPES.length, session.getCount());
        for (int i = 0; i < TYPES.length; i++) {
            BaseTest test = session.getTest(i);
            assertEquals((String) TYPES[i][0], "unnamed." + TYPES[i][1], test.getClass().getName());
            assertEquals((String) TYPES[i][0], (int) (Integer) TYPES[i][2], test.type);
            assertEquals(Integer.toString(i + 1), test.resultId);
            // Without a ".name" setting the type string itself is the expected name.
            assertEquals(settings.getProperty(TYPES[i][0] + ".name", (String) TYPES[i][0]), test.name);
            assertEquals(test.name, test.description);
        }
        // The last row is UDP_TIMEOUT, whose timeout was set to 1234 in the settings.
        assertEquals(1234, session.getTest(TYPES.length - 1).timeout);
        // binding timeout tests are left out of "Run all tests" while the Settings say "individually"
        assertTrue(session.getTest(TYPES.length - 1).runIndividually);
        // HTTP_DWNLD_SMALL, the first row, is not a binding timeout test, so Run all includes it.
        assertFalse(session.getTest(0).runIndividually);
    }
}
