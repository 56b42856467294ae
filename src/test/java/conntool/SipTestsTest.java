/*
 * Runs each SIP test from the session menu against a shared test server and checks both the test's
 * own result and what the server saw. The server is started and a session opened once for the
 * whole class, and the server is stopped after the last test. Each test goes through passes, which
 * checks the test's state and the server events added while it ran, then returns the test so its
 * extras can be checked.
 */
package conntool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import testserver.TestServer;
import unnamed.BaseTest;

/** Each SIP test, selected on the session menu, passes against the server's SIP service. */
public class SipTestsTest {

    static TestServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Phone.server();
        Phone.openSession();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Fails unless the finished test is in state 2, with the test's failureMessage in the
     * assertion text; otherwise returns the test for further checks.
     */
    static BaseTest passes(String name, String transport) {
        // Events from earlier tests stay in server.events, so only the entries after this index
        // belong to this run.
        int before = server.events.size();
        BaseTest test = Phone.runTest(name, 60000);
        assertEquals(name + ": " + test.failureMessage, 2, test.state);
        String events = String.join(",", server.events.subList(before, server.events.size()));
        String rounds = "SIP REGISTER " + transport + ",SIP SUBSCRIBE " + transport;
        // For "tcp" the text looked for is "SIP REGISTER tcp,SIP SUBSCRIBE tcp,SIP REGISTER
        // tcp,SIP SUBSCRIBE tcp", so both rounds must follow each other with no other event
        // between them; the whole event list is the failure message.
        assertTrue(events, events.contains(rounds + "," + rounds));
        return test;
    }

    @Test
    public void sipOverTcpSocketsRegistersAndSubscribesTwice() {
        BaseTest test = passes("SIP over TCP socket", "tcp");
        assertEquals("YES", Phone.extra(test, "TCP_SIP_MESSAGE_RECEIVED"));
        assertEquals("NO", Phone.extra(test, "ALG_DETECTED"));
        // Only a non-negative number is required; a value that is not a number fails with
        // NumberFormatException.
        assertTrue(Long.parseLong(Phone.extra(test, "TCP_SIP_AVERAGE_TIME_REGISTER")) >= 0);
    }

    @Test
    public void sipOverUdpSocketsSeesItsHeadersComeBack() {
        BaseTest test = passes("SIP over UDP socket", "udp");
        assertEquals("YES", Phone.extra(test, "UDP_SIP_MESSAGE_SENT"));
        assertEquals("NO", Phone.extra(test, "ALG_DETECTED"));
    }

    @Test
    public void sipOverJsr180TcpFindsNoAlg() {
        BaseTest test = passes("SIP JSR-180 TCP", "tcp");
        assertEquals("NO", Phone.extra(test, "ALG_DETECTED"));
        assertTrue(Phone.extra(test, "JSR_TCP_SIP_MAX_TIME_SUBSCRIBE") != null);
    }

    @Test
    public void sipOverJsr180UdpFindsNoAlg() {
        BaseTest test = passes("SIP JSR-180 UDP", "udp");
        assertEquals("NO", Phone.extra(test, "ALG_DETECTED"));
    }

    @Test
    public void algCircumventionOverTcpComparesTheReflectedHeaders() {
        BaseTest test = passes("SIP ALG circumvention TCP", "tcp");
        assertEquals("NO", Phone.extra(test, "ALG_CIRCUMVENTED"));
    }

    @Test
    public void algCircumventionOverUdpComparesTheReflectedHeaders() {
        BaseTest test = passes("SIP ALG circumvention UDP", "udp");
        assertEquals("NO", Phone.extra(test, "ALG_CIRCUMVENTED"));
    }
}
