package conntool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import testserver.TestServer;
import unnamed.BaseTest;
import unnamed.TestConfigHandler;
import unnamed.TestList;

/** With the server gone, each network test of a session ends Failed with its own message (a pattern). */
public class NetworkFailuresTest {

    static TestList sessionWithoutServer(String tests) throws Exception {
        Phone.startWithSettings();
        // The server is built only for its session document and never started, so every connection
        // meets a closed port. The 6000 ms timeout keeps each test's wait short.
        String document = new TestServer(Phone.settings("tests", tests, "timeout", "6000")).sessionDocument("S1", "1.0.0");
        TestConfigHandler handler = new TestConfigHandler();
        handler.parse(new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8)));
        return handler.getSessionInfo();
    }

    @Test
    public void eachTestFailsWithItsMessage() throws Exception {
        TestList session = sessionWithoutServer("HTTP_DWNLD_SMALL,UDP,UDP_NAT,UDP_FIREWALL,TCP_NAT,TCP_FIREWALL,XCAP,MSRP,RTSP");
        // Patterns in the order of the tests above. String.matches tests the whole message, and a
        // null skips the check.
        String[] messages = {
            "Connection refused",
            // the refused port is met by the second send or by the receiver, whichever comes first
            "(Could not send UDP msg <0>|Unable to receive UDP data), null",
            "UDP NAT request failed",
            null, // the closed listener's "Socket closed" may replace it; the extra tells
            "Failed to connect to server at localhost:7003",
            null, // the listener's own error may come first; the extra tells
            "Connection refused",
            "Unable to open TCP connection socket://localhost:7006, Connection refused",
            "Unable to open connection to server",
        };
        for (int i = 0; i < session.getCount(); i++) {
            // Runs each test directly, as the menu would run it, with 30 s for the failure to
            // show.
            BaseTest test = Phone.runDirect(session.getTest(i), 30000);
            assertEquals(test.name, 3, test.state);
            if (messages[i] != null) {
                assertTrue(test.name + ": " + test.failureMessage, test.failureMessage.matches(messages[i]));
            }
        }
        // Tests 3 and 5 are UDP_FIREWALL and TCP_FIREWALL in the list above.
        assertEquals("Failed to connect to server for startup notification",
                Phone.extra(session.getTest(3), "UDP_FW_STARTUP_ERROR"));
        assertEquals("Failed to connect to server for startup notification",
                Phone.extra(session.getTest(5), "TCP_FW_STARTUP_ERROR"));
    }
}
