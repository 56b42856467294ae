/*
 * Checks that Exit ends the MIDlet while a test is still running and that the stopped test reports
 * nothing afterwards. The test starts RTSP streaming, waits until it is running in the newly
 * fetched session, then exits from the menu.
 */
package conntool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.ericsson.emtv.conntool.ConnClient;

import testserver.TestServer;
import unnamed.BaseTest;

public class ExitTest {

    @Test
    public void exitStopsTheRunningTestAndEndsTheMidlet() throws Exception {
        TestServer server = Phone.server();
        try {
            Phone.openSession();
            ConnClient midlet = ConnClient.getInstance();
            final unnamed.TestList before = midlet.getTestRunner().session;
            Phone.select("RTSP streaming");
            // Selecting a test fetches the session again, so the test must be found in a session
            // other than before.
            Phone.waitFor("RTSP to run", () -> midlet.getTestRunner().session != before
                    && Phone.test("RTSP streaming").state == 1);
            BaseTest rtsp = Phone.test("RTSP streaming");
            Phone.waitForSessionMenu();
            // The right soft key opens the menu that holds Exit.
            Phone.key(-7);
            Phone.select("Exit");

            Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
            assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
            // State 1 after six seconds shows the stopped test recorded no pass or failure.
            Thread.sleep(6000);
            assertEquals("a stopped test reports nothing", 1, rtsp.state);
        } finally {
            server.stop();
        }
    }
}
