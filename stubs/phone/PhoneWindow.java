/*
 * Stand-in for the phone's own process: starts MicroEmulator's window (org.microemu.app.Main,
 * with the same arguments) so that the emulated device and the MIDlet run in a thread group of
 * their own, apart from the desktop's window threads. On a phone only the MIDlet's threads are
 * there to count, and the binding timeout tests count them (Thread.activeCount()).
 */
package phone;

import java.awt.EventQueue;

import org.microemu.app.Main;

public final class PhoneWindow {

    public static void main(final String[] args) throws Exception {
        EventQueue.invokeAndWait(() -> { }); // the desktop's event thread, outside the phone
        Thread phone = new Thread(new ThreadGroup("phone"), () -> Main.main(args), "phone");
        phone.start();
        phone.join();
    }
}
