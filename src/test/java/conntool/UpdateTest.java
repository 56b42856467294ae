/*
 * Checks the update offer. A server made for this test alone announces version 2.0.0 and an update
 * URL. After the start-up test the MIDlet offers the download, and choosing OK hands that URL to
 * the phone as a platform request. The MIDlet bridge then no longer holds this MIDlet as current.
 * The server is stopped in finally, even when an assertion fails.
 */
package conntool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.ericsson.emtv.conntool.ConnClient;

import testserver.TestServer;

public class UpdateTest {

    @Test
    public void newerVersionOffersTheDownloadAndOkHandsItToThePhone() throws Exception {
        TestServer server = Phone.server("latest.version", "2.0.0", "update.url", "http://localhost:8080/ConnClient-2.jad");
        try {
            ConnClient midlet = Phone.startWithSettings();
            Phone.runStartupTest();
            Phone.waitFor("the update offer", () -> Phone.popupShown() && ConnClient.getInstance().getTestRunner().session != null);
            assertEquals("Connectivity Tester New version: 2.0.0  Start download?", Phone.popupText());
            Phone.key(-3); // from Cancel to OK
            Phone.key(-5);

            Phone.waitFor("the platform request", () -> Phone.output.indexOf(
                    "MIDlet requests that the device handle the following URL: http://localhost:8080/ConnClient-2.jad") != -1);
            Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
            assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        } finally {
            server.stop();
        }
    }
}
