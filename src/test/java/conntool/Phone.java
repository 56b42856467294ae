package conntool;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.Supplier;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.ericsson.emtv.conntool.ConnClient;

import testserver.TestServer;
import unnamed.BaseTest;
import unnamed.ListItem;
import unnamed.SettingsForm;
import unnamed.TestMenuCanvas;
import unnamed.TestMenuScreen;

/**
 * The MIDlet started once per test JVM in MicroEmulator's Headless host, and the user's hands on
 * it: soft key commands on forms and key presses on the menu canvas.
 */
final class Phone {

    /**
     * Becomes the system property read on the emulated phone; FailureTest looks for it in the SMS.
     */
    static final String IMEI = "354123456789012";

    private Phone() {
    }

    private static boolean started = false;
    private static final ThreadGroup phone = new ThreadGroup("phone");

    /** What the phone printed (the SMS stand-in, MicroEmulator's platform requests, the MIDlet's log) */
    static final StringBuffer output = new StringBuffer();

    /**
     * Synchronized, so that callers racing here start only one emulator.
     */
    static synchronized ConnClient start() {
        // ConnClient's class may only load once the emulated device exists.
        if (!started) {
            started = true;
            final PrintStream console = System.out;
            // Tees each byte to the console and to output. Bytes become chars one by one, so
            // anything beyond ASCII shows up as Latin-1.
            System.setOut(new PrintStream(new OutputStream() {
                public void write(int b) {
                    console.write(b);
                    output.append((char) b);
                }
            }, true));
            System.setProperty("com.sonyericsson.imei", IMEI);
            // In a thread group of its own, as the MIDlet's threads are on a phone: the binding
            // timeout tests count the active threads.
            onPhone(() -> Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "--propertiesjad", "ConnClient.jad", "com.ericsson.emtv.conntool.ConnClient"}));
        }
        // Later calls also come here and return once a screen is shown.
        waitFor("the MIDlet's first screen", () -> ConnClient.getInstance() != null
                && ConnClient.getInstance().getDisplay().getCurrent() != null);
        return ConnClient.getInstance();
    }

    /** Runs an action of the user's on a thread of the phone's, as its key events come. */
    static void onPhone(Runnable action) {
        // Threads the action starts join the phone group too, because a new thread takes its
        // creator's group.
        Thread thread = new Thread(phone, action, "key");
        thread.start();
        try {
            // The join makes each key press finish before the caller goes on.
            thread.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The test server stand-in with its settings file, some of them replaced. */
    static TestServer server(String... overrides) throws IOException {
        TestServer server = new TestServer(settings(overrides));
        server.start();
        return server;
    }

    /** The test server's settings file, some of its settings replaced. */
    static Properties settings(String... overrides) throws IOException {
        Properties settings = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream("stubs/testserver.properties"),
                StandardCharsets.UTF_8)) {
            settings.load(in);
        }
        // The overrides come in key-value pairs: ("UDP.delays", "0,1") replaces one setting.
        for (int i = 0; i < overrides.length; i += 2) {
            settings.setProperty(overrides[i], overrides[i + 1]);
        }
        return settings;
    }

    /** Starts the MIDlet and saves the Settings form it shows on first start. */
    static ConnClient startWithSettings() throws Exception {
        start();
        // The form is shown only while no settings have been saved.
        if (current() instanceof SettingsForm) {
            SettingsForm form = (SettingsForm) current();
            form.setCorpId("ACME");
            form.setMsisdn("+4670123");
            command("Save");
        }
        waitFor("the main menu", () -> current() instanceof TestMenuScreen);
        return ConnClient.getInstance();
    }

    static TestMenuScreen menu() {
        return (TestMenuScreen) ConnClient.getInstance().getTestScreen();
    }

    static void key(int code) {
        onPhone(() -> menu().keyPressed(code));
    }

    /** Moves down the current menu to the item with this label and selects it. */
    static void select(String label) {
        moveTo(label);
        key(-5);
    }

    /** Moves down the current menu to the item with this label. */
    static void moveTo(String label) {
        TestMenuCanvas menu = menu();
        // At most itemCount presses of -2, down; it fails if the label is not met by then.
        for (int i = 0; i < menu.currentMenu.itemCount && !label.equals(menu.currentMenu.current().label); i++) {
            key(-2);
        }
        if (!label.equals(menu.currentMenu.current().label)) {
            throw new AssertionError("No menu item " + label);
        }
    }

    static boolean popupShown() {
        // The renderer is the menu's popup.
        return menu().renderer != null && menu().renderer.running;
    }

    /** Runs the start-up test from the main menu, answering No to the label question. */
    static void runStartupTest() {
        select("Start up test");
        if (popupShown()) {
            key(-4); // to "No"
            key(-5);
        }
    }

    /**
     * Waits until the session menu lists every test of the session, after "Run all tests" unless
     * Run all has removed it.
     */
    static void waitForSessionMenu() {
        waitFor("the session menu", () -> {
            unnamed.TestList session = ConnClient.getInstance().getTestRunner().session;
            int items = menu().currentMenu.itemCount;
            // One extra item for "Run all tests". Otherwise the count is equal and the first item
            // is the first test, after Run all has removed its item.
            return session != null && (items == session.getCount() + 1
                    || items == session.getCount() && item(0).label.equals(session.getTest(0).name)) && !fetching();
        });
    }

    /**
     * Whether a start-up test case is still at work: after the test it fetched the session for has
     * started, it builds the session menu once more.
     */
    static boolean fetching() {
        // Ten spare slots, because activeCount is an estimate and enumerate drops the threads that
        // do not fit.
        Thread[] threads = new Thread[phone.activeCount() + 10];
        int count = phone.enumerate(threads);
        for (int i = 0; i < count; i++) {
            // The start-up test case runs on a thread of this name.
            if (threads[i].getName().equals("Start up test")) {
                return true;
            }
        }
        return false;
    }

    /** Closes the popup, if one is shown, with its first option. */
    static void dismissPopup() {
        if (popupShown()) {
            key(-5);
        }
    }

    /** The text of the popup shown. */
    static String popupText() throws Exception {
        // The lines field is private, so it is read by reflection.
        Field lines = unnamed.PollPopup.class.getDeclaredField("lines");
        lines.setAccessible(true);
        return String.join(" ", (Vector<String>) lines.get(menu().renderer));
    }

    /** Starts the MIDlet, if need be, and fetches a session with the start-up test, if none is there. */
    static void openSession() throws Exception {
        startWithSettings();
        dismissPopup();
        if (ConnClient.getInstance().getTestRunner().session == null) {
            runStartupTest();
        }
        waitForSessionMenu();
    }

    /**
     * Selects a test on the session menu, which fetches the session again and runs the test of
     * the new session; returns that test once it has ended.
     */
    static BaseTest runTest(String name, long millis) {
        // Selecting a test fetches a new session, so the wait needs a different session object.
        // Otherwise a test of the old session would already satisfy it.
        final unnamed.TestList before = ConnClient.getInstance().getTestRunner().session;
        dismissPopup();
        waitForSessionMenu();
        select(name);
        waitFor(name + " to end", () -> ConnClient.getInstance().getTestRunner().session != before
                && test(name) != null && test(name).state > 1, millis);
        // The results popup shows that the post is done. Fetching must also have ended, so the
        // menu is stable.
        waitFor("the results to be posted", () -> popupShown() && !fetching());
        return test(name);
    }

    /**
     * Runs a test as the runner runs a test of its session, without the menu: for tests against
     * peers that answer what the server does not. Returns it once it has ended.
     */
    static BaseTest runDirect(BaseTest test, long millis) {
        unnamed.TestList session = new unnamed.TestList();
        session.addTest(test);
        // The runner's session is replaced by one that holds only this test.
        ConnClient.getInstance().getTestRunner().session = session;
        onPhone(() -> ConnClient.getInstance().getTestRunner().runTest(test));
        // A failure counts only once its message is set too.
        waitFor(test.name + " to end", () -> test.state == 2 || (test.state == 3 && test.failureMessage != null), millis);
        return test;
    }

    /** A test made as the session document would make it, for a run against a peer. */
    static BaseTest named(BaseTest test, long timeout) {
        // The name is the class's simple name, and the result id is always "1".
        test.name = test.getClass().getSimpleName();
        test.resultId = "1";
        test.setTimeout(timeout);
        return test;
    }

    /** Opens Settings from the More menu, changes the form and saves it. */
    static void changeSettings(java.util.function.Consumer<SettingsForm> change) throws Exception {
        dismissPopup();
        key(-7);
        select("Settings");
        waitFor("the settings", () -> current() instanceof SettingsForm);
        change.accept((SettingsForm) current());
        command("Save");
        waitFor("the menu", () -> !(current() instanceof SettingsForm));
    }

    /** Picks a server entry on the Settings form and saves it. */
    static void chooseServer(int index) throws Exception {
        // The choice group is private, so it is set directly instead of through key presses.
        Field servers = SettingsForm.class.getDeclaredField("serverChoice");
        servers.setAccessible(true);
        ((javax.microedition.lcdui.ChoiceGroup) servers.get(current())).setSelectedIndex(index, true);
        command("Save");
    }

    /** A result extra of an ended test, as its result element carries it; null when absent. */
    static String extra(BaseTest test, String key) {
        // The leading space keeps a key from matching the end of a longer one: '
        // portNumber="8080"' gives "8080".
        Matcher m = Pattern.compile(" " + key + "=\"([^\"]*)\"").matcher(test.toString());
        return m.find() ? m.group(1) : null;
    }

    /** The id of the session the MIDlet holds. */
    static String session() {
        return ConnClient.getInstance().getTestRunner().session.name;
    }

    static BaseTest test(String name) {
        unnamed.TestList session = ConnClient.getInstance().getTestRunner().session;
        for (int i = 0; session != null && i < session.getCount(); i++) {
            if (name.equals(session.getTest(i).name)) {
                return session.getTest(i);
            }
        }
        return null;
    }

    static ListItem item(int index) {
        return menu().currentMenu.get(index);
    }

    static Displayable current() {
        return ConnClient.getInstance().getDisplay().getCurrent();
    }

    /** Picks the command with this label on the current screen, as its soft key does. */
    static void command(String label) throws Exception {
        Displayable screen = current();
        // getCommands is not public, so it is called by reflection.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Vector commands = (Vector) getCommands.invoke(screen);
        for (Object o : commands) {
            Command c = (Command) o;
            if (c.getLabel().equals(label)) {
                // Fired on a phone thread, as the soft key would fire it.
                onPhone(() -> MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, screen));
                return;
            }
        }
        throw new AssertionError("No command " + label + " on " + screen);
    }

    static void waitFor(String what, Supplier<Boolean> condition) {
        waitFor(what, condition, 20000);
    }

    static void waitFor(String what, Supplier<Boolean> condition, long millis) {
        // Polls every 50 ms. It fails only once the time is past and the condition is still false.
        long end = System.currentTimeMillis() + millis;
        while (!condition.get()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
