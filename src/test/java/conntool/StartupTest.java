package conntool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ericsson.emtv.conntool.ConnClient;

import unnamed.ListItem;
import unnamed.SettingsForm;
import unnamed.TestMenuScreen;

public class StartupTest {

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
        assertEquals("ACME", midlet.getSettings().getValue(0));
        assertEquals("+4670123", midlet.getSettings().getValue(1));
        assertEquals(Phone.IMEI, midlet.getSettings().getValue(2));
        assertEquals("http://localhost:8080/conntool/", midlet.getSettings().getValue(3));
        assertEquals("I", midlet.getSettings().getValue(4));
    }
}
