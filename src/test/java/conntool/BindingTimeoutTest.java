/*
 * Checks the binding timeout tests against a server set to answer each probe after the delays it
 * is given. Methods run in name order, so the z-prefixed run-all case comes last: it changes the
 * settings the other two rely on. All three share one server and one session opened before the
 * first test.
 */
package conntool;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import testserver.TestServer;
import unnamed.BaseTest;

/** The binding timeout tests: the server answers each probe after the delay it names. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BindingTimeoutTest {

    static TestServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Overrides come in key, value pairs: one TCP delay of 0 and the UDP delays 1 and 2.
        server = Phone.server("tests", "TCP_NAT,TCP_TIMEOUT,UDP_TIMEOUT", "TCP_TIMEOUT.delays", "0", "UDP_TIMEOUT.delays", "1,2");
        Phone.openSession();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void tcpBindingHoldsForTheDelay() {
        BaseTest test = Phone.runTest("TCP binding timeout", 240000);
        assertEquals(2, test.state);
        assertEquals("0", Phone.extra(test, "TCP_BINDING_SUCCESS"));
    }

    @Test
    public void udpBindingHoldsForEachDelay() {
        BaseTest test = Phone.runTest("UDP binding timeout", 240000);
        assertEquals(2, test.state);
        // The extra lists each delay the binding held for, matching the configured "1,2".
        assertEquals("1,2", Phone.extra(test, "UDP_BINDING_SUCCESS"));
    }

    @Test
    public void zRunAllTakesTheBindingTestsSetToRunThere() throws Exception {
        Phone.changeSettings(form -> form.setTcpMode("A"));
        Phone.runTest("TCP NAT", 20000); // fetches a session under the new settings
        Phone.dismissPopup();
        Phone.waitForSessionMenu();
        Phone.select("Run all tests");
        Phone.waitFor("the run", () -> Phone.test("TCP binding timeout").state == 2, 240000);
        // State 0 shows Run all never started the UDP binding test under the changed settings.
        assertEquals(0, Phone.test("UDP binding timeout").state);
    }
}
