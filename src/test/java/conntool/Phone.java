package conntool;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.Supplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.ericsson.emtv.conntool.ConnClient;

/**
 * The MIDlet started once per test JVM in MicroEmulator's Headless host, and the user's hands on
 * it: soft key commands on forms and key presses on the menu canvas.
 */
final class Phone {

    static final String IMEI = "354123456789012";

    private Phone() {
    }

    private static boolean started = false;

    static synchronized ConnClient start() {
        // ConnClient's class may only load once the emulated device exists.
        if (!started) {
            started = true;
            System.setProperty("com.sonyericsson.imei", IMEI);
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad",
                    "ConnClient.jad", "com.ericsson.emtv.conntool.ConnClient"});
        }
        waitFor("the MIDlet's first screen", () -> ConnClient.getInstance() != null
                && ConnClient.getInstance().getDisplay().getCurrent() != null);
        return ConnClient.getInstance();
    }

    static Displayable current() {
        return ConnClient.getInstance().getDisplay().getCurrent();
    }

    /** Picks the command with this label on the current screen, as its soft key does. */
    static void command(String label) throws Exception {
        Displayable screen = current();
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Vector commands = (Vector) getCommands.invoke(screen);
        for (Object o : commands) {
            Command c = (Command) o;
            if (c.getLabel().equals(label)) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, screen);
                return;
            }
        }
        throw new AssertionError("No command " + label + " on " + screen);
    }

    static void waitFor(String what, Supplier<Boolean> condition) {
        waitFor(what, condition, 20000);
    }

    static void waitFor(String what, Supplier<Boolean> condition, long millis) {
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
