/*
 * Drives the start-up test to failure and checks the failure message and the SMS the failure
 * sends, then resets it and runs it again. Methods run in name order because the second one
 * continues from the failed state that the first one leaves: the phone is started, the start-up
 * test is at state 3 and a server entry is chosen. Each method starts and stops its own server.
 */
package conntool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import testserver.TestServer;
import unnamed.BaseTest;
import unnamed.SettingsForm;
import unnamed.TestMenuItem;

/** A start-up test that fails: the error status, the startup-failure SMS, then reset and run again. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FailureTest {

    /**
     * Item 0 of the main menu holds the start-up test.
     */
    static BaseTest startupTest() {
        return ((TestMenuItem) Phone.item(0)).test;
    }

    @Test
    public void errorStatusFailsTheStartUpTestAndSendsTheSms() throws Exception {
        // With http.bases set to /conntool/ alone, the request from the second server entry, to
        // /backup/start, ends in the 404 that the failure message shows.
        TestServer server = Phone.server("http.bases", "/conntool/");
        try {
            Phone.start();
            SettingsForm form = (SettingsForm) Phone.current();
            form.setCorpId("ACME");
            form.setMsisdn("+4670123");
            Phone.chooseServer(1);
            Phone.waitFor("the main menu", () -> Phone.current() instanceof unnamed.TestMenuScreen);
            Phone.runStartupTest();
            // Also waits until no start-up thread remains, so later steps do not race its menu
            // rebuild.
            Phone.waitFor("the start-up test to fail", () -> startupTest().state == 3 && !Phone.fetching());

            assertEquals("/backup/start", server.startRequests.get(0).get("path"));
            assertEquals("Unable to connect to server, Problem with the server.. HTTP Response code 404",
                    startupTest().failureMessage);
            Phone.waitFor("the SMS", () -> Phone.output.indexOf("SMS to sms://+15550100: ") != -1);
            String sms = Phone.output.substring(Phone.output.indexOf("SMS to sms://+15550100: "));
            // The SMS carries the IMEI without its first five characters: "354123456789012" gives
            // "456789012".
            assertTrue(sms.contains("<sms msisdn=\"+4670123\" corpID=\"ACME\" imei=\"" + Phone.IMEI.substring(5) + "\""));
        } finally {
            server.stop();
        }
    }

    @Test
    public void unreachableServerFailsTooAndTheResetTestRunsAgain() throws Exception {
        Phone.key(-5); // the start-up test, failed: activating it does nothing
        assertEquals(3, startupTest().state);
        Phone.key(-7);
        Phone.select("Settings");
        Phone.waitFor("the settings", () -> Phone.current() instanceof SettingsForm);
        // Server 0 with no server started yet gives the unreachable case.
        Phone.chooseServer(0);
        Phone.waitFor("the main menu", () -> Phone.current() instanceof unnamed.TestMenuScreen);
        Phone.key(-7);
        Phone.select("Reset failed test");
        // Resetting sets the state back to 0 at once, before the popup is dismissed.
        assertEquals(0, startupTest().state);
        Phone.dismissPopup();

        Phone.runStartupTest(); // no server at all
        Phone.waitFor("the start-up test to fail", () -> startupTest().state == 3 && !Phone.fetching());
        assertTrue(startupTest().failureMessage.startsWith("Unable to connect to server, "));

        Phone.key(-7);
        Phone.select("Reset failed test");
        Phone.dismissPopup();
        // A server on its default settings serves /conntool/, the path that server 0 requests, so
        // this run gets a session.
        TestServer server = Phone.server();
        try {
            Phone.runStartupTest();
            Phone.waitForSessionMenu();
            assertEquals("/conntool/start", server.startRequests.get(0).get("path"));
        } finally {
            server.stop();
        }
    }
}
