package conntool;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import testserver.TestServer;
import unnamed.BaseTest;

/**
 * A test object run a second time in its session, as the menu offers it: alone and then by "Run
 * all tests", or reset after a timed-out run and then run by "Run all tests". The second run gives
 * the first run's result.
 */
public class RerunTest {

    /** Runs the session shown with "Run all tests" and waits for its results to be posted. */
    static void runAll() throws Exception {
        Phone.dismissPopup();
        Phone.select("Run all tests");
        Phone.waitFor("the results", Phone::popupShown, 60000);
        assertEquals("Results have been sent to the server.", Phone.popupText());
    }

    /** Resets the failed test with this name through its menu. */
    static void reset(String name) {
        Phone.dismissPopup();
        Phone.moveTo(name);
        // Key -7 opens the selected test's More menu, as in SessionJobsTest.more.
        Phone.key(-7);
        Phone.select("Reset failed test");
        Phone.dismissPopup();
    }

    @Test
    public void aSecondRunInTheSessionGivesTheFirstRunsResult() throws Exception {
        // The server echoes after 3 s, past UDP echo's 1 s watchdog.
        TestServer server = Phone.server("tests", "UDP_TIMEOUT,UDP", "UDP_TIMEOUT.delays", "1",
                "UDP.delays", "3", "UDP.timeout", "1000");
        try {
            Phone.openSession();
            Phone.changeSettings(form -> form.setUdpMode("A")); // UDP binding timeout runs under Run all too

            BaseTest binding = Phone.runTest("UDP binding timeout", 60000);
            // The binding test run alone succeeds. After Run all the same object still shows state
            // 2 and the same value.
            assertEquals("1", Phone.extra(binding, "UDP_BINDING_SUCCESS"));
            runAll();
            assertEquals(2, binding.state);
            assertEquals("1", Phone.extra(binding, "UDP_BINDING_SUCCESS"));

            // UDP echo timed out under Run all. A watchdog's timer thread outlives its test, and
            // too many threads would hold UDP binding timeout back, so it stays out of Run all now.
            Phone.changeSettings(form -> form.setUdpMode("I"));
            reset("UDP echo"); // selecting it fetches a new session
            BaseTest echo = Phone.runTest("UDP echo", 20000);
            // The whole result string is kept so the rerun can be compared to it, not just the
            // state.
            String first = echo.toString();
            assertEquals("Test timed out after 1000 ms", echo.failureMessage);
            // Reset again so Run all includes it. The report string must then match the first run
            // exactly.
            reset("UDP echo");
            runAll();
            assertEquals(3, echo.state);
            assertEquals(first, echo.toString());
        } finally {
            server.stop();
        }
    }
}
