/*
 * Drives the emulated MIDlet through its first start and its start-up test against one test server
 * shared by both tests. The tests run in name order, so the settings-form test comes first. The
 * second test starts with stored settings, answers yes to the label prompt and types a label. It
 * then checks the last request the server got on /conntool/start and the session menu against the
 * server's session document.
 */
package conntool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ericsson.emtv.conntool.ConnClient;

import testserver.TestServer;
import unnamed.ListItem;
import unnamed.SettingsForm;
import unnamed.TestMenuScreen;
import unnamed.TitleInputBox;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {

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
    public void firstStartAsksForSettingsThenShowsTheMainMenu() throws Exception {
        ConnClient midlet = Phone.start();
        assertTrue(Phone.current() instanceof SettingsForm);

        SettingsForm form = (SettingsForm) Phone.current();
        form.setCorpId("ACME");
        form.setMsisdn("+4670123");
        Phone.command("Save");

        Phone.waitFor("the main menu", () -> Phone.current() instanceof TestMenuScreen);
        ListItem first = ((TestMenuScreen) Phone.current()).currentMenu.get(0);
        assertEquals("Start up test", first.label);
        // Stored settings 0 to 4 hold the corp id, the MSISDN, the IMEI, the server URL and "I".
        // The test typed only the first two.
        assertEquals("ACME", midlet.getSettings().getValue(0));
        assertEquals("+4670123", midlet.getSettings().getValue(1));
        assertEquals(Phone.IMEI, midlet.getSettings().getValue(2));
        assertEquals("http://localhost:8080/conntool/", midlet.getSettings().getValue(3));
        assertEquals("I", midlet.getSettings().getValue(4));
    }

    @Test
    public void startUpTestSendsTheClientDetailsAndLabelThenListsTheSessionTests() throws Exception {
        Phone.startWithSettings();
        Phone.select("Start up test");
        assertTrue(Phone.popupText().startsWith("Do you want to input a test label"));
        Phone.key(-5); // Yes
        Phone.waitFor("the label box", () -> Phone.current() instanceof TitleInputBox);
        ((TextBox) Phone.current()).setString("Hotel in Mexico & more");
        Phone.command("Save");
        Phone.waitForSessionMenu();

        // The newest start request is the one this test caused; the map holds its path and the
        // fields it sent.
        Map<String, String> start = server.startRequests.get(server.startRequests.size() - 1);
        assertEquals("/conntool/start", start.get("path"));
        assertEquals("+4670123", start.get("msisdn"));
        assertEquals("ACME", start.get("corpID"));
        // Only the IMEI from its sixth character on is expected, since substring(5) drops the
        // first five.
        assertEquals(Phone.IMEI.substring(5), start.get("imei"));
        assertEquals("1.0.0", start.get("version"));
        assertEquals("Hotel in Mexico & more", start.get("label"));
        assertTrue(start.containsKey("ip") && start.containsKey("term"));

        // Splitting on "<test " gives one piece before the first test plus one per test, so 3
        // tests give 4 pieces. That matches the menu's 4 items, with "Run all tests" at 0 and the
        // last test at index 3, which is types.length - 1.
        String[] types = server.sessionDocument("x", "1.0.0").split("<test ");
        assertEquals("Run all tests", Phone.item(0).label);
        assertEquals(types.length, Phone.menu().currentMenu.itemCount);
        assertEquals("HTTP download small", Phone.item(1).label);
        assertEquals("UDP binding timeout", Phone.item(types.length - 1).label);
    }
}
