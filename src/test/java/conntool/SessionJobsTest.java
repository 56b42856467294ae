/*
 * Drives the phone's session menu against one local test server that all cases share, started
 * before the class and stopped after it. The cases run a single test and follow its report, and
 * try to start a second test while one is running. They also draw the menu in a view too short for
 * two rows, and walk the More menu entries, ending with a change of server in the settings.
 */
package conntool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ericsson.emtv.conntool.ConnClient;

import testserver.TestServer;
import unnamed.BaseTest;
import unnamed.SettingsForm;

/** Jobs on the session menu: run one test and post its results, one test at a time, the More menu. */
public class SessionJobsTest {

    /**
     * Shared by every case, which read its start requests and posted reports, so counts are taken
     * as differences.
     */
    static TestServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Phone.server();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void runningOneTestFetchesTheSessionAgainAndPostsItsResults() throws Exception {
        Phone.openSession();
        // Running one test must fetch the session again, adding exactly one start request.
        int starts = server.startRequests.size();
        BaseTest test = Phone.runTest("TCP NAT", 20000);

        assertEquals(2, test.state);
        assertEquals(starts + 1, server.startRequests.size());
        String session = ConnClient.getInstance().getTestRunner().session.name;
        // Reports are keyed by session name, so the name is read after the run, from the
        // re-fetched session.
        Phone.waitFor("the results", () -> server.reports.containsKey(session));
        List<String> documents = server.reports.get(session);
        assertEquals(1, documents.size());
        assertTrue(documents.get(0).contains("<result id=\"6\" type=\"6\" name=\"TCP NAT\" status=\"success\""));
        assertEquals("Results have been sent to the server.", Phone.popupText());
        Phone.dismissPopup();
    }

    @Test
    public void anotherTestCannotStartWhileOneIsRunning() throws Exception {
        Phone.openSession();
        final unnamed.TestList before = ConnClient.getInstance().getTestRunner().session;
        Phone.select("UDP echo");
        // The session object changes once the test fetches it again, and state 1 marks a running
        // test. Both must hold before the second choice is tried.
        Phone.waitFor("UDP echo to run", () -> ConnClient.getInstance().getTestRunner().session != before
                && Phone.test("UDP echo").state == 1);
        Phone.waitForSessionMenu();
        int starts = server.startRequests.size();
        // Choosing MSRP while UDP echo runs must neither start it nor fetch a session.
        Phone.select("MSRP");
        assertEquals(0, Phone.test("MSRP").state);
        assertEquals(starts, server.startRequests.size());
        Phone.waitFor("UDP echo to end", () -> Phone.test("UDP echo").state > 1 && Phone.popupShown(), 30000);
        Phone.dismissPopup();
    }

    @Test
    public void sessionMenuDrawsWhereOnlyOneRowFits() throws Exception {
        Phone.openSession();
        unnamed.SelectionList list = Phone.menu().currentMenu;
        Phone.moveTo(list.get(0).label);
        // A row is the item height plus 2. The view height gives the list, which starts at 60,
        // room for one full row and half another, plus 15. The case passes if drawing completes
        // without throwing.
        int row = 2 + list.get(0).getHeight();
        unnamed.MenuView view = new unnamed.MenuView(list, 176, 60 + row + row / 2 + 15);
        view.drawItemList(javax.microedition.lcdui.Image.createImage(176, 220).getGraphics(), list, 8, 60, 2);
    }

    /** Opens the More menu of the selected test and picks an entry. */
    private static void more(String entry) {
        // Key code -7 opens the More menu of the selected item.
        Phone.key(-7);
        Phone.select(entry);
    }

    @Test
    public void moreMenuTellsAboutTheProgramAndTheTestAndChangesTheServer() throws Exception {
        Phone.openSession();
        // Running XCAP fetches the session again, so the menu must be back before More is opened.
        Phone.select("XCAP"); // a test ends, and the session menu is fetched again
        Phone.waitFor("XCAP to end", () -> Phone.test("XCAP").state > 1 && Phone.popupShown(), 20000);
        Phone.dismissPopup();
        Phone.waitForSessionMenu();

        more("About");
        assertEquals("Connectivity Tester version: 1.0.0", Phone.popupText());
        Phone.dismissPopup();

        Phone.moveTo("HTTP download small");
        more("Show test details");
        assertEquals("Name: HTTP download small Id: 1 State: Not started", Phone.popupText());
        Phone.dismissPopup();
        // A test that never started cannot be reset, so the popup adds the reason to the test's
        // details.
        more("Reset failed test");
        assertEquals("Name: HTTP download small Id: 1 State: Not started Reset not available: Not started",
                Phone.popupText());
        Phone.dismissPopup();

        more("Settings");
        Phone.waitFor("the settings", () -> Phone.current() instanceof SettingsForm);
        // Choosing the second server should send the next run's start request to the /backup/start
        // path.
        Phone.chooseServer(1);
        Phone.waitFor("the menu", () -> !(Phone.current() instanceof SettingsForm));
        assertEquals(2, Phone.runTest("HTTP download small", 20000).state);
        assertEquals("/backup/start", server.startRequests.get(server.startRequests.size() - 1).get("path"));
    }
}
