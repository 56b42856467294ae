/*
 * Shows one test as a list row with its name, its state label and icon, and a progress bar while
 * it runs; activating the row starts the test. States are indexes 0 to 3 into the shared name and
 * icon tables (not started, running, success, failed), so test.state must stay in that range. Each
 * item builds its own sub menu, drawn by a ScrollPanel, whose entries show application info or
 * test details, reset a failed test, open settings, or exit; all but Exit close the menu through
 * the test screen afterwards.
 */
package unnamed;

import com.ericsson.emtv.conntool.ConnClient;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * List item showing a test with its state, and a "More" sub menu.
 */
public final class TestMenuItem extends ListItem {

	/**
	 * Indexed by test.state, so the order must match the icon slots filled below.
	 */
	private final static String[] stateNames = {"Not started", "Running", "Success", "Failed"};
	private final static Image[] stateIcons = new Image[4];

	public BaseTest test;

	public TestMenuItem(BaseTest test, SelectionList owner) {
		super(test.name, owner);

		this.test = test;
		// Icon is taken at construction; getIcon reads the current state on each call, so it
		// follows later state changes.
		icon = stateIcons[test.state];

		buildMenu();
	}

	static {
		// Filled by state index once for all items, each image resized when the class loads.
		stateIcons[3] = AppUtils.resizeImage(Resources.getImage(Resources.failedIconIndex));
		stateIcons[0] = AppUtils.resizeImage(Resources.getImage(Resources.notStartedIconIndex));
		stateIcons[1] = AppUtils.resizeImage(Resources.getImage(Resources.runningIconIndex));
		stateIcons[2] = AppUtils.resizeImage(Resources.getImage(Resources.successIconIndex));
	}

	private void buildMenu() {

		SelectionList newMenu = new SelectionList("More for " + test.name);
		newMenu.listener = new ScrollPanel(newMenu, owner.listener.width, owner.listener.height);
		// Sets the back label on the owner list's view, which is shared by every item of that
		// list.
		owner.listener.backLabel = "More";

		newMenu.add(new ListItem("About", newMenu) {
			public final void activate() {

				StringBuffer buffer = new StringBuffer("Connectivity Tester");
				String mVersion = ConnClient.getInstance().getAppProperty("MIDlet-Version");
				buffer.append("\nversion: " + mVersion);
				ConnClient.getInstance().getTestScreen().showMessage(
					buffer.toString(),
					0);
				ConnClient.getInstance().getTestScreen().setMenuOpen(false, null);

			}
		});

		newMenu.add(new ListItem("Reset failed test", newMenu) {
			public final void activate() {
				StringBuffer buffer = new StringBuffer("Name: " + test.name);
				buffer.append("\nId: " + test.resultId);
				buffer.append("\nState: " + stateNames[test.state]);
				// Only a failed test goes back to not started; any other state is just reported.
				if (test.state == 3) { // failed
					buffer.append("\nReset");
					test.setState(0); // not started
				} else {
					buffer.append("\nReset not available: " + stateNames[test.state]);
				}
				ConnClient.getInstance().getTestScreen().showMessage(
					buffer.toString(),
					0);
				ConnClient.getInstance().getTestScreen().setMenuOpen(false, null); //close menu
			}
		});
		newMenu.add(new ListItem("Show test details", newMenu) {
			public final void activate() {
				StringBuffer buffer = new StringBuffer("Name: " + test.name);
				buffer.append("\nId: " + test.resultId);
				buffer.append("\nState: " + stateNames[test.state]);
				if (test.state == 3) { // failed
					buffer.append("\nError msg: " + test.failureMessage);
					buffer.append("\nProgress: " + test.percent + "%");
				} else if (test.state == 1) { // running
					buffer.append("\nProgress: " + test.percent + "%");
				}
				ConnClient.getInstance().getTestScreen().showMessage(
					buffer.toString(),
					0);
				ConnClient.getInstance().getTestScreen().setMenuOpen(false, null); //close menu
			}
		});

		newMenu.add(new ListItem("Settings", this.owner) {
			public final void activate() {
				ConnClient.getInstance().showSettingsForm();
				ConnClient.getInstance().getTestScreen().setMenuOpen(false, null); //close menu
			}
		});
		newMenu.add(new ListItem("Exit", newMenu) {
			public final void activate() {

				// Lets the runner's current test run its finish handling before the application is
				// destroyed.
				if (ConnClient.getInstance().getTestRunner().currentTest != null) {
					ConnClient.getInstance().getTestRunner().currentTest.onFinish();
				}
				ConnClient.getInstance().destroyApp(false);
			}
		});

		// the sub menu of this item
		target = newMenu;

	}

	public final void activate() {

		//check if there is already a running task
		if (ConnClient.getInstance().getTestRunner().session != null) {
			// max counts down to zero while i counts up, so each session test is visited once; any
			// test in the running state blocks this activation.
			for (int i = 0, max = ConnClient.getInstance().getTestRunner().session.getCount();
				max > 0;
				i++, max--) {
				if (ConnClient.getInstance().getTestRunner().session.getTest(i).state == 1) { // running
					System.out.println("You can't run a test while another is running !");
					return; // backtrack
				}
			}
		}

		ConnClient.getInstance().getTestRunner();

		// only "not started" tests can be activated
		if (test.state == 0) {

			// HTTP tests and the run-all command start themselves and skip the Running update and
			// the runner bookkeeping below.
			if (test instanceof HttpTestCase || test instanceof RunAllTestsCommand) { // started directly
				// These types start themselves, skipping the running-state update, the repaint and
				// the testSelected reset below.
				test.startTest();
			} else {

				test.setState(1); // running
				ConnClient.getInstance().getTestScreen().repaint();

				// With no selection pending, the test is reported through an HttpTestCase built on
				// the client's full start URL, and the runner is marked started and not stopping.
				if (!ConnClient.getInstance().getTestRunner().testSelected) {

					// start a test case directly instead of test runner
					ConnClient client = ConnClient.getInstance();
					client.getTestRunner().stopRequested = false;
					client.getTestRunner().started = true;
					String fullUrl = client.getFullStartUrl();
					HttpTestCase startTestCase = new HttpTestCase(fullUrl);
					// configured first, as the session may come back before startTest returns
					startTestCase.configure(test.resultId, this);
					startTestCase.startTest();

				} else {
					System.out.println("Changing the state to Running WHEN the test has been selected.");
					// now launches the single test ...
					ConnClient.getInstance().getTestRunner().runTest(test);
				}
				//reset
				ConnClient.getInstance().getTestRunner().testSelected = false;
			}
		}

	}

	/**
	 * Name is drawn 9 pixels above y and the state label 9 pixels below it, in the default font.
	 */
	public final void drawText(Graphics graphics, String text, int x, int y) {

		//show test name
		super.drawText(graphics, text, x, y - 9);

		//show state
		String state = stateNames[test.state];
		graphics.setFont(Resources.defaultFont);
		super.drawText(graphics, state, x, y + 9);

		// if state is running show a progress bar
		if (test.state == 1) {
			// Bar starts 3 pixels right of the state text and ends 11 pixels from the view's right
			// edge; e.g. width 240, x 40 and a state 50 wide give x 93 and width 136.
			int progressX = x + Resources.defaultFont.stringWidth(state) + 3;
			int progressWidth = owner.listener.width - progressX - 11;
			ProgressBarPainter.drawProgressBar(
				graphics,
				progressX,
				y + getHeight() - 12,
				progressWidth,
				5,
				test.percent);
		}

	}

	public final Image getIcon() {
		return stateIcons[test.state];
	}
}
