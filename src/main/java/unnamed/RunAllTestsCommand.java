/*
 * Test command that removes the leading "Run all tests" entry from the current test-screen menu,
 * if it is first, and then asks the shared test runner to run every test.
 */
package unnamed;

import com.ericsson.emtv.conntool.ConnClient;

public final class RunAllTestsCommand extends BaseTest {
    public RunAllTestsCommand() {
        super("RUN ALL TESTS", 5);
    }

    public final void run() {
        // Only the first entry is checked, so an entry with this label further down the menu
        // stays.
        if (ConnClient.getInstance().getTestScreen().currentMenu.get(0).label.equals("Run all tests")) {
            ConnClient.getInstance().getTestScreen()
                .currentMenu.remove(ConnClient.getInstance().getTestScreen()
                .currentMenu.get(0));
        }

        System.out.println("Item removed!");
        ConnClient.getInstance().getTestRunner().runAll();
    }
}
